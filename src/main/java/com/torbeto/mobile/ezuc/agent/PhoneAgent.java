/*
 * Connects the app to a bound SIP phone service over Android Messengers and tracks a fixed set of
 * call lines. PhoneAgent is a lazily created singleton. It binds SipPhoneService and sends it
 * numbered actions with Bundle extras through sendSipAction. Events from the service arrive on the
 * main-thread IncomingHandler and update the shared CallLine array (state, mute, recording,
 * PhoneLineInfo), which feeds the UI through IDialUpdateListener and EventBus posts.
 * mSipPhoneBound gates every action sent by sendSipAction and every incoming event, so
 * startPhoneEngine first binds and needs a second call once bound before registration starts. A
 * background HandlerThread runs delayed answer, reject and recording work, and a main-looper timer
 * pushes the call duration every second.
 */
package com.torbeto.mobile.ezuc.agent;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.ServiceHelper;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.DialType;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.db.UCDBVoiceMsg;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.event.MeetmeJoinEvent;
import com.torbeto.mobile.ezuc.event.PhoneHoldEvent;
import com.torbeto.mobile.ezuc.event.PhoneMuteEvent;
import com.torbeto.mobile.ezuc.event.PhoneRecordingEvent;
import com.torbeto.mobile.ezuc.event.PhoneStateChangedEvent;
import com.torbeto.mobile.ezuc.listener.IDialUpdateListener;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.phone.AudioFocusRequester;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.sip.SipConstants;
import com.torbeto.mobile.ezuc.sip.SipPhoneService;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.Mp3Converter;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class PhoneAgent extends BaseAgent implements ServiceConnection
{
    /**
     * Compared with the string data of EventBus tag 904 in onPstnStateChanged; OFFHOOK is the
     * cellular in-call value, and RINGING is received but never acted on.
     */
    private static final String PSTN_STATE_RINGING = "RINGING";
    private static final String PSTN_STATE_IDLE = "IDLE";
    private static final String PSTN_STATE_INCALL = "OFFHOOK";
    /**
     * Passed as the first argument of every IDialUpdateListener callback made here.
     */
    public static final int AGENT_ID = 0;
    public static final int ERROR_RTP_TIMEOUT = 0;
    public static final int LINE_COUNT = 2;
    public static final String REASON_TRANSFER_ACCEPTED = "onCallTransferAccepted";
    /**
     * Binding states for mSipPhoneBound; the public registration states below reuse the same three
     * ints, which is why bound checks compare mSipPhoneBound against STAT_REGISTERED.
     */
    private static final int STAT_NOT_BOUNDED = 0;
    private static final int STAT_BOUNDING = 1;
    private static final int STAT_BOUNDED = 2;
    public static final int STAT_NOT_REGISTERED = STAT_NOT_BOUNDED;
    public static final int STAT_PROCESSING = STAT_BOUNDING;
    public static final int STAT_REGISTERED = STAT_BOUNDED;
    /**
     * what codes handled by msgActionHandler on the background thread; each message carries the
     * target line under the "line" key.
     */
    private static final int MSG_DELAY_ANSWER_CALL = 10;
    private static final int MSG_DELAY_REJECT_CALL = 11;

    /**
     * Maps error codes to readable names; the static block fills in only the RTP timeout entry.
     */
    static final HashMap<Integer, String> errorNameMap = new HashMap();
    /**
     * volatile so the double-checked read in getInstance sees a fully constructed agent.
     */
    private static volatile PhoneAgent instance;
    /**
     * Registration state, one of the STAT_* values: startPhoneEngine sets PROCESSING,
     * onRegistrationSuccess sets REGISTERED, and unregisterAfterwork and onSipConnectionFailure
     * set NOT_REGISTERED.
     */
    public static int isRegistered;
    /**
     * Cleared each time startSipEngine runs; onRegistrationSuccess asks the web agent to update
     * the login only while it is false, and nothing in this class sets it to true.
     */
    public static boolean isUpdateLoginSip = false;
    /**
     * Updated from EventBus tag 901, where an int greater than zero means plugged in.
     */
    public static boolean isWiredHeadsetOn = false;
    /**
     * Static, so it outlives any agent instance; every use is null-checked because no listener may
     * be attached.
     */
    private static IDialUpdateListener mUpdateListener;
    /**
     * Static and filled once in the static block, so the same CallLine objects survive
     * stopInstance and a new agent; cleanCallData resets them rather than replacing them.
     */
    private static final CallLine[] callLineAry = new CallLine[LINE_COUNT];
    /**
     * Remembered so a listener attached later through setIDialUpdateListener is told the current
     * pane visibility at once.
     */
    private static boolean mShowCallPane = false;
    private static final Object lock = new Object();
    
    /**
     * Messenger to the service's binder; set in onServiceConnected and cleared in
     * onServiceDisconnected.
     */
    private  Messenger mSipPhoneService = null;
    /**
     * Binding progress: NOT_BOUNDED to BOUNDING when bindService is issued, BOUNDED once
     * connected, and back to NOT_BOUNDED on stop or disconnect.
     */
    private  int mSipPhoneBound = STAT_NOT_BOUNDED;
    /**
     * At most one pending multi-dial helper; it is destroyed before any new call, chat room call
     * or lookup starts.
     */
    private MultiDialDirectHelper mMultiDialDirectHelper;
    /**
     * Runs on handlerThread, so delayed answers, rejects and recording conversion do not block the
     * main thread.
     */
    private Handler msgActionHandler;
    private HandlerThread handlerThread;
    /**
     * Main-looper handler that drives mCallTimer; set to null in onAgentDestroy.
     */
    private Handler callTimeHandler = new Handler(Looper.getMainLooper());
    private int currentLine = 0;
    /**
     * Gate for audio focus before dialing out, for mic checks on incoming calls, and for releasing
     * focus once all lines are idle.
     */
    private final AudioFocusRequester mAudioFocusRequester;

    static
    {
        // Creates one CallLine per index, so callLineAry never holds null elements.
        errorNameMap.put(ERROR_RTP_TIMEOUT, "RTP_TIMEOUT");
        for(int lineId=0; lineId<LINE_COUNT; lineId++)
        {
            callLineAry[lineId] = new CallLine(lineId);
        }
    }
    
    /**
     * Keeps the application context rather than the caller's, and starts the worker thread before
     * initActionHandler so the handler has a live looper.
     */
    public PhoneAgent(Context context)
    {
        super(context.getApplicationContext());
        handlerThread = new HandlerThread("torbeto_phone_agent");
        handlerThread.start();
        initActionHandler(handlerThread.getLooper());

        mAudioFocusRequester = new AudioFocusRequester(context);
    }
    
    /**
     * Double-checked locking: the unsynchronized null test avoids taking the lock on the common
     * path, and the second test inside the lock stops two threads from each creating an agent.
     */
    public static PhoneAgent getInstance(Context context)
    {
        if(instance == null)
        {
            synchronized(lock)
            {
                if(instance == null)
                {
                    ServiceHelper.callerFinder();
                    Log.w("PhoneAgent","PhoneAgent service instance is null, recreate now !");
                    instance = new PhoneAgent(context);
                }
            }
        }
        return instance;
    }
    
    /**
     * Tears down the current agent and clears the reference so the next getInstance builds a new
     * one; the static call lines are reset by onAgentDestroy, not discarded.
     */
    public static void stopInstance()
    {
        Log.w("PhoneAgent", "PhoneAgent onDestroy!!! "+Thread.currentThread().getName());
        if(instance != null)
        {
            instance.onAgentDestroy();
            instance = null;
        }
    }

    public void resetSipPhone()
    {
    }

    /**
     * Stops and unbinds the service only when it is bound; either way unregisterAfterwork then
     * idles any busy line and marks the agent unregistered.
     */
    public void stopPhoneEngine(boolean force, String reason)
    {
        synchronized(this)
        {
            Log.i("PhoneAgent", "stopPhoneEngine ......mSipPhoneBound:"+mSipPhoneBound + ", reason:" + reason);
            if(mSipPhoneBound == STAT_REGISTERED)
            {
                // A forced stop is used on request or while registration is still in progress;
                // otherwise the service gets the normal stop.
                if(force || isRegistered == STAT_PROCESSING)
                {
                    sendSipAction(SipConstants.MSG_FORCE_STOP_SIP, null);
                }
                else
                {
                    sendSipAction(SipConstants.MSG_STOP_SIP, null);
                }
                // These sends must come before mSipPhoneBound is reset, because sendSipAction
                // drops every action once the state leaves STAT_REGISTERED.
                sendSipAction(SipConstants.MSG_UNREGISTER_CLIENT, null);
                // Drops service events already queued for the main thread so none are handled
                // after unbinding.
                mMessagehandler.removeCallbacksAndMessages(null);
                context.unbindService(this);
                mSipPhoneBound = STAT_NOT_BOUNDED;
            }
            unregisterAfterwork(reason);
        }
    }

    public void refreshDevs()
    {
        synchronized(this)
        {
            sendSipAction(SipConstants.MSG_REFRESH_DEVS, null);
        }
    }

    /**
     * Re-invites the call on the current line only.
     */
    public void reinvite()
    {
        synchronized(this)
        {
            Bundle extra = new Bundle();
            extra.putInt("KEY_SIP_LINE", currentLine);
            sendSipAction(SipConstants.MSG_REINVITE, extra);
        }
    }

    /**
     * Re-sends the stored credentials with the address chosen by the in-office flag, or does
     * nothing if username, password or external realm is blank.
     */
    public void changeIp()
    {
        synchronized(this)
        {
            String username = PreferencesUtil.getSipUserName(context);
            String password = PreferencesUtil.getSipPassword(context);
            String realm = PreferencesUtil.getSipIpAddress(context);
            int port = PreferencesUtil.getSipTlsPort(context);
            String realmExternal = PreferencesUtil.getSipIpAddressExternal(context);
            int portExternal = PreferencesUtil.getSipExternalPort(context);
            boolean remoteMobileSrtpUsed = PreferencesUtil.getMobileSrtpUsed(context);
            boolean autoHangupEnabled = PreferencesUtil.isAutoHangupEnabled(context);

            if(StringUtils.isBlank(username) || StringUtils.isBlank(password) || StringUtils.isBlank(realmExternal))
            {
                Log.w("PhoneAgent","changeIp but username, password, or realmExternal is empty!");
                return;
            }

            Bundle extra = new Bundle();
            // In office uses the internal realm and TLS port with pub false; elsewhere uses the
            // external realm and port with pub true. startPhoneEngine chooses with isSipInternal
            // instead, and no autoHangupTimeoutSec key is sent here.
            if(PreferencesUtil.isInOffice(context))
            {
                extra.putString("username", username);
                extra.putString("passwd", password);
                extra.putString("realm", realm);

                extra.putInt("port", port);
                extra.putBoolean("pub", false);
                extra.putBoolean("remoteMobileSrtpUsed", remoteMobileSrtpUsed);
                extra.putBoolean("autoHangupEnabled", autoHangupEnabled);
            }
            else
            {
                extra.putString("username", username);
                extra.putString("passwd", password);
                extra.putString("realm", realmExternal);
                extra.putInt("port", portExternal);
                extra.putBoolean("pub", true);
                extra.putBoolean("remoteMobileSrtpUsed", remoteMobileSrtpUsed);
                extra.putBoolean("autoHangupEnabled", autoHangupEnabled);
            }
            sendSipAction(SipConstants.MSG_CHANGE_IP, extra);
        }
    }
    
    public void startForeground()
    {
        synchronized(this)
        {
            sendSipAction(SipConstants.MSG_FORGROUND_SERVICE, null);
        }
    }

    public void stopForeground()
    {
        synchronized(this)
        {
            sendSipAction(SipConstants.MSG_RESET_SERVICE, null);
        }
    }
    
    /**
     * Drives startup as a state machine: the first call only starts binding; after
     * onServiceConnected a later call, with registration idle, checks the account and sends
     * MSG_START_SIP. Calls while binding, registering or registered return at once.
     */
    public void startPhoneEngine()
    {
        synchronized(this)
        {
            Log.i("PhoneAgent", this
                    + " startPhoneEngine()---> isRegistered:" + isRegistered + ", mSipPhoneBound:" + mSipPhoneBound);

            if(mSipPhoneBound == STAT_BOUNDING)
            {
                // 已經發出 bindService() 但還沒連上
                Log.i("PhoneAgent", "startSipEngine() mSipPhoneBound is bounding .... skip!");
                return;
            }
            else if(mSipPhoneBound == STAT_NOT_BOUNDED)
            {
                Log.i("PhoneAgent", "startSipEngine() mSipPhoneBound is not bounded ... bounding now ...");
                // Marked BOUNDING before bindService so a repeat call while the connection is
                // pending takes the skip branch above.
                mSipPhoneBound = STAT_BOUNDING;
                enableService();
                EventBus.getDefault().post(new EventBusMessage(4024));
                return;
            }
            else if(isRegistered == STAT_REGISTERED)
            {
                // 已經處理過要啟動的部分
                Log.e("PhoneAgent","startPhoneEngine() state is registered, skip!");
                return;
            }
            else if(isRegistered == STAT_PROCESSING)
            {
                // sip phone engine processing !
                Log.e("PhoneAgent","startPhoneEngine() state is processing, skip!");
                return;
            }

            // All four account fields must be present; if any is blank, an account request goes to
            // the web agent and isRegistered stays unchanged, so a later call can retry.
            String username = PreferencesUtil.getSipUserName(context);
            String password = PreferencesUtil.getSipPassword(context);
            String realmExternal = PreferencesUtil.getSipIpAddressExternal(context);
            String realm = PreferencesUtil.getSipIpAddress(context);
            if(StringUtils.isBlank(username) || StringUtils.isBlank(password)
                    || StringUtils.isBlank(realmExternal) || StringUtils.isBlank(realm))
            {
                getWebAgent().startSipRequestProcess("startPhoneEngine => account not ready");
                Log.w("PhoneAgent","startPhoneEngine() login information is empty, try to request sip account now !!");
                return;
            }

            Log.i("PhoneAgent","startPhoneEngine isRegistered is STAT_PROCESSING");
            // When the stored server settings differ, the in-office PBX flag is re-checked before
            // registering.
            if(PreferencesUtil.serverDiff(context))
            {
                ConnectionAgent.getInstance(context).checkInOfficePbxFlag("startPhoneEngine");
            }

            int port = PreferencesUtil.getSipTlsPort(context);
            int portExternal = PreferencesUtil.getSipExternalPort(context);
            boolean remoteMobileSrtpUsed = PreferencesUtil.getMobileSrtpUsed(context);
            boolean autoHangupEnabled = PreferencesUtil.isAutoHangupEnabled(context);
            int autoHangupTimeoutSec = PreferencesUtil.getAutoHangupTimeoutSec(context);

            // Set before the start message so repeat calls are skipped until onRegistrationSuccess
            // or onRegistrationFailure changes the state.
            isRegistered = STAT_PROCESSING;

            if(PreferencesUtil.isSipInternal(context))
            {
                startSipEngine(username, password, realm, port, false, remoteMobileSrtpUsed,
                        autoHangupEnabled, autoHangupTimeoutSec);
            }
            else
            {
                startSipEngine(username, password, realmExternal, portExternal, true, remoteMobileSrtpUsed,
                        autoHangupEnabled, autoHangupTimeoutSec);
            }
        }
    }
    
    /**
     * Packs the registration parameters under the keys the service reads and sends MSG_START_SIP;
     * the login site update is requested first, and isUpdateLoginSip is cleared so the next
     * success updates the login again.
     */
    private void startSipEngine(String username, String password, String realm, int port,
            boolean isExtrenalSIP, boolean remoteMobileSrtpUsed, boolean autoHangupEnabled, int autoHangupTimeoutSec)
    {
        Log.i("PhoneAgent", "startSipEngine()");
        isUpdateLoginSip = false;
        
        getWebAgent().updateLoginSite();
        Bundle bundle = new Bundle();
        bundle.putString("username", username);
        bundle.putString("passwd", password);
        bundle.putString("realm", realm);
        bundle.putInt("port", port);
        bundle.putBoolean("pub", isExtrenalSIP);
        bundle.putBoolean("remoteMobileSrtpUsed", remoteMobileSrtpUsed);
        bundle.putBoolean("autoHangupEnabled", autoHangupEnabled);
        bundle.putInt("autoHangupTimeoutSec", autoHangupTimeoutSec);
        sendSipAction(SipConstants.MSG_START_SIP, bundle);
    }

    /**
     * Runs on an EventBus background thread; handles only joins made by this user as an employee,
     * and finds the line whose dialed number is the meetme prefix plus the room number.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessage(MeetmeJoinEvent event)
    {
        String callerType = event.getCallerType();
        long callerDbId = event.getCallerDbId();
        String confJid = event.getChatroomJid();
        String meetmeNum = event.getRoomNo();
        long ezucUserId = PreferencesUtil.getUserId(context);

        if(!callerType.equals("EMPLOYEE") || ezucUserId != callerDbId)
        {
            return;
        }

        CallLine line = getMeetmeLine(meetmeNum);
        if(line == null)
        {
            return;
        }

        PhoneLineInfo lineInfo = line.getLineInfo();
        // For outbound trunk calls, the line info is re-pointed at the room: conference jids
        // become type 5 with the conference name, and other rooms become type 4 with a chat room
        // label.
        if(lineInfo.isTrunkOutbound())
        {
            lineInfo.setJid(confJid);
            lineInfo.setSiteId(null);

            if(JidUtil.isConfJid(confJid))
            {
                lineInfo.setType(5);
                LiteConferenceRoom conf = UCDBConf.getConfRoomByChatRoomId(context, confJid);
                if(conf != null)
                {
                    lineInfo.setName1(conf.getName());
                    lineInfo.setName2(null);
                }
            }
            else
            {
                lineInfo.setType(4);
                ChatRoomInfo chatRoom = UCDBChatRoom.getChatRoom(context, confJid);

                String name;

                // The three-way-calling marker subject is shown as a localized label, a subject
                // that ChatRoomManager.validateName accepts is used as is, and anything else,
                // including a missing room, gets the generic chat room label.
                if(chatRoom != null && "i18n.three.way.calling".equalsIgnoreCase(chatRoom.getSubject()))
                {
                    name = context.getString(R.string.call_type_three_way_calling);
                }
                else if(chatRoom != null && ChatRoomManager.validateName(chatRoom.getSubject()))
                {
                    name = chatRoom.getSubject();
                }
                else
                {
                    name = context.getString(R.string.chatroom_label);
                }

                lineInfo.setName1(name);
                lineInfo.setName2(null);
            }
        }

        CallState state = line.getState();
        // Auto-mute applies only to conference rooms on lines in call or on hold; the isMute check
        // avoids sending a second mute request, since setMuteOn always sends MSG_CALL_MUTE.
        if(state == CallState.INCALL || state == CallState.HOLD)
        {
            if(JidUtil.isConfJid(confJid) && PreferencesUtil.isConfAutomute(context))
            {
                if(!line.isMute())
                {
                    setMuteOn(line.getLineId());
                }
            }
        }
    }

    /**
     * Dispatches app-wide EventBus tags on a background thread: 901 headset, 904 cellular call
     * state, 4004 re-register, 902 Bluetooth change; any other tag is ignored.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessage(EventBusMessage event)
    {
        switch(event.getTag())
        {
            case 901:
                int state = event.getIntData();
                isWiredHeadsetOn = state > 0;
                if(!isWiredHeadsetOn)
                {
                    sendSipAction(SipConstants.MSG_HEADSET_UNPLUG, null);
                }
                else
                {
                    sendSipAction(SipConstants.MSG_HEADSET_PLUG, null);
                }
                if(mUpdateListener != null)
                {
                    // The listener is told the speaker is off whether the headset was plugged or
                    // unplugged.
                    mUpdateListener.updateSpeaker(AGENT_ID, false);
                }
                break;
            case 904:
                onPstnStateChanged(event.getStringData());
                break;
            case 4004:
                Log.i(this.getClass().getSimpleName(), "[EVENT] phone service reload received ......");
                manualRegistSip();
                break;
            case 902:
                sendSipAction(SipConstants.MSG_BLUETOOTH_CHANGED, new Bundle());
                break;
            default:
                break;
        }
    }

    /**
     * Each video method below targets currentLine, so it acts on the line the UI last dialed or
     * switched to.
     */
    public void connectRemoteVideo(Surface surface)
    {
        synchronized(this)
        {
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_SIP_LINE", currentLine);
            bundle.putParcelable("KEY_SIP_SURFACE", surface);
            sendSipAction(SipConstants.MSG_CONNECT_REMOTE_VIDEO, bundle);
        }
    }

    public void closeRemoteVideo()
    {
        synchronized(this)
        {
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_SIP_LINE", currentLine);
            sendSipAction(SipConstants.MSG_CLOSE_REMOTE_VIDEO, bundle);
        }
    }

    public void switchVideoCaptureDevice()
    {
        synchronized(this)
        {
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_SIP_LINE", currentLine);
            sendSipAction(SipConstants.MSG_SWITCH_VIDEO_CAPTURE_VIDEO, bundle);
        }
    }

    public void startVideoPreview(Surface surface)
    {
        synchronized(this)
        {
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_SIP_LINE", currentLine);
            bundle.putParcelable("KEY_SIP_SURFACE", surface);
            sendSipAction(SipConstants.MSG_START_VIDEO_PREVIEW, bundle);
        }
    }

    public void stopVideoPreview()
    {
        synchronized(this)
        {
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_SIP_LINE", currentLine);
            sendSipAction(SipConstants.MSG_STOP_VIDEO_PREVIEW, bundle);
        }
    }

    /**
     * Sends no state check, so answering a line that is already idle is left to the service; the
     * delayed auto-answer path calls this with video off.
     */
    public void answerCall(int lineId, boolean videoEnabled)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_SIP_LINE", lineId);
        bundle.putBoolean("KEY_SIP_VIDEO_ENABLED", videoEnabled);
        sendSipAction(SipConstants.MSG_CALL_ANSWER, bundle);
    }

    public void answerCurrentCall(boolean videoEnabled)
    {
        answerCall(currentLine, videoEnabled);
    }

    /**
     * Dials on a given line. It needs audio focus first, then holds every other line that is in
     * call, records the line info on the target line, shows the call pane, and sends MSG_MAKE_CALL
     * only if the cleaned number is not blank.
     */
    public void call(int lineId, String number, PhoneLineInfo lineInfo)
    {
        synchronized(this)
        {
            // Without audio focus the user sees a toast with the requester's mode and result, and
            // no line state changes.
            if(!mAudioFocusRequester.tryToRequestAudioFocus())
            {
                Log.w("PhoneAgent", "try to make chat room call but focus gain:false");
                String msg = context.getString(R.string.call_msg_audio_channels_issue
                    , context.getString(R.string.app_name)
                    , mAudioFocusRequester.mode + "," + mAudioFocusRequester.result);
                ToastUtil.show(context, msg,  Toast.LENGTH_LONG);
                return;
            }

            // A pending multi-dial lookup is dropped so it cannot dial over this call.
            multiDialCleanup();
            boolean lineHolded = false;
            for(int i = 0; i < LINE_COUNT; i++)
            {
                if(i != lineId)
                {
                    if(makeSureLineHoldIfInUse(i))
                    {
                        lineHolded = true;
                    }
                }
            }
            // When a hold was sent, the thread sleeps 500 ms while still holding the monitor, so
            // other synchronized calls such as updateTime wait until the sleep ends.
            if(lineHolded)
            {
                try
                {
                    Thread.sleep(500L);
                }
                catch(InterruptedException e)
                {
                    Log.e("AudioWavRecordUtils", "ERROR:" + e.getMessage(), e);
                }
            }

            currentLine = lineId;
            CallLine primary = callLineAry[lineId];
            // Line info and the pane are set before the number check, so a number that cleans to
            // blank leaves them set with no call sent; lineInfo must be non-null because its
            // getters are read below.
            primary.setLineInfo(lineInfo);

            Log.d("PhoneAgent",
                    "dial line:" + lineId + " number:" + number + " lineInfo:" + lineInfo);

            showCallPane(true);

            String phoneNum = PhoneNoUtil.cleanPhoneNo(number);

            if(!StringUtils.isBlank(phoneNum))
            {
                Bundle bundle = new Bundle();
                bundle.putString("phoneNum", phoneNum);
                bundle.putInt("KEY_SIP_LINE", lineId);

                // empId and contactId are boxed and optional, so they are put only when present.
                if(lineInfo.getEmpId() != null)
                {
                    bundle.putLong("empId", lineInfo.getEmpId());
                }

                if(lineInfo.getContactId() != null)
                {
                    bundle.putLong("contactId", lineInfo.getContactId());
                }

                if(StringUtils.isNotBlank(lineInfo.getLinkId()))
                {
                    bundle.putString("KEY_SIP_LINKID", lineInfo.getLinkId());
                }

                // Video is requested only when the account holds a video license and the line info
                // asks for video.
                bundle.putBoolean("KEY_SIP_VIDEO_ENABLED"
                        , PreferencesUtil.hasVideoCallLicense(context) && lineInfo.isVideoEnabled());

                sendSipAction(SipConstants.MSG_MAKE_CALL, bundle);
            }
        }
    }

    public void call(String number, PhoneLineInfo lineInfo)
    {
        CallLine[] lines = callLineAry;
        CallLine current = lines[currentLine];
        if(current.getState() == CallState.IDLE)
        {   /* Current Line is idle, use current line */
            call(current.getLineId(), number, lineInfo);
            return;
        }
        else
        {   /* Current Line is busy, use empty line */
            for(CallLine line : lines)
            {
                if(line.getState() == CallState.IDLE)
                {
                    call(line.getLineId(), number, lineInfo);
                    return;
                }
            }
        }
    }
    
    /**
     * Same flow as call for chat room numbers, with a dialing toast; it sends no link id, and its
     * video flag is not checked against the license.
     */
    public void callChatRoomDir(int lineId, String number, PhoneLineInfo lineInfo)
    {
        synchronized(this)
        {
            Log.d("PhoneAgent", "dial line:" + lineId + " number:" + number + " lineInfo:" + lineInfo);

            if(!mAudioFocusRequester.tryToRequestAudioFocus())
            {
                Log.w("PhoneAgent", "try to make chat room call but focus gain:false");
                String msg = context.getString(R.string.call_msg_audio_channels_issue
                        , context.getString(R.string.app_name)
                        , mAudioFocusRequester.mode + "," + mAudioFocusRequester.result);
                ToastUtil.show(context, msg,  Toast.LENGTH_LONG);
                return;
            }

            multiDialCleanup();
            boolean lineHolded = false;
            for(int i = 0; i < LINE_COUNT; i++)
            {
                if(i != lineId)
                {
                    if(makeSureLineHoldIfInUse(i))
                    {
                        lineHolded = true;
                    }
                }
            }
            if(lineHolded)
            {
                try
                {
                    Thread.sleep(500L);
                }
                catch(InterruptedException e)
                {
                    Log.e("AudioWavRecordUtils", "ERROR:" + e.getMessage(), e);
                }
            }

            ToastUtil.show(context, R.string.call_label_dialing,  Toast.LENGTH_LONG);

            currentLine = lineId;
            CallLine primary = callLineAry[lineId];
            primary.setLineInfo(lineInfo);
            showCallPane(true);

            String phoneNum = PhoneNoUtil.cleanPhoneNo(number);

            if(!StringUtils.isBlank(phoneNum))
            {
                Bundle bundle = new Bundle();
                bundle.putString("phoneNum", phoneNum);
                bundle.putInt("KEY_SIP_LINE", lineId);
                if(lineInfo.getEmpId() != null)
                {
                    bundle.putLong("empId", lineInfo.getEmpId());
                }
                if(lineInfo.getContactId() != null)
                {
                    bundle.putLong("contactId", lineInfo.getContactId());
                }
                bundle.putBoolean("KEY_SIP_VIDEO_ENABLED", lineInfo.isVideoEnabled());
                sendSipAction(SipConstants.MSG_MAKE_CALL, bundle);
            }
        }
    }
    
    /**
     * Returns true only when a hold request was actually sent.
     */
    private boolean makeSureLineHoldIfInUse(int lineId)
    {
        return holdLocal(lineId);
    }

    /**
     * Only an INCALL line is held; the state itself changes later when the service reports
     * SERVICE_EVENT_HOLD and onHold runs.
     */
    private boolean holdLocal(int lineId)
    {
        if(callLineAry[lineId].getState() == CallState.INCALL)
        {
            Bundle extra = new Bundle();
            extra.putInt("KEY_SIP_LINE", lineId);
            sendSipAction(SipConstants.MSG_CALL_HOLD, extra);
            return true;
        }
        return false;
    }
    
    private void makeSureLineUnholdIfHold(int lineId)
    {
        unHoldLocal(lineId);
    }

    /**
     * Resumes only a HOLD line that still has line info, passing its current video flag;
     * disableVideo clears that flag on held lines, so such a call resumes as audio only.
     */
    private boolean unHoldLocal(int lineId)
    {
        CallLine callLine = callLineAry[lineId];
        if(callLine.getState() == CallState.HOLD)
        {
            PhoneLineInfo lineInfo = callLine.getLineInfo();
            if(lineInfo == null)
            {
                return false;
            }
            else
            {
                Bundle extra = new Bundle();
                extra.putInt("KEY_SIP_LINE", lineId);
                extra.putBoolean("KEY_SIP_VIDEO_ENABLED", lineInfo.isVideoEnabled());
                sendSipAction(SipConstants.MSG_CALL_UNHOLD, extra);
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the visibility for later listeners and pushes it to the current one.
     */
    public void showCallPane(boolean visibility)
    {
        mShowCallPane = visibility;
        if(mUpdateListener != null)
        {
            mUpdateListener.updateVisibility(AGENT_ID, visibility);
        }
    }
    
    /**
     * True only when every line is IDLE.
     */
    public boolean isCallIdle()
    {
        for(CallLine line : callLineAry)
        {
            if(line.getState() != CallState.IDLE)
            {
                return false;
            }
        }
        return true;
    }

    public boolean hasAnyInCall()
    {
        for(CallLine line : callLineAry)
        {
            if(line.getState() == CallState.INCALL)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any line other than lineId is placing an outgoing call.
     */
    public boolean isOtherLineDialingOut(int lineId)
    {
        for(CallLine line : callLineAry)
        {
            if(line.getLineId() != lineId && line.getState() == CallState.OUTGOING_CALL)
            {   /*That line is dialing out no need to switch(un-hold) line */
                return true;
            }
        }
        return false;
    }

    /**
     * Reports idle when no agent exists, without creating one.
     */
    public static boolean isStaticCallIdle()
    {
        if(instance == null)
        {
            return true;
        }
        return instance.isCallIdle();
    }

    public boolean toggleHold()
    {
        return toggleHold(currentLine);
    }
    
    public boolean toggleHold(int lineId)
    {
        CallLine callLine = callLineAry[lineId];

        if(callLine.getState() == CallState.INCALL || callLine.getState() == CallState.HOLD)
        {
            if(callLine.getState() == CallState.HOLD)
            {   /* None of the other line is dialing out, okay to continue */
                if(!isOtherLineDialingOut(lineId))
                {
                    for(CallLine line : callLineAry)
                    {
                        if(line.getLineId() != lineId && line.getState() == CallState.INCALL)
                        {
                            holdLocal(line.getLineId());
                        }
                    }
                }
                else
                {   /* Sorry, other line is dialing out, skip to switch(un-hold) line */
                    return false;
                }
            }
            
            Log.d("PhoneAgent", "togglehold:" + callLine.getState().getCode() + " line:" + lineId);

            if(callLine.getState() == CallState.INCALL)
            {
                return holdLocal(lineId);
            }
            else if(callLine.getState() == CallState.HOLD)
            {
                return unHoldLocal(lineId);
            }
        }
        return false;
    }

    public void transfer(String number)
    {
        transfer(currentLine, number);
    }

    /**
     * A blank number is only logged; the transfer goes to the service with the number and the
     * line.
     */
    public void transfer(int lineId, String number)
    {
        Log.w("PhoneAgent", "transfer " + lineId + " to " + number);
        if(StringUtils.isNotBlank(number))
        {
            Bundle extra = new Bundle();
            extra.putString("phoneNum", number);
            extra.putInt("KEY_SIP_LINE", lineId);

            sendSipAction(SipConstants.MSG_CALL_TRANSFER, extra);
        }
        else
        {
            Log.w("PhoneAgent", "transfer to null");
        }
    }

    /**
     * Sends the source line under the usual line key and the destination under its own key.
     */
    public void transferReplace(int srcLineId, int destLineId)
    {
        Log.w("PhoneAgent", "transfer " + srcLineId + " to " + destLineId);
        Bundle extra = new Bundle();
        extra.putInt("KEY_SIP_DEST_LINE", destLineId);
        extra.putInt("KEY_SIP_LINE", srcLineId);
        sendSipAction(SipConstants.MSG_CALL_TRANSFER_REPLACE, extra);
    }

    /**
     * Sends the digit as a one-character string for the given line.
     */
    public void sendDTMF(int lineId, char c, int duration)
    {
        Bundle extra = new Bundle();
        extra.putInt("KEY_SIP_LINE", lineId);
        extra.putString("KEY_SIP_DTMF", Character.toString(c));
        sendSipAction(SipConstants.MSG_SEND_DTMF, extra);
    }

    /**
     * Skips sending when the current line is idle.
     */
    public void sendDTMF(char c, int duration)
    {
        if(callLineAry[currentLine].getState() != CallState.IDLE)
        {
            sendDTMF(currentLine, c, duration);
        }
        else
        {
            Log.w("PhoneAgent", "state is idle, skip sending DTMF " + c);
        }
    }

    /**
     * The orientation is sent with no line key.
     */
    public void setVideoOrient(int orient)
    {
        Bundle extra = new Bundle();
        extra.putInt("KEY_SIP_ORIENT", orient);
        sendSipAction(SipConstants.MSG_VIDEO_ORIENT, extra);
    }

    /**
     * One-way mute request; the line's cached mute flag changes only when the service answers with
     * SERVICE_EVENT_MUTE.
     */
    public void setMuteOn(int lineId)
    {
        Bundle extra = new Bundle();
        extra.putInt("KEY_SIP_LINE", lineId);
        sendSipAction(SipConstants.MSG_CALL_MUTE, extra);
    }
    
    /**
     * Chooses mute or unmute from the cached flag kept by onMute; returns false, sending nothing,
     * when the current line is idle.
     */
    public boolean toggleMute()
    {
        CallLine callLine = callLineAry[currentLine];
        
        if(callLine.getState() != CallState.IDLE)
        {
            Bundle extra = new Bundle();
            extra.putInt("KEY_SIP_LINE", currentLine);
            
            if(callLine.isMute())
            {
                sendSipAction(SipConstants.MSG_CALL_UNMUTE, extra);
            }
            else
            {
                sendSipAction(SipConstants.MSG_CALL_MUTE, extra);
            }
            return true;
        }
        return false;
    }

    /**
     * Starts or stops recording on the current line while it is in call or on hold; a start
     * carries the serialized line info, which returns with SERVICE_EVENT_RECORDING_READY to label
     * the saved recording.
     */
    public boolean toggleRecording()
    {
        CallLine callLine = callLineAry[currentLine];
        if(callLine.getState() == CallState.INCALL || callLine.getState() == CallState.HOLD)
        {
            Bundle extra = new Bundle();
            extra.putInt("KEY_SIP_LINE", currentLine);
            if(callLine.isRecordingFlag())
            {
                sendSipAction(SipConstants.MSG_RECORDING_STOP, extra);
            }
            else
            {
                PhoneLineInfo lineInfo = callLine.getLineInfo();
                if(lineInfo != null)
                {
                    
                    extra.putSerializable("KEY_SIP_LINE_INFO", lineInfo);
                }
                sendSipAction(SipConstants.MSG_RECORDING_START, extra);
            }

            return true;
        }

        return false;
    }

    /**
     * Any exception from building or sending the request is only logged.
     */
    public void stopRecording(int lineId)
    {
        try
        {
            Bundle extra = new Bundle();
            extra.putInt("KEY_SIP_LINE", lineId);
            sendSipAction(SipConstants.MSG_RECORDING_STOP, extra);
        }
        catch(Exception e)
        {
            Log.i("MainService", "ERROR:" + e.getLocalizedMessage());
        }
    }
    
    public void manualRegistSip()
    {
        sendSipAction(SipConstants.MSG_MANUAL_REGIST, null);
    }

    /**
     * Reads the real speakerphone state from AudioManager and flips it, telling the service before
     * changing the system setting.
     */
    public void toggleSpeaker()
    {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        boolean isSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        Log.d("PhoneAgent", "speaker switch before isSpeakerphoneOn:" + isSpeakerphoneOn);

        if(isSpeakerphoneOn)
        {
            setSpeakerOff(audioManager);
        }
        else
        {
            setSpeakerOn(audioManager);
        }

        Log.d("PhoneAgent", "speaker switch after isSpeakerphoneOn:" + audioManager.isSpeakerphoneOn());
    }

    private void setSpeakerOn(AudioManager audioManager)
    {
        sendSipAction(SipConstants.MSG_SPEAKER_ON, new Bundle());
        audioManager.setSpeakerphoneOn(true);
    }

    private void setSpeakerOff(AudioManager audioManager)
    {
        sendSipAction(SipConstants.MSG_SPEAKER_OFF, new Bundle());
        audioManager.setSpeakerphoneOn(false);
    }

    public boolean getSpeakerMode()
    {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        boolean isSpeaker = audioManager.isSpeakerphoneOn();
        return isSpeaker;
    }

    /**
     * Applies the mic gain to every non-idle line; does nothing when all lines are idle.
     */
    public void adjustAudioMicVolumnGain(String gain)
    {
        if(!isCallIdle())
        {
            for(CallLine line : callLineAry)
            {
                if(line.getState() != CallState.IDLE)
                {
                    adjustVolumnGain(line.getLineId(), "SIP_AUDIO_MIC_GAIN", gain);
                }
            }
        }
    }

    /**
     * Same as the mic version but for playback gain.
     */
    public void adjustAudioPlayVolumnGain(String gain)
    {
        if(!isCallIdle())
        {
            for(CallLine line : callLineAry)
            {
                if(line.getState() != CallState.IDLE)
                {
                    adjustVolumnGain(line.getLineId(), "SIP_AUDIO_PLAY_GAIN", gain);
                }
            }
        }
    }

    /**
     * The gain text is parsed as a float, for example "1.5" becomes 1.5f; text that does not parse
     * throws, the error is logged, and nothing is sent.
     */
    public void adjustVolumnGain(int lineId, String gainType, String gainValue)
    {
        try
        {
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_SIP_LINE", lineId);
            bundle.putString("KEY_VOLUMN_GAIN_TYPE", gainType);
            bundle.putFloat("KEY_VOLUMN_GAIN_VALUE", Float.parseFloat(gainValue));
            sendSipAction(SipConstants.MSG_ADJUST_VOLUMN_GAIN, bundle);
        }
        catch(Exception e)
        {
            Log.i("MainService", "ERROR:" + e.getLocalizedMessage());
        }
    }
    
    /**
     * Order matters: the engine is stopped while still bound, the timer and worker thread are
     * stopped next, and both lines are reset last. By then sendSipAction drops actions, so a
     * speaker reset from cleanCallData only changes AudioManager.
     */
    @Override
    public void onAgentDestroy()
    {
        Log.d("PhoneAgent", "onAgentDestroy");
        super.onAgentDestroy();

        multiDialCleanup();
        stopPhoneEngine(false, "onAgentDestroy");
        mShowCallPane = false;

        if(callTimeHandler != null)
        {
            callTimeHandler.removeCallbacks(mCallTimer);
            callTimeHandler = null;
        }

        mCallTimer = null;

        if(handlerThread != null)
        {
            // Quitting the looper discards any delayed answer or reject still queued.
            handlerThread.quit();
            handlerThread = null;
        }

        cleanCallData(0, "onAgentDestroy");
        cleanCallData(1, "onAgentDestroy");

    }

    private void multiDialCleanup()
    {
        if(mMultiDialDirectHelper != null)
        {
            mMultiDialDirectHelper.destroy();
            mMultiDialDirectHelper = null;
        }
    }

    /**
     * Reports the cellular call state, treating tablets and a missing READ_PHONE_STATE permission
     * as idle.
     */
    public int getPstnState()
    {
        if(AppUtils.isTablet(context))
        {
            return TelephonyManager.CALL_STATE_IDLE;
        }

        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED)
        {
            return TelephonyManager.CALL_STATE_IDLE;
        }

        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getCallState();
    }
    
    /**
     * Gives cellular calls priority: on OFFHOOK each line in call is held, ringing lines are
     * rejected and outgoing ones hung up; on IDLE held lines are resumed. RINGING changes nothing.
     */
    public void onPstnStateChanged(String pstnState)
    {
        Log.d("PhoneAgent", "onPstnState pstnState:" + pstnState);

        if(PSTN_STATE_INCALL.equals(pstnState))
        {
            CallLine line0 = callLineAry[0];
            CallLine line1 = callLineAry[1];
            if(line0.getState() == CallState.INCALL)
            {
                Log.d("PhoneAgent", "received pstn event " + pstnState + " hold line 0");
                makeSureLineHoldIfInUse(0);
            }
            else if(line0.getState() == CallState.INCOMING_CALL)
            {
                Log.d("PhoneAgent", "received pstn event " + pstnState + " hangup line 0");
                Bundle bundle = new Bundle();
                bundle.putInt("KEY_SIP_LINE", 0);
                sendSipAction(SipConstants.MSG_CALL_REJECT, bundle);
            }
            else if(line0.getState() == CallState.OUTGOING_CALL)
            {
                Log.d("PhoneAgent", "received pstn event " + pstnState + " hangup line 0");
                Bundle bundle = new Bundle();
                bundle.putInt("KEY_SIP_LINE", 0);
                sendSipAction(SipConstants.MSG_CALL_HANGUP_1, bundle);
            }

            if(line1.getState() == CallState.INCALL)
            {
                Log.d("PhoneAgent", "received pstn event " + pstnState + " hold line 1");
                makeSureLineHoldIfInUse(1);
            }
            else if(line1.getState() == CallState.INCOMING_CALL)
            {
                Log.d("PhoneAgent", "received pstn event " + pstnState + " hangup line 1");
                Bundle bundle = new Bundle();
                bundle.putInt("KEY_SIP_LINE", 1);
                sendSipAction(SipConstants.MSG_CALL_REJECT, bundle);
            }
            else if(line1.getState() == CallState.OUTGOING_CALL)
            {
                Log.d("PhoneAgent", "received pstn event " + pstnState + " hangup line 1");
                Bundle bundle = new Bundle();
                bundle.putInt("KEY_SIP_LINE", 1);
                sendSipAction(SipConstants.MSG_CALL_HANGUP_1, bundle);
            }
        }
        else if(PSTN_STATE_IDLE.equals(pstnState))
        {
            // Set for every held line, even one that unHoldLocal skips for lack of line info, so
            // MSG_UNHOLD is still sent.
            boolean needToUnHold = false;
            CallLine line0 = callLineAry[0];
            CallLine line1 = callLineAry[1];
            if(line0.getState() == CallState.HOLD)
            {
                needToUnHold = true;
                Log.d("PhoneAgent", "received pstn event " + pstnState + " unhold line 0");
                makeSureLineUnholdIfHold(0);
            }

            if(line1.getState() == CallState.HOLD)
            {
                needToUnHold = true;
                Log.d("PhoneAgent", "received pstn event " + pstnState + " unhold line 1");
                makeSureLineUnholdIfHold(1);
            }
            
            if(needToUnHold)
            {
                sendSipAction(SipConstants.MSG_UNHOLD, new Bundle());
            }
        }
    }
    
    public CallLine getCallLine(int lineId)
    {
        return callLineAry[lineId];
    }

    /**
     * Returns the shared static array itself, so callers see and can change the live lines.
     */
    public CallLine[] getCallLineAry()
    {
        return callLineAry;
    }
    
    public CallLine getCurrentCallLine()
    {
        return callLineAry[currentLine];
    }

    public int getCurrentLineIndex()
    {
        return currentLine;
    }

    /**
     * Handles a new incoming call from the service. It rejects after 200 ms when the user is not
     * kept logged in, when a cellular call is active, or when the mic check fails. Otherwise it
     * marks the line ringing, builds its line info from the blInfo map, and then either
     * auto-answers or plays a ring tone.
     */
    public void onIncomingCall(int lineId, String caller
            , HashMap<String, Object> blInfo, String ruleInfo, String pattern, long videoCount, String sipCallId)
    {
        Log.d("PhoneAgent", "STATE_INCOMING_CALL _line:" + lineId + " blInfo:" + blInfo);
        int pstnState = getPstnState();
        boolean autoAnswer = false;

        if(!PreferencesUtil.isRemainLoggedIn(context) || pstnState != TelephonyManager.CALL_STATE_IDLE)
        {
            Log.d("PhoneAgent", "STATE_INCOMING_CALL rejectcall pstnState:" + pstnState);
            // The reject goes through the worker handler with a 200 ms delay, and the method
            // returns before the line state is touched.
            Message actionMsg = Message.obtain(msgActionHandler, MSG_DELAY_REJECT_CALL);
            Bundle bundle = new Bundle();
            bundle.putInt("line", lineId);
            actionMsg.setData(bundle);
            msgActionHandler.sendMessageDelayed(actionMsg, 200);
            return;
        }

        boolean audioOK = false;
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED)
        {
            audioOK = true;
        }

        // From Android 10 on, storage counts as granted without a permission check.
        boolean diskOK = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;

        // The mic check runs only when both permissions are present; without them, or when the
        // check throws, the call proceeds to ring.
        if(audioOK && diskOK)
        {
            try
            {
                if(!mAudioFocusRequester.validateMicAvailability())
                {
                    Log.w("PhoneAgent", "try to make chat room call but focus gain:false");
                    String msg = context.getString(R.string.call_msg_audio_channels_issue
                        , context.getString(R.string.app_name)
                        , "0");
                    ToastUtil.show(context, msg,  Toast.LENGTH_LONG);

                    Message actionMsg = Message.obtain(msgActionHandler, MSG_DELAY_REJECT_CALL);
                    Bundle bundle = new Bundle();
                    bundle.putInt("line", lineId);
                    actionMsg.setData(bundle);
                    msgActionHandler.sendMessageDelayed(actionMsg, 200);
                    return;
                }
            }
            catch(Throwable e)
            {
                Log.e("PhoneAgent", "ERROR:" + e.getLocalizedMessage(), e);
            }
        }
        
        CallLine line = callLineAry[lineId];
        line.setState(CallState.INCOMING_CALL);
        line.setSipCallId(sipCallId);
        line.setFirstTimeInCall(true);
        PhoneLineInfo lineInfo;
        // BL_CALLER_TYPE selects which helper fills the line info; anything other than EMPLOYEE or
        // LOCATION, including a missing key, is treated as an inbound external call.
        String recordType = (String)blInfo.get("BL_CALLER_TYPE");

        if("EMPLOYEE".equals(recordType))
        {
            lineInfo = new PhoneLineInfo(DialType.NORMAL);
            lineInfo.setIncomingCall(true);
            IncomingDataHelper.prepareEmployeeInfo(context, lineInfo, blInfo);
        }
        else if("LOCATION".equals(recordType))
        {
            lineInfo = new PhoneLineInfo(DialType.NORMAL);
            lineInfo.setIncomingCall(true);
            IncomingDataHelper.prepareLocationInfo(context, lineInfo, blInfo);
        }
        else
        {
            lineInfo = new PhoneLineInfo(DialType.NORMAL);
            lineInfo.setIncomingCall(true);
            IncomingDataHelper.prepareInboundInfo(context, lineInfo, blInfo, caller, ruleInfo, pattern);
        }

        // Without a video license the video count is forced to 0.
        if(PreferencesUtil.hasVideoCallLicense(context))
        {
            lineInfo.setVideoCount(videoCount);
        }
        else
        {
            lineInfo.setVideoCount(0L);
        }

        line.setLineInfo(lineInfo);
        
        String isAutoAnswer = (String)blInfo.get("BL_AUTO_ANSWER");

        // Only the exact text "Y" enables auto-answer; the UI is told of the new state first.
        if(StringUtils.isNotBlank(isAutoAnswer) && isAutoAnswer.equals("Y"))
        {   /*  Auto Answer Case, handle incoming first */
            PhoneStateChangedEvent event = new PhoneStateChangedEvent();
            event.setLine(lineId);
            EventBus.getDefault().post(event);
            // 自動接聽, 同時仍需 通知 UI 狀態
            autoAnswer = true;
        }

        // Auto-answer sends MSG_PRE_AUTOANSWER, then answers after 200 ms on the worker thread
        // with video off.
        if(autoAnswer)
        {
            Bundle lineBundle = new Bundle();
            lineBundle.putInt("KEY_SIP_LINE", lineId);
            sendSipAction(SipConstants.MSG_PRE_AUTOANSWER, lineBundle);
            
            Message actionMsg = Message.obtain(msgActionHandler, MSG_DELAY_ANSWER_CALL);
            Bundle bundle = new Bundle();

            bundle.putInt("line", lineId);
            actionMsg.setData(bundle);
            msgActionHandler.sendMessageDelayed(actionMsg, 200);
        }
        else
        {
            // When another line is busy, no ring tone is played and the service gets
            // MSG_PRE_AUTOANSWER instead.
            boolean idle = true;
            for(CallLine cl : callLineAry)
            {
                if(cl.getLineId() != lineId && cl.getState() != CallState.IDLE)
                {
                    idle = false;
                    break;
                }
            }
            if(idle)
            {
                Bundle bundle = new Bundle();
                bundle.putInt("KEY_SIP_LINE", lineId);
                sendSipAction(SipConstants.MSG_PLAY_RING_TONE, bundle);
            }
            else
            {
                Bundle bundle = new Bundle();
                bundle.putInt("KEY_SIP_LINE", lineId);
                sendSipAction(SipConstants.MSG_PRE_AUTOANSWER, bundle);
            }
            PhoneStateChangedEvent event = new PhoneStateChangedEvent();
            event.setLine(lineId);
            EventBus.getDefault().post(event);
        }   
    }

    /**
     * No-op on an idle line; otherwise asks the service to hang up that line.
     */
    public void hangupCall(int lineId)
    {
        Log.i("PhoneAgent", "hangupCall #1 " + getCallingMethod());

        if(callLineAry[lineId].getState() == CallState.IDLE)
        {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("KEY_SIP_LINE", lineId);
        sendSipAction(SipConstants.MSG_CALL_HANGUP_2, bundle);
    }

    /**
     * Sends the hangup for the current line even when it is idle, and returns whether it was idle
     * before sending.
     */
    public boolean hangupCall()
    {
        Log.i("PhoneAgent", "hangupCall #2 " + getCallingMethod());
        boolean idle = callLineAry[currentLine].getState() == CallState.IDLE;
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_SIP_LINE", currentLine);
        sendSipAction(SipConstants.MSG_CALL_HANGUP_3, bundle);
        return idle;
    }

    /**
     * No-op on an idle line; otherwise asks the service to reject that line.
     */
    public void rejectCall(int lineId)
    {
        Log.i("PhoneAgent", "rejectCall #3 " + getCallingMethod());
        if(callLineAry[lineId].getState() == CallState.IDLE)
        {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("KEY_SIP_LINE", lineId);
        sendSipAction(SipConstants.MSG_CALL_REJECT, bundle);
    }

    public void rejectCall()
    {
        Log.i("PhoneAgent", "rejectCall #2 " + getCallingMethod());
        rejectCall(currentLine);
    }

    /**
     * Index 0 of the stack is this method and index 1 the hangup or reject method that logs, so
     * index 2 is the code that called it.
     */
    private static String getCallingMethod()
    {
        Exception e = new Exception();
        StackTraceElement[] stacks = e.getStackTrace();
        e = null;
        StackTraceElement stack = stacks[2];
        return stack.getFileName() + ":" + stack.getMethodName() + "():" + stack.getLineNumber();
    }
    
    /**
     * Sends at most one video-close request per line info; the sent flag is set before the state
     * check, so an idle line is also marked.
     */
    public void disableCurrentVideo()
    {
        synchronized(this)
        {
            CallLine line = callLineAry[currentLine];
            PhoneLineInfo lineInfo = line.getLineInfo();

            if(lineInfo == null || !lineInfo.isVideoReady() || lineInfo.isVideoClosedRequestSent())
            {
                return;
            }

            lineInfo.setVideoClosedRequestSent(true);

            if(line.getState() != CallState.IDLE)
            {
                Bundle bundle = new Bundle();
                bundle.putInt("KEY_SIP_LINE", currentLine);
                sendSipAction(SipConstants.MSG_DISBLE_VIDEO_CALL, bundle);
            }
        }
    }

    public int disableVideo(String sipCallId)
    {
        synchronized(this)
        {
            CallLine line = null;
            PhoneLineInfo lineInfo = null;

            if(StringUtils.isNotBlank(sipCallId))
            {
                // The loop does not stop at a match, so if two lines shared an id the later one
                // would be used.
                for(CallLine lineTemp : callLineAry)
                {
                    if(sipCallId.equals(lineTemp.getSipCallId()))
                    {
                        line = lineTemp;
                    }
                }

                if(line == null)
                {
                    return -1;
                }

                lineInfo = line.getLineInfo();

                if(lineInfo == null)
                {
                    return -1;
                }

                if(line.getState() == CallState.HOLD)
                {
                    // waiting to resume
                    if(lineInfo.isVideoEnabled())
                    {
                        lineInfo.setVideoEnabled(false);
                        return line.getLineId();
                    }

                    return -1;
                }

                if(line.getState() != CallState.IDLE)
                {
                    if(!lineInfo.isVideoReady() || lineInfo.isVideoClosedRequestSent())
                    {
                        return -1;
                    }

                    lineInfo.setVideoClosedRequestSent(true);
                    Bundle bundle = new Bundle();
                    bundle.putInt("KEY_SIP_LINE", line.getLineId());
                    sendSipAction(SipConstants.MSG_DISBLE_VIDEO_CALL, bundle);
                    return line.getLineId();
                }
            }
            else
            {
                line = callLineAry[currentLine];
                lineInfo = line.getLineInfo();
                if(lineInfo == null)
                {
                    return -1;
                }
                if(line.getState() == CallState.HOLD)
                {
                    // waiting to resume
                    if(lineInfo.isVideoEnabled())
                    {
                        lineInfo.setVideoEnabled(false);
                        return currentLine;
                    }

                    return -1;
                }
                if(line.getState() != CallState.IDLE)
                {
                    if(!lineInfo.isVideoReady() || lineInfo.isVideoClosedRequestSent())
                    {
                        return -1;
                    }

                    lineInfo.setVideoClosedRequestSent(true);
                    Bundle bundle = new Bundle();
                    bundle.putInt("KEY_SIP_LINE", currentLine);
                    sendSipAction(SipConstants.MSG_DISBLE_VIDEO_CALL, bundle);
                    return currentLine;
                }
            }

            return -1;
        }
    }

    /**
     * Requests a video key frame on the current line, only while video is ready and no close
     * request has been sent.
     */
    public void sesndKeyFrame()
    {
        synchronized(this)
        {
            CallLine line = callLineAry[currentLine];
            PhoneLineInfo lineInfo = line.getLineInfo();

            if(lineInfo == null || !lineInfo.isVideoReady() || lineInfo.isVideoClosedRequestSent())
            {
                return;
            }

            if(line.getState() != CallState.IDLE)
            {
                Bundle bundle = new Bundle();
                bundle.putInt("KEY_SIP_LINE", currentLine);
                sendSipAction(SipConstants.MSG_SEND_KEY_FRAME, bundle);
            }
        }
    }
    
    /**
     * Records the call id for lookups by findCallLineBySipCallId, and the first-time flag so
     * onInCall stamps the start time.
     */
    public void onOutgoingCall(int lineId, String sipCallId)
    {
        CallLine line = callLineAry[lineId];
        line.setState(CallState.OUTGOING_CALL);
        line.setSipCallId(sipCallId);
        line.setFirstTimeInCall(true);

        PhoneStateChangedEvent event = new PhoneStateChangedEvent();
        event.setLine(lineId);
        EventBus.getDefault().post(event);
    }
    
    /**
     * Marks the line in call. It turns on the speaker when auto hands-free is set, re-sends mute
     * for a line whose cached flag is set, updates the listener, restarts the duration timer and
     * stamps the start time.
     */
    public void onInCall(int lineId)
    {
        CallLine line = callLineAry[lineId];
        line.setState(CallState.INCALL);

        if(PreferencesUtil.isAutoHandsfree(context))
        {
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            if(!audioManager.isSpeakerphoneOn())
            {
                setSpeakerOn(audioManager);
            }
        }

        if(line.isMute())
        {
            setMuteOn(lineId);
        }

        if(mUpdateListener != null)
        {    
            mUpdateListener.updateHangup(PhoneAgent.AGENT_ID, true);
            mUpdateListener.updateTime(PhoneAgent.AGENT_ID, "");
        }
            
        // removeCallbacks before posting keeps a single timer chain; the first tick comes after
        // 100 ms, later ones every second.
        if(callTimeHandler != null)
        {
            callTimeHandler.removeCallbacks(mCallTimer);
            callTimeHandler.postDelayed(mCallTimer, 100);
        }

        PhoneLineInfo lineInfo = line.getLineInfo();

        // The start time is set only on the first INCALL or when unset, so resuming from hold does
        // not reset the shown duration.
        if(lineInfo != null && (line.isFirstTimeInCall() || lineInfo.getCallerStartTime() == 0))
        {
            line.setFirstTimeInCall(false);
            lineInfo.setCallerStartTime(System.currentTimeMillis());
        }

        PhoneStateChangedEvent event = new PhoneStateChangedEvent();
        event.setLine(lineId);
        EventBus.getDefault().post(event);
    }

    /**
     * Besides the general state event, posts a PhoneHoldEvent for this line.
     */
    public void onHold(int lineId)
    {
        CallLine line = callLineAry[lineId];
        line.setState(CallState.HOLD);

        PhoneStateChangedEvent event = new PhoneStateChangedEvent();
        event.setLine(lineId);
        EventBus.getDefault().post(event);

        PhoneHoldEvent holdEvent = new PhoneHoldEvent();
        holdEvent.setHold(true);
        holdEvent.setLine(lineId);
        EventBus.getDefault().post(holdEvent);
    }
    
    public void onIdle(int lineId, String errorCode)
    {
        CallLine line = callLineAry[lineId];
        if(line.getState() != CallState.IDLE)
        {
            line.setState(CallState.IDLE);
            
            PhoneLineInfo lineInfo = line.getLineInfo();
            if(lineInfo != null && lineInfo.isVideoReady())
            {
                EventBusMessage illegalEvent = new EventBusMessage(4027, Integer.valueOf(lineId));
                EventBus.getDefault().post(illegalEvent);
            }

            // This line is already IDLE here, so the check depends only on the other lines.
            if(isCallIdle())
            {
                mAudioFocusRequester.tryToAbandonAudioFocus();
                callTimeHandler.removeCallbacks(mCallTimer);
            }
            
            if(lineId == 1)
            {
                currentLine = 0;
                makeSureLineUnholdIfHold(0);
            }

            cleanCallData(lineId, "onidle");
            PhoneStateChangedEvent event = new PhoneStateChangedEvent();
            event.setLine(lineId);
            EventBus.getDefault().post(event);
        }
    }
    
    /**
     * Caches the mute flag that toggleMute and onInCall read, then tells the listener and
     * EventBus.
     */
    public void onMute(int lineId, boolean mute)
    {
        CallLine line = callLineAry[lineId];
        line.setMute(mute);

        if(mUpdateListener != null)
        {
            mUpdateListener.updateMute(AGENT_ID, mute);
        }

        PhoneMuteEvent event = new PhoneMuteEvent();
        event.setLine(lineId);
        event.setMute(mute);
        EventBus.getDefault().post(event);
    }

    /**
     * Caches the recording flag that toggleRecording and the transfer handlers read.
     */
    public void onRecording(int lineId, boolean recordingFlag)
    {   
        CallLine line = callLineAry[lineId];
        line.setRecordingFlag(recordingFlag);

        PhoneRecordingEvent event = new PhoneRecordingEvent();
        event.setLine(lineId);
        event.setRecording(recordingFlag);
        EventBus.getDefault().post(event);
    }

    /**
     * Forces both lines idle locally without sending anything to the service.
     */
    public void timeoutCleanUp()
    {
        Log.i("PhoneAgent", "PhoneAgent timeoutCleanUp");
        onIdle(0, null);
        onIdle(1, null);
    }
    
    /**
     * Clears the failure count, marks the agent registered, posts tag 4013, and asks the web agent
     * to update the login while isUpdateLoginSip is false.
     */
    public void onRegistrationSuccess()
    {
        Log.i("PhoneAgent", "PhoneAgent onRegistrationSuccess");
        synchronized(this)
        {
            registrationFailureCount = 0;
            isRegistered = STAT_REGISTERED;
            Log.i("PhoneAgent", "startPhoneEngine isRegistered is STAT_REGISTERED");
            EventBus.getDefault().post(new EventBusMessage(4013));

            if(!isUpdateLoginSip)
            {
                Log.i("PhoneAgent", "do update login sip ...");
                getWebAgent().updateLoginSip();
            }
        }
    }

    /**
     * Failures since the last successful registration; passed on when a new SIP account is
     * requested.
     */
    private int registrationFailureCount = 0;

    /**
     * Idles all lines and posts tag 4014 with the reason. For status 403, 404, 502, 503 or 504 a
     * new account is requested; any other code, such as 401 or the -1 used when no code arrives,
     * posts tag 4005 instead.
     */
    public void onRegistrationFailure(int statusCode, String reason)
    {
        Log.i("PhoneAgent", "PhoneAgent onRegistrationFailure statusCode: "+statusCode);
        synchronized(this)
        {
            registrationFailureCount++;
            unregisterAfterwork("onRegistrationFailure");
            EventBus.getDefault().post(new EventBusMessage(4014, reason));

            if(statusCode == 403 || statusCode == 404
                || statusCode == 502 || statusCode == 503 || statusCode == 504)
            {
                getWebAgent().getSipAccountOnRegFail(registrationFailureCount, "PhoneAgent onRegistrationFailure");
            }
            else
            {
                EventBus.getDefault().post(new EventBusMessage(4005));
            }
        }
    }

    /**
     * Posts tag 4015 only on the change away from a registered or processing state, so repeated
     * failures post once.
     */
    public void onSipConnectionFailure()
    {
        synchronized(this)
        {
            if(isRegistered != STAT_NOT_REGISTERED)
            {
                isRegistered = STAT_NOT_REGISTERED;
                EventBus.getDefault().post(new EventBusMessage(4015));
            }
        }
    }
    
    public void onUnregistrationSuccess()
    {
        Log.i("PhoneAgent", "PhoneAgent onUnregistrationSuccess");
        synchronized(this)
        {
            unregisterAfterwork("success onUnregistrationSuccess");
        }
    }

    /**
     * Every caller shown here holds this object's monitor. It marks the agent unregistered, idles
     * each busy line through onIdle (which posts per-line events), and posts tag 4016 with the
     * reason.
     */
    private void unregisterAfterwork(String reason)
    {
        Log.i("PhoneAgent", "unregisterAfterwork:" + reason);
        isRegistered = STAT_NOT_REGISTERED;
            
        for(CallLine callline : callLineAry)
        {
            if(callline.getState() != CallState.IDLE)
            {
                onIdle(callline.getLineId(), reason);
            }
        }
        EventBus.getDefault().post(new EventBusMessage(4016, reason));
    }
    
    /**
     * Resets every per-line field to its idle value; once all lines are idle the speaker is turned
     * off.
     */
    private void cleanCallData(int lineId, String cleanBy)
    {
        Log.i("PhoneAgent", "clean line " + lineId + " data:" + cleanBy);
        CallLine line = callLineAry[lineId];
        line.setMute(false);
        line.setRecordingFlag(false);
        line.setFirstTimeInCall(false);
        line.setLineInfo(null);
        line.setState(CallState.IDLE);
        line.setSipCallId(null);

        if(isCallIdle())
        {
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            if(audioManager.isSpeakerphoneOn())
            {
                setSpeakerOff(audioManager);
            }
        }
    }
    
    /**
     * Static setter; the new listener gets the current pane visibility at once.
     */
    public static void setIDialUpdateListener(IDialUpdateListener listener)
    {
        mUpdateListener = listener;
        if(mUpdateListener != null)
        {
            mUpdateListener.updateVisibility(AGENT_ID, mShowCallPane);
        }
    }
    
    /**
     * Replaces any pending multi-dial helper with one for this chat room and starts dialing
     * through it.
     */
    public void findChatRoomNumThenDial(PhoneLineInfo lineInfo, String chatRoomId)
    {
        synchronized(this)
        {
            if(mMultiDialDirectHelper != null)
            {
                mMultiDialDirectHelper.destroy();
                mMultiDialDirectHelper = null;
            }
            mMultiDialDirectHelper = new MultiDialDirectHelper(context, chatRoomId, lineInfo);
            mMultiDialDirectHelper.doDial();
        }
    }
    
    /**
     * Synchronized on the agent, so a tick waits while a dial method holds the monitor; shows the
     * current line's duration, or "00:00" when it has no line info.
     */
    private synchronized void updateTime()
    {
        CallLine line = callLineAry[currentLine];
        PhoneLineInfo lineInfo = line.getLineInfo();
        
        if(mUpdateListener != null)
        {
            mUpdateListener.updateTime(AGENT_ID
                    , lineInfo != null ? lineInfo.getCallDuration() : "00:00");
        }
    }

    private Runnable mCallTimer = new TimeRunnable();

    /**
     * Reschedules itself every second until removeCallbacks in onInCall, onIdle or onAgentDestroy
     * breaks the chain.
     */
    private class TimeRunnable implements Runnable
    {
        @Override
        public void run()
        {
            updateTime();
            callTimeHandler.postDelayed(this, 1000);
        }
    }

    /**
     * Refreshes the names of every line whose jid matches the loaded contact, ignoring case, and
     * posts tag 4023 once per matching line.
     */
    public void onContactLoaded(LiteContact contact)
    {
        if(contact != null)
        {
            CallLine[] lines = callLineAry;
            for(CallLine line : lines)
            {
                PhoneLineInfo lineInfo = line.getLineInfo();
                if(lineInfo != null && lineInfo.getJid() != null
                        && lineInfo.getJid().equalsIgnoreCase(contact.getJid()))
                {
                    lineInfo.setName1(ContactManager.getNonEnglishName(contact));
                    lineInfo.setName2(ContactManager.getFullEnglishName(contact));
                    EventBus.getDefault().post(new EventBusMessage(4023));
                }
            }
        }
    }

    /**
     * Matches lines by token equal to ucLicense, turns them into type 1 bound to the contact's
     * jid, and refreshes their names.
     */
    public void onContactLoaded(String ucLicense, LiteContact contact)
    {
        if(contact != null)
        {
            CallLine[] lines = callLineAry;
            for(CallLine line : lines)
            {
                PhoneLineInfo lineInfo = line.getLineInfo();
                if(lineInfo != null && lineInfo.getToken() != null
                        && lineInfo.getToken().equals(ucLicense))
                {
                    lineInfo.setType(1);
                    lineInfo.setJid(contact.getJid());
                    lineInfo.setSiteId(null);
                    lineInfo.setName1(ContactManager.getNonEnglishName(contact));
                    lineInfo.setName2(ContactManager.getFullEnglishName(contact));
                    EventBus.getDefault().post(new EventBusMessage(4023));
                }
            }
        }
    }
    
    /**
     * Posts tag 4023 for each line whose jid matches, ignoring case, so the UI can redraw the
     * photo.
     */
    public void onPhotoLoaded(String jid)
    {
        if(jid != null)
        {
            CallLine[] lines = callLineAry;
            for(CallLine line : lines)
            {
                PhoneLineInfo lineInfo = line.getLineInfo();
                if(lineInfo != null && lineInfo.getJid() != null && lineInfo.getJid().equalsIgnoreCase(jid))
                {
                    EventBus.getDefault().post(new EventBusMessage(4023));
                }
            }
        }
    }

    /**
     * The only path to the service apart from the client registration: actions are dropped with a
     * log unless bound, arg1 and arg2 are 0, and a RemoteException is logged and not retried.
     */
    public void sendSipAction(int action, Bundle bundle)
    {
        if(mSipPhoneBound != STAT_REGISTERED)
        {
            Log.e("PhoneAgent", "sendSipAction(" + action + ") mSipPhoneBound:" + mSipPhoneBound + ", skip!");
            return;
        }

        Log.i("PhoneAgent", "sendSipAction(" + action + ") do send message ...");
        Message msg = Message.obtain(null, action, 0, 0);
        if(bundle != null)
        {
            msg.setData(bundle);
        }
        try
        {
            mSipPhoneService.send(msg);
        }
        catch(RemoteException e)
        {
            Log.e("PhoneAgent", "sendSipAction fail", e);
        }
    }

    /**
     * Handles a bridged-call notice. It finds the line by the "sipCallId" in "extra", falling back
     * to the current line, marks it bridged, rebuilds the caller details by callerType, posts tag
     * 4021 and tells the service.
     */
    public void onCallBridged(JSONObject json)
    {
        try
        {
            JSONObject msg = json.getJSONObject("extra");
            String sipCallId = null;

            if(msg.has("sipCallId"))
            {
                sipCallId = msg.getString("sipCallId");
            }

            CallLine line = findCallLineBySipCallId(sipCallId);

            if(line == null)
            {
                line = callLineAry[currentLine];
            }

            if(line == null)
            {
                return;
            }

            line.setBridged(true);
            PhoneLineInfo lineInfo = line.getLineInfo();
            if(lineInfo != null)
            {
                // getString throws when a key is missing; the catch below then logs it, leaving
                // the line marked bridged with no event or service message.
                String recordType = msg.getString("callerType");

                if("EMPLOYEE".equals(recordType))
                {
                    HashMap<String, Object> blInfo = new HashMap<String, Object>();
                    blInfo.put("BL_CALLER_EXT"
                        , msg.getString("callerExt"));
                    blInfo.put("BL_CALLER_SITE"
                        , msg.getString("callerSiteId"));
                    blInfo.put("BL_CALLER_DBID"
                        , msg.getString("callerDbId"));
                    blInfo.put("BL_CALLER_NAME"
                        , msg.getString("callerName"));

                    IncomingDataHelper.prepareEmployeeInfo(context, lineInfo, blInfo);
                }
                else if("LOCATION".equals(recordType))
                {
                    HashMap<String, Object> blInfo = new HashMap<String, Object>();
                    blInfo.put("BL_CALLER_EXT"
                            , msg.getString("callerExt"));
                    blInfo.put("BL_CALLER_SITE"
                            , msg.getString("callerSiteId"));
                    blInfo.put("BL_CALLER_NAME"
                            , msg.getString("callerName"));

                    IncomingDataHelper.prepareLocationInfo(context, lineInfo, blInfo);
                }
                else
                {
                    HashMap<String, Object> blInfo = new HashMap<String, Object>();
                    blInfo.put("BL_CALLER_EXT"
                            , msg.getString("callerExt"));

                    String inboundInfo = null;
                    if(msg.has("callerInboundInfo"))
                    {
                        inboundInfo = msg.getString("callerInboundInfo");
                    }

                    String pattren = null;
                    if(msg.has("callerInboundPattern"))
                    {
                        // optString returns an empty string instead of throwing, though the has()
                        // check already guards the key.
                        pattren = msg.optString("callerInboundPattern");
                    }

                    IncomingDataHelper.prepareInboundInfo(context, lineInfo, blInfo, null, inboundInfo, pattren);
                }

                EventBus.getDefault().post(new EventBusMessage(4021));

                {
                    Bundle bundle = new Bundle();
                    bundle.putInt("KEY_SIP_LINE", line.getLineId());
                    instance.sendSipAction(SipConstants.MSG_CALL_BRIDGED, bundle);
                }
            }
        }
        catch(Exception ex)
        {
            Log.i("PhoneAgent", "onTwoStepTransfer", ex);
        }
    }

    /**
     * After a transfer, the line found by call id, or the current line, stops recording, becomes
     * an incoming call with a fresh start time, gets rebuilt caller details, and tag 4020 is
     * posted.
     */
    public void onTwoStepTransfer(JSONObject json)
    {
        try
        {
            JSONObject msg = json.getJSONObject("extra");

            String sipCallId = null;
            if(msg.has("sipCallId"))
            {
                sipCallId = msg.getString("sipCallId");
            }

            CallLine line = findCallLineBySipCallId(sipCallId);

            if(line == null)
            {
                line = callLineAry[currentLine];
            }

            if(line.isRecordingFlag())
            {
                stopRecording(line.getLineId());
            }
            PhoneLineInfo lineInfo = line.getLineInfo();

            if(lineInfo == null)
            {
                return;
            }

            lineInfo.setIncomingCall(true);
            lineInfo.setIncomingCall(true);
            // Resetting the start time makes the shown duration count from the transfer.
            lineInfo.setCallerStartTime(System.currentTimeMillis());
            String recordType = msg.getString("callerType");

            if("EMPLOYEE".equals(recordType))
            {
                HashMap<String, Object> blInfo = new HashMap<String, Object>();
                blInfo.put("BL_CALLER_EXT"
                        , msg.getString("callerExt"));
                blInfo.put("BL_CALLER_DBID"
                        , msg.getString("callerDbId"));
                blInfo.put("BL_CALLER_NAME"
                        , msg.getString("callerName"));

                IncomingDataHelper.prepareEmployeeInfo(context, lineInfo, blInfo);
            }
            else if("LOCATION".equals(recordType))
            {
                HashMap<String, Object> blInfo = new HashMap<String, Object>();
                blInfo.put("BL_CALLER_EXT"
                        , msg.getString("callerExt"));
                blInfo.put("BL_CALLER_DBID"
                        , msg.getString("callerDbId"));
                blInfo.put("BL_CALLER_NAME"
                        , msg.getString("callerName"));

                IncomingDataHelper.prepareLocationInfo(context, lineInfo, blInfo);
            }
            else
            {
                HashMap<String, Object> blInfo = new HashMap<String, Object>();
                blInfo.put("BL_CALLER_EXT"
                        , msg.getString("callerExt"));

                String inboundInfo = null;
                if(msg.has("callerInboundInfo"))
                {
                    inboundInfo = msg.getString("callerInboundInfo");
                }

                String pattren = null;
                if(msg.has("callerInboundPattern"))
                {
                    pattren = msg.optString("callerInboundPattern");
                }

                IncomingDataHelper.prepareInboundInfo(context, lineInfo, blInfo, null, inboundInfo, pattren);
            }

            EventBus.getDefault().post(new EventBusMessage(4020));
        }
        catch(Exception ex)
        {
            Log.i("PhoneAgent", "onTwoStepTransfer", ex);
        }
    }
    
    /**
     * Renames the active line bound to this room jid, using the same three-way, valid-subject or
     * generic-label choice as the meetme join handler.
     */
    public void onChatRoomTitleChanged(String roomId, String topic)
    {
        CallLine callLine = getMeetmeLineByJid(roomId);

        if(callLine != null)
        {
            PhoneLineInfo lineInfo = callLine.getLineInfo();
            if(lineInfo != null && roomId.equalsIgnoreCase(lineInfo.getJid()))
            {
                String name;
                
                if("i18n.three.way.calling".equalsIgnoreCase(topic))
                {
                    name = context.getString(R.string.call_type_three_way_calling);
                }
                else if(ChatRoomManager.validateName(topic))
                {
                    name = topic;
                }
                else
                {
                    name = context.getString(R.string.chatroom_label);
                }
                lineInfo.setName1(name);
            }
        }
    }

    /**
     * Renames the line dialed to this meetme number; a blank topic leaves the name unchanged.
     */
    public void onConfRoomTitleChanged(String roomId, String topic, String meetmeNum)
    {
        CallLine callLine = getMeetmeLine(meetmeNum);
        if(callLine != null)
        {
            PhoneLineInfo lineInfo = callLine.getLineInfo();
            if(lineInfo != null && StringUtils.isNotBlank(topic))
            {
                lineInfo.setName1(topic);
                lineInfo.setName2(null);
            }
        }
    }
    
    /**
     * Only lines in call or dialing out match, and the line number must equal the meetme prefix
     * followed by the room number exactly.
     */
    private CallLine getMeetmeLine(String meetmeNum)
    {
        CallLine[] lines = callLineAry;
        String prefix = OutboundPrefixManager.getMeetmePrefix(context);
        
        for(CallLine line : lines)
        {
            if(line.getState() == CallState.INCALL || line.getState() == CallState.OUTGOING_CALL)
            {
                PhoneLineInfo lineInfo = line.getLineInfo();
                if(lineInfo != null && (prefix + meetmeNum).equals(lineInfo.getNumber()))
                {
                    return line;
                }
            }
        }
        return null;
    }
    
    /**
     * Matches the room jid exactly, unlike the case-insensitive checks elsewhere.
     */
    private CallLine getMeetmeLineByJid(String roomId)
    {
        CallLine[] lines = callLineAry;
        for(CallLine line : lines)
        {
            if(line.getState() == CallState.INCALL || line.getState() == CallState.OUTGOING_CALL)
            {
                PhoneLineInfo lineInfo = line.getLineInfo();
                if(lineInfo != null && roomId.equals(lineInfo.getJid()))
                {
                    return line;
                }
            }
        }
        return null;
    }
    
    /**
     * Compares call ids ignoring case; a null id or no match returns null, and callers then fall
     * back to a default line.
     */
    private CallLine findCallLineBySipCallId(String sipCallId)
    {
        if(sipCallId != null)
        {
            for(CallLine line : callLineAry)
            {
                if(line.getSipCallId() != null && line.getSipCallId().equalsIgnoreCase(sipCallId))
                {
                    return line;
                }
            }
        }
        return null;
    }


    public void onInviteThreeWayCalling(String chatRoomId, String extensions, String exts
            , String avatar, String sipCallId)
    {
        CallLine line = findCallLineBySipCallId(sipCallId);

        if(line == null)
        {
            line = callLineAry[0];
        }

        if(line.isRecordingFlag())
        {
            stopRecording(line.getLineId());
        }
        PhoneLineInfo lineInfo = line.getLineInfo();

        if(lineInfo == null)
        {
            return;
        }

        try
        {
            lineInfo.setIncomingCall(false);
            lineInfo.setCallerStartTime(System.currentTimeMillis());

            IncomingDataHelper.prepareInviteJoinConfInfo(context, lineInfo, chatRoomId, extensions, exts, avatar);
            EventBus.getDefault().post(new EventBusMessage(4022));
        }
        catch(Exception e)
        {
            Log.i("PhoneAgent", "onTwoStepTransfer", e);
        }
    }

    /**
     * The JSON fields roomId, roomName, roomNo and chatRoomId fill the chatRoomId, extensions,
     * exts and avatar arguments in that order; a missing field throws and is logged.
     */
    public void onInviteThreeWayCalling(JSONObject json)
    {
        try
        {
            CallLine line = null;
            JSONObject msg = json.getJSONObject("extra");

            String sipCallId = null;
            if(msg.has("sipCallId"))
            {
                sipCallId = msg.getString("sipCallId");
            }
            line = findCallLineBySipCallId(sipCallId);

            if(line == null)
            {
                line = callLineAry[0];
            }

            if(line.isRecordingFlag())
            {
                stopRecording(0);
            }
            PhoneLineInfo lineInfo = line.getLineInfo();

            if(lineInfo == null)
            {
                return;
            }

            lineInfo.setIncomingCall(false);
            lineInfo.setCallerStartTime(System.currentTimeMillis());
            String chatRoomId = msg.getString("roomId");
            String extensions = msg.getString("roomName");
            String exts = msg.getString("roomNo");
            String avatar = msg.getString("chatRoomId");

            IncomingDataHelper.prepareInviteJoinConfInfo(context, lineInfo, chatRoomId, extensions, exts, avatar);
            EventBus.getDefault().post(new EventBusMessage(4022));
        }
        catch(Exception ex)
        {
            Log.i("PhoneAgent", "onTwoStepTransfer", ex);
        }
    }


    public void onInviteJoinMeetme(JSONObject json)
    {
        CallLine line = null;
        PhoneLineInfo lineInfo = null;
        line = callLineAry[0];
        lineInfo = line.getLineInfo();
        if(lineInfo == null)
        {
            return;
        }

        try
        {
            lineInfo.setIncomingCall(false);
            lineInfo.setCallerStartTime(System.currentTimeMillis());
            JSONObject msg = json.getJSONObject("extra");
            String chatRoomId = msg.getString("roomId");
            String extensions = msg.getString("roomName");
            String exts = msg.getString("roomNo");
            String avatar = msg.getString("chatRoomId");

            IncomingDataHelper.prepareInviteJoinConfInfo(context, lineInfo, chatRoomId, extensions, exts, avatar);
            EventBus.getDefault().post(new EventBusMessage(4022));
        }
        catch(Exception ex)
        {
            Log.i("PhoneAgent", "onTwoStepTransfer", ex);
        }
    }

    /**
     * Receives service events on the main looper and dispatches them to the on* callbacks; when
     * not bound, each event is dropped.
     */
    class IncomingHandler extends Handler
    {
        public IncomingHandler()
        {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg)
        {
            if(mSipPhoneBound != STAT_REGISTERED)
            {
                Log.e("PhoneAgent","msg.what is " + msg.what + " but mSipPhoneBound is " + mSipPhoneBound + ", skip!");
                return;
            }

            Bundle bundle;
            switch(msg.what)
            {
                case SipConstants.SERVICE_EVENT_REG_STATE:
                    bundle = msg.getData();
                    String reason = bundle.getString("KEY_SIP_REASON");
                    int statusCode = bundle.getInt("KEY_SIP_STATUS_CODE", -1);
                    Log.i("PhoneAgent", "KEY_SIP_STATUS_CODE:" + statusCode + ", KEY_SIP_REASON:" + reason);
                    // Only status 200 counts as success; any other code, or -1 when the key is
                    // missing, goes to onRegistrationFailure.
                    if(statusCode == 200)
                    {
                        onRegistrationSuccess();
                    }
                    else
                    {
                        onRegistrationFailure(statusCode, reason);
                    }
                    break;
                case SipConstants.SERVICE_EVENT_UNREG_STATE:
                    Log.w("PhoneAgent", "onUnregistrationSuccess:"+msg.getData().getString("KEY_SIP_REASON"));
                    onUnregistrationSuccess();
                    break;
                case SipConstants.SERVICE_EVENT_INCOMING_CALL:
                    bundle = msg.getData();
                    String blInfoStrings = bundle.getString("KEY_SIP_BL_INFO");
                    String ruleInfo = bundle.getString("KEY_SIP_BL_RULE_INFO");
                    String pattern = bundle.getString("KEY_SIP_BL_PATTERN");
                    long videoCount = bundle.getLong("KEY_SIP_VIDEO_COUNT");
                    int lineId = bundle.getInt("KEY_SIP_LINE", 0);
                    String caller = bundle.getString("KEY_SIP_CALLER");
                    String sipCallId = bundle.getString("KEY_SIP_CALL_ID");

                    HashMap<String, Object> blInfo = new HashMap<String, Object>();

                    // Splits the "&"-joined pairs at "="; for example "a=1&b=&c" gives a to "1", b
                    // to "" and c to "", because split drops trailing empty parts, while a pair
                    // like "x=1=2" has three parts and is skipped.
                    if(blInfoStrings != null)
                    {
                        String[] pairs = blInfoStrings.split("&");
                        for(String pair : pairs)
                        {
                            String[] keyValue = pair.split("=");
                            if(keyValue.length == 2)
                            {
                                blInfo.put(keyValue[0], keyValue[1]);
                            }
                            else if(keyValue.length == 1)
                            {
                                blInfo.put(keyValue[0], "");
                            }
                        }
                    }

                    onIncomingCall(lineId, caller, blInfo, ruleInfo, pattern, videoCount, sipCallId);
                    break;
                case SipConstants.SERVICE_EVENT_IDLE:
                    bundle = msg.getData();
                    lineId = bundle.getInt("KEY_SIP_LINE", 0);
                    Log.i("PhoneAgent", "SIP_EVENT_IDLE ...........................line:" + lineId);
                    onIdle(lineId, bundle.getString("KEY_SIP_REASON"));
                    break;
                case SipConstants.SERVICE_EVENT_OUTGOING_CALL:
                    bundle = msg.getData();
                    lineId = bundle.getInt("KEY_SIP_LINE", 0);
                    sipCallId = bundle.getString("KEY_SIP_CALL_ID");
                    onOutgoingCall(lineId, sipCallId);
                    break;
                case SipConstants.SERVICE_EVENT_INCALL:
                    bundle = msg.getData();
                    onInCall(bundle.getInt("KEY_SIP_LINE", 0));
                    break;
                case SipConstants.SERVICE_EVENT_HOLD:
                    bundle = msg.getData();
                    onHold(bundle.getInt("KEY_SIP_LINE", 0));
                    break;
                case SipConstants.SERVICE_EVENT_MUTE:
                    bundle = msg.getData();
                    boolean mute = bundle.getBoolean("KEY_SIP_IS_MUTE", false);
                    Log.d("PhoneAgent", "SIP_EVENT_MUTE:" + mute);
                    onMute(bundle.getInt("KEY_SIP_LINE", 0), mute);
                    break;
                case SipConstants.SERVICE_EVENT_RECORDING:
                    bundle = msg.getData();
                    boolean recFlag = bundle.getBoolean("KEY_SIP_IS_RECORDING", false);
                    Log.d("PhoneAgent", "SIP_EVENT_RECORDING:" + recFlag);
                    onRecording(bundle.getInt("KEY_SIP_LINE", 0), recFlag);
                    break;
                case SipConstants.SERVICE_EVENT_RECORDING_READY:
                    bundle = msg.getData();
                    final int actionLineId = bundle.getInt("KEY_SIP_LINE", 0);
                    final long beginTime = bundle.getLong("KEY_REC_START_TIME", 0);
                    final long endTime = bundle.getLong("KEY_REC_END_TIME", 0);
                    final File filePath = (File)bundle.getSerializable("KEY_RECORDING_FILE_PATH");
                    final PhoneLineInfo callLineInfo = (PhoneLineInfo)bundle.getSerializable("KEY_SIP_LINE_INFO");

                    // Conversion runs one second later on the worker thread, off the main looper;
                    // both the line info and the file must be present in the extras, or
                    // requireNonNull throws there.
                    msgActionHandler.postDelayed(() -> {
                        onLocalRecordingReady(actionLineId, Objects.requireNonNull(callLineInfo)
                            , Objects.requireNonNull(filePath), beginTime, endTime);
                    }, 1000);
                    break;
                case SipConstants.SERVICE_EVENT_CONNECTION_FAILED:
                    onSipConnectionFailure();
                    break;
                // Video media arriving marks the line's video ready and enabled and turns on the
                // speaker before posting tag 4025.
                case SipConstants.SERVICE_EVENT_VIDEO_MEDIA:
                {
                    lineId = msg.getData().getInt("KEY_SIP_LINE", 0);
                    PhoneLineInfo lineInfo = callLineAry[lineId].getLineInfo();
                    if(lineInfo != null)
                    {
                        lineInfo.setVideoReady(true);
                        lineInfo.setVideoEnabled(true);
                        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                        if(!audioManager.isSpeakerphoneOn())
                        {
                            setSpeakerOn(audioManager);
                        }

                        EventBusMessage videoEvent = new EventBusMessage(4025);
                        EventBus.getDefault().post(videoEvent);
                    }
                    break;
                }
                case SipConstants.SERVICE_EVENT_MEDIA_CHANGED:
                {
                    bundle = msg.getData();
                    lineId = bundle.getInt("KEY_SIP_LINE", 0);
                    PhoneLineInfo lineInfo = callLineAry[lineId].getLineInfo();
                    if(lineInfo != null)
                    {
                        // Width and height default to 100 when the service leaves them out.
                        long videoWidth = bundle.getLong("KEY_SIP_VIIDEO_WIDTH", 100);
                        long videoHeight = bundle.getLong("KEY_SIP_VIIDEO_HEIGHT", 100);
                        lineInfo.setVideoWidth(videoWidth);
                        lineInfo.setVideoHeight(videoHeight);

                        EventBusMessage videoEvent = new EventBusMessage(4026);
                        EventBus.getDefault().post(videoEvent);
                    }
                    break;
                }
                // Clears both video flags and posts tag 4027 with the line id.
                case SipConstants.SERVICE_EVENT_VIDEO_NONE:
                {
                    lineId = msg.getData().getInt("KEY_SIP_LINE", 0);
                    PhoneLineInfo lineInfo = callLineAry[lineId].getLineInfo();
                    if(lineInfo != null)
                    {
                        lineInfo.setVideoEnabled(false);
                        lineInfo.setVideoReady(false);

                        EventBusMessage videoEvent = new EventBusMessage(4027, Integer.valueOf(lineId));
                        EventBus.getDefault().post(videoEvent);
                    }
                    break;
                }
                // Only clears video-ready, keeping video enabled, so the line resumes with video
                // when unheld.
                case SipConstants.SERVICE_EVENT_VIDEO_HOLD:
                {
                    lineId = msg.getData().getInt("KEY_SIP_LINE", 0);
                    PhoneLineInfo lineInfo = callLineAry[lineId].getLineInfo();
                    if(lineInfo != null)
                    {
                        lineInfo.setVideoReady(false);

                        EventBusMessage videoEvent = new EventBusMessage(4027, Integer.valueOf(lineId));
                        EventBus.getDefault().post(videoEvent);
                    }
                    break;
                }
                // Reports the real speakerphone state to the listener and posts tag 4031.
                case SipConstants.SERVICE_EVENT_SPEAKER_CHANGED:
                {
                    if(mUpdateListener != null)
                    {
                        mUpdateListener.updateSpeaker(AGENT_ID, getSpeakerMode());
                    }
                    EventBusMessage event = new EventBusMessage(4031);
                    EventBus.getDefault().post(event);
                    break;
                }
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * The messenger passed to the service as replyTo, so service events land in mMessagehandler;
     * stopPhoneEngine clears that handler's queue.
     */
    final IncomingHandler mMessagehandler = new IncomingHandler();
    final Messenger mMessenger = new Messenger(mMessagehandler);

    /**
     * Marks the service bound and registers this agent's messenger directly rather than through
     * sendSipAction; a failed send is ignored. Registration still needs another startPhoneEngine
     * call, since isRegistered is unchanged.
     */
    @Override
    public void onServiceConnected(ComponentName className,IBinder service)
    {
        Log.d("PhoneAgent"
                , "onServiceConnected -------------------------------------------");
        synchronized(this)
        {
            mSipPhoneService = new Messenger(service);
            mSipPhoneBound = STAT_REGISTERED;

            Message msg = Message.obtain(null, SipConstants.MSG_REGISTER_CLIENT);
            msg.replyTo = mMessenger;
            try
            {
                mSipPhoneService.send(msg);
            }
            catch(RemoteException e)
            {
            }
            EventBus.getDefault().post(new EventBusMessage(4000));
        }
    }

    /**
     * Clears the messenger, marks the service unbound so the next startPhoneEngine binds again,
     * and idles every busy line.
     */
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        Log.e("PhoneAgent", "onServiceDisconnected mSipPhoneBound = " + STAT_NOT_BOUNDED);
        synchronized(this)
        {
            mSipPhoneService = null;
            mSipPhoneBound = STAT_NOT_BOUNDED;
            unregisterAfterwork("onServiceDisconnected");
        }
    }

    /**
     * Handles delayed auto-answer, with video off, and delayed reject; both read the line from the
     * "line" key, defaulting to 0.
     */
    private void initActionHandler(Looper looper)
    {
        msgActionHandler = new Handler(looper)
        {
            @Override
            public void handleMessage(final Message msg)
            {
                Log.i("PhoneAgent", "actionHandler msg.what:" + msg.what);
                switch(msg.what)
                {
                    case MSG_DELAY_ANSWER_CALL:
                    {
                        Bundle bundle = msg.getData();
                        int lineId = bundle.getInt("line", 0);
                        answerCall(lineId, false);
                        break;
                    }
                    case MSG_DELAY_REJECT_CALL:
                    {
                        Bundle bundle = msg.getData();
                        int lineId = bundle.getInt("line", 0);
                        Bundle rejectBundle = new Bundle();
                        rejectBundle.putInt("KEY_SIP_LINE", lineId);
                        sendSipAction(SipConstants.MSG_CALL_REJECT, rejectBundle);
                        break;
                    }
                }
            }
        };
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; onServiceConnected reports when the binding
     * is ready, and the bind result is only logged.
     */
    public void enableService()
    {
        Intent intent = new Intent(context, SipPhoneService.class);
        boolean result = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        Log.i("PhoneAgent", "bindService result:" + result);
    }

    /**
     * Reads the recording's length in milliseconds, converts the file to an MP3 named after the
     * current time, deletes the source, and hands off to handleRecordingChatEvent. Any Throwable
     * is logged, so a failed step saves no voice item.
     */
    private void onLocalRecordingReady(int lineId, PhoneLineInfo lineInfo, File filePath, long startTime, long endTime)
    {
        Log.i("PhoneAgent", "onLocalRecordingReady line:" + lineId
            + " lineInfo:" + lineInfo + " filePath:" + filePath.getAbsolutePath()
            + " recStartTime:" + startTime
            + " recStopTime:" + endTime);

        try
        {
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            String timeString;
            try
            {
                retr.setDataSource(context, Uri.parse(filePath.getAbsolutePath()));
                timeString = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            }
            finally
            {
                // The retriever is released in finally even when reading metadata throws.
                retr.release();
            }
            // A missing duration makes requireNonNull throw, and the outer catch logs it.
            long duration = Integer.parseInt(Objects.requireNonNull(timeString));

            File recordingRoot = MediaFileUtil.getRecordingRoot(context);
            long recStartTime = System.currentTimeMillis();
            File mp3file = new File(recordingRoot, "rec_" + recStartTime + ".mp3");
            // The converter is set up with fixed parameters, used once, and closed before the
            // source file is deleted.
            Mp3Converter.init(16000, 1, 0, 16000, 48, 5);
            Mp3Converter.convertMp3(
                filePath.getAbsolutePath(),
                mp3file.getAbsolutePath(),
                16000, 1);
            Mp3Converter.close();

            if(!filePath.delete())
            {
                Log.e("PhoneAgent","exist cannot delete " + filePath.getAbsolutePath());
            }

            handleRecordingChatEvent(lineId, lineInfo, mp3file, startTime, endTime, duration);
        }
        catch(Throwable ex)
        {
            Log.e("PhoneAgent", "ERROR:" + ex.getMessage(), ex);
        }
    }

    /**
     * Saves a recording as a voice message. It fills a VoiceItem from the line info, builds a JSON
     * record, posts a chat record message picked by call direction and line type, stores the item
     * with the returned packet id, and posts refresh events.
     */
    public void handleRecordingChatEvent(int lineId, PhoneLineInfo lineInfo, File file
            , long startTime, long endTime, long duration) throws Exception
    {
        long recStartTime = System.currentTimeMillis();
        VoiceItem voice = new VoiceItem();
        voice.setBeginTime(startTime);
        voice.setEndTime(endTime);
        voice.setGroup(2);
        voice.setPlayed(false);
        voice.setRead(true);
        voice.setUrl(file.getAbsolutePath());
        voice.setId(recStartTime);
        // The line type becomes a text tag, for example type 5 gives "LINE_TYPE_5".
        voice.setType("LINE_TYPE_"+lineInfo.getType());
        voice.setDBId(lineInfo.getJid());
        voice.setNumber(lineInfo.getNumber());
        voice.setSite(lineInfo.getSiteId() != null? String.valueOf(lineInfo.getSiteId()) : null);
        voice.setName(lineInfo.getName1());
        voice.setDuration(duration);

        JSONObject jsonVoice = new JSONObject();
        JSONObject jsonVoiceSub = new JSONObject();
        jsonVoiceSub.put("callerSite", voice.getSite());
        jsonVoiceSub.put("startTime", startTime);
        jsonVoiceSub.put("endTime", endTime);
        jsonVoiceSub.put("callerIdNumber", voice.getNumber());
        jsonVoiceSub.put("callerIdName", voice.getName());
        jsonVoiceSub.put("read", voice.isRead());
        jsonVoiceSub.put("listen", voice.isPlayed());
        jsonVoiceSub.put("callerType", voice.getType());
        jsonVoiceSub.put("callerDbId", voice.getDBId());
        // Duration is stored in whole seconds, for example 65432 ms becomes 65.
        jsonVoiceSub.put("duration", voice.getDuration() / 1000L);
        jsonVoiceSub.put("url", voice.getUrl());

        if(lineInfo.isTrunkOutbound())
        {
            jsonVoiceSub.put("ownerDialOutFlag", 1);
        }

        jsonVoice.put("record", jsonVoiceSub);
        jsonVoice.put("smask", 1);

        String packetId;
        // Incoming calls of type 8 or 10 get a number-based record, types 4 and 5 get no chat
        // message (packetId stays null), and other types get a contact record.
        if(lineInfo.isIncomingCall())
        {
            if(lineInfo.getType() == 8
                || lineInfo.getType() == 10)
            {
                packetId = ChatRoomManager.newInboundNumRecordMsg(
                    context
                    , duration
                    , voice.getNumber()
                    , voice.getSite()
                    , voice.getEndTime()
                    , voice.isRead()
                    , voice.isPlayed()
                    , 13
                    , jsonVoice
                    , false);
            }
            else if(lineInfo.getType() == 4
                || lineInfo.getType() == 5)
            {
                Log.d("PhoneAgent", "lineInfo type is chatroom or conference ... ");
                packetId = null;
            }
            else
            {
                packetId = ChatRoomManager.newInboundRecordMsg(
                    context
                    , duration
                    , voice.getNumber()
                    , lineInfo.getName1()
                    , lineInfo.getJid()
                    , lineInfo.getJid()
                    , voice.getEndTime()
                    , voice.isRead()
                    , voice.isPlayed()
                    , 13
                    , jsonVoice
                    , false);
            }
        }
        else
        {
            // Outgoing calls of type 8 or 10 get a number-based record; for trunk outbound calls,
            // the number is passed through the web agent's fuzzyNum when that preference is on.
            if(lineInfo.getType() == 8
                || lineInfo.getType() == 10)
            {
                String number = voice.getNumber();
                if(lineInfo.isTrunkOutbound())
                {
                    voice.setOutboundTrunk(true);
                    if(PreferencesUtil.isFuzzyOutboundNumber(context))
                    {
                        number = getWebAgent().fuzzyNum(number);
                    }
                }
                packetId = ChatRoomManager.newOutboundNumRecordMsg(
                    context
                    , duration
                    , number
                    , voice.isOutboundTrunk()
                    , voice.getSite()
                    , voice.getEndTime()
                    , voice.isPlayed()
                    , 13
                    , jsonVoice
                    , false);
            }
            else if(lineInfo.getType() == 4)
            {
                packetId = ChatRoomManager.newOutboundRecordMsg(
                    context
                    , duration
                    , voice.getNumber()
                    , lineInfo.getName1()
                    , lineInfo.getJid()
                    , lineInfo.getJid()
                    , voice.getEndTime()
                    , voice.isPlayed()
                    , 13
                    , jsonVoice
                    , false);
            }
            else if(lineInfo.getType() == 5)
            {
                packetId = ChatRoomManager.newOutboundRecordMsg(
                    context
                    , duration
                    , voice.getNumber()
                    , lineInfo.getName1()
                    , lineInfo.getJid()
                    , lineInfo.getJid()
                    , voice.getEndTime()
                    , voice.isPlayed()
                    , 13
                    , jsonVoice
                    , false);
            }
            else
            {
                packetId = ChatRoomManager.newOutboundRecordMsg(
                    context
                    , duration
                    , voice.getNumber()
                    , lineInfo.getName1()
                    , lineInfo.getJid()
                    , lineInfo.getJid()
                    , voice.getEndTime()
                    , voice.isPlayed()
                    , 13
                    , jsonVoice
                    , false);
            }
        }

        // The item is stored even when no chat message was made, with a null packet id.
        voice.setPacketId(packetId);
        UCDBVoiceMsg.addVoiceItem(context, voice);
        EventBus.getDefault().post(new EventBusMessage(8104));
        EventBus.getDefault().post(new ContactHistoryChangedEvent());
    }
}
