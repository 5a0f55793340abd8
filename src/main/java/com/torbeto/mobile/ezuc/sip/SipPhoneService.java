/*
 * Runs a SIP phone engine built on pjsua2 inside an Android service and drives it through messages
 * from a bound client. Clients bind to get a Messenger, and each message lands on a handler on the
 * main looper. The handler starts or stops the engine, forwards call, media and video commands to
 * the SipAccount together with a line number, or changes audio routing. Engine state lives in the
 * shared ep and account fields: startEngine fills them in a fixed order (create, init, TLS
 * transport, account, codecs, start), the deinit methods clear them, and a null ep means no
 * engine. Bluetooth SCO, speakerphone and wired-headset routing share the isStartBluetooth and
 * manuallyPlug flags, which a broadcast receiver also resets, and events go back through the
 * Messenger the client registered.
 */
package com.torbeto.mobile.ezuc.sip;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.app.TaskStackBuilder;

import com.torbeto.mobile.ezuc.MainActivity;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.util.PreferenceConsts;
import com.torbeto.mobile.ezuc.util.VideoConfig;
import com.torbeto.mobile.ezuc.util.VideoSize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.pjsip.PjCameraInfo2;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AccountMediaConfig;
import org.pjsip.pjsua2.AccountNatConfig;
import org.pjsip.pjsua2.AccountRegConfig;
import org.pjsip.pjsua2.AccountVideoConfig;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CodecFmtp;
import org.pjsip.pjsua2.CodecFmtpVector;
import org.pjsip.pjsua2.CodecInfo;
import org.pjsip.pjsua2.CodecInfoVector2;
import org.pjsip.pjsua2.CodecOpusConfig;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.IpChangeParam;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.pjsip.pjsua2.MediaConfig;
import org.pjsip.pjsua2.MediaFormatVideo;
import org.pjsip.pjsua2.TlsConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.VidCodecParam;
import org.pjsip.pjsua2.pj_qos_type;
import org.pjsip.pjsua2.pjmedia_aud_dev_route;
import org.pjsip.pjsua2.pjmedia_srtp_use;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_state;

/**
 * Implements SipServiceHelper so that SipEndPoint and SipAccount, which receive this service in
 * their constructors, can reach the audio devices, the hangup sound, thread registration,
 * Bluetooth control and the client channel.
 */
public class SipPhoneService extends Service implements SipServiceHelper {
    private static final String TAG = "SipPhoneService";

    /**
     * Exact Build.MODEL values that get MODE_IN_CALL instead of MODE_IN_COMMUNICATION in
     * setAudioModeCommunication.
     */
    private static final Set<String> PHONE_MODEL_AUDIO_SET_INCALL = new HashSet<>(Collections.singletonList("ASUS_T00J"));
    /**
     * Exact Build.MODEL values for which setAudioModeCommunication leaves the audio mode
     * untouched.
     */
    private static final Set<String> PHONE_MODEL_AUDIO_NO_SET = new HashSet<>(Collections.singletonList("GT-I9152"));
    static {
        // Loads the native libraries once, when the class is loaded, with openh264 before pjsua2.
        // A failure is only logged, so the class still initializes.
        try {
            System.loadLibrary("openh264");
            System.loadLibrary("pjsua2");
            Log.i(TAG, "sip Library loaded");
        } catch (Throwable e) {
            Log.e(TAG, "sip Library loaded fail", e);
        }
    }

    /**
     * Fmtp parameter name and the value that configVideoCodec writes into the H.264 decoder fmtp
     * list.
     */
    public static final String PROFILE_LEVEL_ID = "profile-level-id";
    public static final String PROFILE_LEVEL_VALUE = "42e01f";

    /**
     * Codec id of the only video codec that setCodecs leaves enabled, and the one whose parameters
     * configVideoCodec tunes.
     */
    final private String OPENH264_CODEC_ID = "H264/97";

    /**
     * The field reference keeps the writer handed to the native log config reachable from Java
     * while the engine runs; each startEngine replaces it with a new one.
     */
    private MyLogWriter logWriter;

    /**
     * Engine and account shared by every handler case. A null ep means no engine is running, and
     * the deinit methods null both. Handler cases check account for null and drop the command when
     * no engine was started.
     */
    private SipEndPoint ep = null;
    private SipAccount account = null;

    /**
     * Credentials and server copied from the MSG_START_SIP bundle by startEngine and read by
     * loadAccountConfig to build the TLS identity and registrar URIs.
     */
    private String username = null;
    private String passwd = null;
    private String realm = null;
    private int port = 0;

    /**
     * Level 6 is used for both the custom writer and the console output.
     */
    final private int LOG_LEVEL = 6;

    /**
     * Null until onCreate, and stays null on hardware without a Bluetooth adapter;
     * isBluetoothAvailable checks this before any other Bluetooth query.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True only between a successful startBluetooth and the next stopBluetooth. It keeps SCO from
     * being started twice and lets stopBluetooth skip the audio calls when SCO was never started.
     */
    private boolean isStartBluetooth = false;
    /**
     * Set by a wired headset plug and cleared by an unplug. While it is set, unhold, speakerOff
     * and startBlueToothForRing do not switch audio to Bluetooth.
     */
    private boolean manuallyPlug = false;
    /**
     * Receiver for SCO and Bluetooth state changes, registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Reply channel of the client that last sent MSG_REGISTER_CLIENT. A later registration
     * replaces it, and while it is null sendMessageToMain drops events.
     */
    private Messenger clientMessenger = null;
    /**
     * Bound to the main looper, so every incoming command, and every engine call it makes, runs
     * one at a time on the main thread.
     */
    final private SipPhoneHandler mHandler = new SipPhoneHandler(Looper.getMainLooper());
    /**
     * Its binder is what onBind returns to clients.
     */
    final private Messenger mMessenger = new Messenger(mHandler);

    /**
     * Absolute path of the hangup tone copied in onCreate. It is null if the copy failed, and
     * getHangupSound returns it as is.
     */
    private String filePath;

    // Copies a raw resource into the cache directory and returns its path
    private String copyRawToCache(Context context, int resId, String fileName) {
        // Writes to a fixed name in the cache directory, so each call overwrites the previous
        // copy.
        File file = new File(context.getCacheDir(), fileName);
        // Try-with-resources closes both streams on success and on failure.
        try (InputStream in = context.getResources().openRawResource(resId);
             FileOutputStream out = new FileOutputStream(file)) {
            // Copies in 1024-byte chunks until read returns -1; for example, a 2500-byte resource
            // takes writes of 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "ERROR:" + e.getMessage(), e);
            // Null tells the caller the copy failed; onCreate stores it unchanged.
            return null;
        }
    }

    /**
     * Prepares only device-side state here. The SIP engine is not started until a MSG_START_SIP
     * message arrives.
     */
    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate() ..........................");
        // Hands the system camera manager to the pjsip camera layer before any MSG_START_SIP can
        // create the engine.
        PjCameraInfo2.SetCameraManager((CameraManager) getSystemService(Context.CAMERA_SERVICE));
        // Any uncaught exception on any thread is logged, and then the whole process is killed, so
        // no thread keeps running after a crash.
        Thread.setDefaultUncaughtExceptionHandler((t, ex) -> {
            Log.e(TAG, "phone service ==>>" + ex.getLocalizedMessage(), ex);
            Process.killProcess(Process.myPid());
            System.exit(1);
        });


        // The receiver is registered once here, and onDestroy unregisters it.
        initBroadcastReceiver();
        // getDefaultAdapter returns null on hardware without Bluetooth, which leaves the field
        // null.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // The copy happens once per service creation; getHangupSound hands the path to callers
        // through SipServiceHelper.
        filePath = copyRawToCache(getApplicationContext(), R.raw.hangupbell8k60, "hangupbell8k60.wav");
    }

    @Override
    public AudioMedia getCaptureDevMedia() {
        // Returns null when no engine exists or the device manager throws, so callers must handle
        // null.
        if (ep != null) {
            try {
                return ep.audDevManager().getCaptureDevMedia();
            } catch (Throwable e) {
                Log.e(TAG, "==>" + e.getLocalizedMessage(), e);
            }
        }
        return null;
    }

    @Override
    public AudioMedia getPlaybackDevMedia() {
        // Same null rules as getCaptureDevMedia.
        if (ep != null) {
            try {
                return ep.audDevManager().getPlaybackDevMedia();
            } catch (Throwable e) {
                Log.e(TAG, "==>" + e.getLocalizedMessage(), e);
            }
        }
        return null;
    }

    @Override
    public String getHangupSound() {
        // May be null if the copy in onCreate failed.
        return filePath;
    }

    /**
     * SCO call audio counts as usable only if the headset profile is connected or connecting, the
     * platform supports SCO off-call, and the adapter is on. Callers must make sure
     * mBluetoothAdapter is non-null; isBluetoothAvailable does so.
     */
    private boolean isBluetoothCallEnabled() {
        final Context context = getApplicationContext();
        // From Build.VERSION_CODES.S on, querying profile state needs BLUETOOTH_CONNECT. Without
        // that permission the method reports no Bluetooth instead of throwing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int state = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        return (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_CONNECTING) &&
                audioManager.isBluetoothScoAvailableOffCall() &&
                mBluetoothAdapter.isEnabled();
    }

    /**
     * Checks only that an A2DP device is connected or connecting. The permission rule and the
     * non-null adapter precondition are the same as in isBluetoothCallEnabled.
     */
    private boolean isBluetoothMediaAudioEnabled() {
        final Context context = getApplicationContext();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        int state = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
        if(state == BluetoothProfile.STATE_CONNECTED ||
                state == BluetoothProfile.STATE_CONNECTING) {
            return true;
        }
        return false;
    }

    /**
     * Either profile is enough. For example, an A2DP-only speaker makes this true even when SCO is
     * unavailable, although startBluetooth still requires isBluetoothScoAvailableOffCall.
     */
    private boolean isBluetoothDeviceConnected() {
        return isBluetoothCallEnabled() || isBluetoothMediaAudioEnabled();
    }

    /**
     * The null check comes first, so the profile queries never run on a device without an adapter.
     */
    private boolean isBluetoothAvailable() {
        return mBluetoothAdapter != null &&
                mBluetoothAdapter.isEnabled() &&
                isBluetoothDeviceConnected();
    }

    // Handle Messages
    class SipPhoneHandler extends Handler {

        /**
         * Built with the main looper by the field initializer, so messages arriving on binder
         * threads are queued and handled on the main thread in arrival order.
         */
        public SipPhoneHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            // Any Throwable from a command is logged and swallowed. One bad message therefore
            // neither reaches the process-killing default handler nor stops later messages.
            try {
                handleMessageLocal(msg);
            } catch (Throwable e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }

        private void handleMessageLocal(Message msg) {
            Log.i(TAG, "handleMessage:" + msg.what);
            Bundle bundle = msg.getData();
            int sipLine = bundle.getInt("KEY_SIP_LINE", 0);
            switch (msg.what) {
                // Any existing engine is torn down first, so a repeated start reinitializes with
                // the new bundle's credentials instead of hitting startEngine's early return.
                case SipConstants.MSG_START_SIP:
                    Log.i(TAG, "receive MSG_START_SIP start engine -- " + Thread.currentThread().getName());

                    deinitForce1();
                    startEngine(bundle);

                    Log.i(TAG, "receive MSG_START_SIP start engine complete -- " + Thread.currentThread().getName());
                    break;
                // Graceful stop: deinit calls libDestroy without an argument, unlike the forced
                // variants.
                case SipConstants.MSG_STOP_SIP:
                    Log.i(TAG, "receive MSG_STOP_SIP stop engine -- " + Thread.currentThread().getName());
                    deinit();
                    Log.i(TAG, "receive MSG_STOP_SIP stop engine complete-- " + Thread.currentThread().getName());
                    break;
                // Does the same teardown as a restart or onDestroy; the three forced variants all
                // call deinitForce and differ only in the logged type.
                case SipConstants.MSG_FORCE_STOP_SIP:
                    Log.i(TAG, "receive MSG_STOP_SIP stop engine -- " + Thread.currentThread().getName());
                    deinitForce2();
                    Log.i(TAG, "receive MSG_STOP_SIP stop engine complete-- " + Thread.currentThread().getName());
                    break;
                case SipConstants.MSG_MANUAL_REGIST:
                    Log.i(TAG, "receive MSG_MANUAL_REGIST");

                    // Re-sends registration on the existing account. A failure is logged, and the
                    // handler keeps running.
                    try {
                        if (account != null) {
                            account.setRegistration(true);
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "setRegistration fail", e);
                    }

                    Log.i(TAG, "end MSG_MANUAL_REGIST");
                    break;
                case SipConstants.MSG_CHANGE_IP:
                    Log.i(TAG, "receive MSG_CHANGE_IP ...");

                    handleIpChange(bundle);

                    Log.i(TAG, "end receive MSG_CHANGE_IP ");
                    break;
                case SipConstants.MSG_MAKE_CALL:
                    Log.i(TAG, "receive MSG_MAKE_CALL");
                    // Without an account, the call request is dropped and only the log lines
                    // remain.
                    if (account != null)
                    {
                        String num = bundle.getString("phoneNum");
                        // empId and contactId default to -1 when the caller does not supply them.
                        long empId = bundle.getLong("empId", -1L);
                        long cid = bundle.getLong("contactId", -1L);
                        String postDialCode = null;
                        // Everything from the first comma on is split off as post-dial digits,
                        // comma included. For example, "1001,,23" dials "1001" with postDialCode
                        // ",,23", and a number without a comma keeps postDialCode null.
                        if (num != null) {
                            int index = num.indexOf(",");
                            if (index != -1) {
                                postDialCode = num.substring(index);
                                num = num.substring(0, index);
                            }
                        }

                        // A missing video flag reads as false, so calls are audio-only unless the
                        // client asks for video.
                        boolean videoEnabled = bundle.getBoolean("KEY_SIP_VIDEO_ENABLED");
                        account.makeCall(sipLine, num, postDialCode, videoEnabled, empId, cid);
                    }

                    Log.i(TAG, "end MSG_MAKE_CALL");
                    break;
                case SipConstants.MSG_CALL_ANSWER:
                    Log.i(TAG, "receive MSG_CALL_ANSWER call:" + sipLine + ", account:" + account);

                    if (account != null)
                    {
                        boolean videoEnabled = bundle.getBoolean("KEY_SIP_VIDEO_ENABLED");
                        account.answerCall(sipLine, videoEnabled);
                    }

                    Log.i(TAG, "end receive MSG_CALL_ANSWER ");
                    break;
                case SipConstants.MSG_CALL_BRIDGED:
                    Log.w(TAG, "receive MSG_CALL_BRIDGED call:" + sipLine + ", account:" + account);

                    if (account != null)
                    {
                        account.bridgeCall(sipLine);
                    }

                    Log.w(TAG, "end receive MSG_CALL_BRIDGED ");
                    break;

                case SipConstants.MSG_CALL_TRANSFER:
                    Log.i(TAG, "receive MSG_CALL_TRANSFER call:" + sipLine + ", account:" + account);

                    if (account != null)
                    {
                    	// The transfer target number is passed on unchanged.
                    	String num = bundle.getString("phoneNum");
                        account.transferCall(sipLine, num);
                    }

                    Log.i(TAG, "end receive MSG_CALL_TRANSFER");
                    break;
                case SipConstants.MSG_CALL_TRANSFER_REPLACE:
                    Log.w(TAG, "receive MSG_CALL_TRANSFER_REPLACE");

                    if (account != null)
                    {
                    	// Second line whose call transferReplaceCall uses; defaults to 0 when
                    	// absent.
                    	int destSipLine = bundle.getInt("KEY_SIP_DEST_LINE");
                        account.transferReplaceCall(sipLine, destSipLine);
                    }

                    Log.w(TAG, "end receive MSG_CALL_TRANSFER_REPLACE");
                    break;
                // The three hangup variants map one to one onto hangupCall1, hangupCall2 and
                // hangupCall3 on the account; the handler adds no logic of its own.
                case SipConstants.MSG_CALL_HANGUP_1:
                    Log.i(TAG, "receive MSG_CALL_HANGUP call:" + sipLine + ", account:" + account);
                    if (account != null)
                    {
                        account.hangupCall1(sipLine);
                    }

                    Log.i(TAG, "end receive MSG_CALL_HANGUP ");
                    break;
                case SipConstants.MSG_CALL_HANGUP_2:
                    Log.i(TAG, "receive MSG_CALL_HANGUP call:" + sipLine + ", account:" + account);
                    if (account != null)
                    {
                        account.hangupCall2(sipLine);
                    }

                    Log.i(TAG, "end receive MSG_CALL_HANGUP ");
                    break;
                case SipConstants.MSG_CALL_HANGUP_3:
                    Log.i(TAG, "receive MSG_CALL_HANGUP call:" + sipLine + ", account:" + account);
                    if (account != null)
                    {
                        account.hangupCall3(sipLine);
                    }

                    Log.i(TAG, "end receive MSG_CALL_HANGUP ");
                    break;
                case SipConstants.MSG_CALL_REJECT:
                    Log.i(TAG, "receive MSG_CALL_REJECT call:" + sipLine + ", account:" + account);
                    if (account != null)
                    {
                        account.rejectCall(sipLine);
                    }

                    Log.i(TAG, "end receive MSG_CALL_REJECT ");
                    break;
                case SipConstants.MSG_CALL_HOLD:
                    Log.i(TAG, "receive MSG_CALL_HOLD call:" + sipLine + ", account:" + account);
                    if (account != null)
                    {
                        account.holdCall(sipLine);
                    }

                    Log.i(TAG, "end receive MSG_CALL_HOLD");
                    break;
                case SipConstants.MSG_CALL_UNHOLD:
                    Log.i(TAG, "receive MSG_CALL_UNHOLD call:" + sipLine + ", account:" + account);
                    if (account != null)
                    {
                    	boolean videoEnabled = bundle.getBoolean("KEY_SIP_VIDEO_ENABLED");
                        account.unHoldCall(sipLine, videoEnabled);
                    }

                    Log.i(TAG, "end receive MSG_CALL_UNHOLD");
                    break;
                case SipConstants.MSG_CALL_MUTE:
                    Log.i(TAG, "receive MSG_CALL_MUTE call:" + sipLine + ", account:" + account);
                    if (account != null)
                    {
                        account.muteCall(sipLine);
                    }

                    Log.i(TAG, "end receive MSG_CALL_MUTE");
                    break;
                case SipConstants.MSG_CALL_UNMUTE:
                    Log.i(TAG, "receive MSG_CALL_UNMUTE call:" + sipLine + ", account:" + account);
                    if (account != null)
                    {
                        account.unMuteCall(sipLine);
                    }

                    Log.i(TAG, "end receive MSG_CALL_UNMUTE");
                    break;
                case SipConstants.MSG_REINVITE:
                    Log.i(TAG, "receive MSG_REINVITE ...");
                    if (account != null)
                    {
                        account.reinvite(sipLine);
                    }

                    Log.i(TAG, "end receive MSG_REINVITE ");
                    break;
                case SipConstants.MSG_SEND_DTMF:
                    Log.i(TAG, "receive MSG_SEND_DTMF call:" + sipLine + ", account:" + account);
                    if (account != null)
                    {
	                	// The DTMF digit string from the bundle is forwarded unchanged.
	                	String dtmf = bundle.getString("KEY_SIP_DTMF");
                        account.sendDTMF(sipLine, dtmf);
                    }

                    Log.i(TAG, "end MSG_SEND_DTMF");
                    break;
                case SipConstants.MSG_REGISTER_CLIENT:
                    // Stores replyTo, which is null if the client sent none; unregistering clears
                    // it so that events stop.
                    clientMessenger = msg.replyTo;
                    break;
                case SipConstants.MSG_UNREGISTER_CLIENT:
                    clientMessenger = null;
                    break;
                case SipConstants.MSG_PLAY_RING_TONE:
                    Log.i(TAG, "receive MSG_PLAY_RING_TONE call:" + sipLine + ", account:" + account);
                    if (account != null) {
                        account.playRingTone(sipLine);
                    }

                    Log.i(TAG, "end receive MSG_PLAY_RING_TONE");
                    break;
                case SipConstants.MSG_STOP_RINGTONE:
                    Log.i(TAG, "receive MSG_STOP_RINGTONE call:" + sipLine + ", account:" + account);
                    if (account != null) {
                        account.stopRingTone(sipLine);
                    }

                    Log.i(TAG, "end receive MSG_STOP_RINGTONE");
                    break;
                case SipConstants.MSG_ADJUST_VOLUMN_GAIN:
                    Log.i(TAG, "receive MSG_ADJUST_VOLUMN_GAIN call:" + sipLine + ", account:" + account);
                    if (account != null)
                    {
                        // The whole bundle is forwarded, so the account reads its own gain keys.
                        account.adjustVolumnGain(sipLine, bundle);
                    }

                    Log.i(TAG, "end MSG_ADJUST_VOLUMN_GAIN");
                    break;
                case SipConstants.MSG_UNHOLD:
                    Log.i(TAG, "receive MSG_ADJUST_BLUETOOTH");
                    // Routes audio after an unhold: stops Bluetooth if the speaker is on, and
                    // otherwise tries Bluetooth unless a wired headset is marked as plugged.
                    unhold();
                    Log.i(TAG, "end MSG_ADJUST_BLUETOOTH");
                    break;
                case SipConstants.MSG_SPEAKER_ON:
                    Log.i(TAG, "receive MSG_SPEAKER_ON");
                    speakerOn();
                    Log.i(TAG, "end MSG_SPEAKER_ON");
                    break;
                case SipConstants.MSG_SPEAKER_OFF:
                    Log.i(TAG, "receive MSG_SPEAKER_OFF");
                    speakerOff();
                    Log.i(TAG, "end MSG_SPEAKER_OFF");
                    break;
                case SipConstants.MSG_BLUETOOTH_CHANGED:
                    Log.w(TAG, "receive MSG_BLUETOOTH_CONNECTED");
                    // Toggles Bluetooth SCO: stops it if it is running, and otherwise tries to
                    // start it.
                    fixBluetoothChanged();
                    Log.w(TAG, "end MSG_BLUETOOTH_CONNECTED");
                    break;
                case SipConstants.MSG_HEADSET_UNPLUG:
                    Log.i(TAG, "receive MSG_HEADSET_UNPLUG");
                    // Headset events pass the line so that routing is left alone while the account
                    // reports a current call on it; the manuallyPlug flag changes regardless.
                    fixHeadsetUnplug(sipLine);
                    Log.i(TAG, "end MSG_HEADSET_UNPLUG");
                    break;
                case SipConstants.MSG_HEADSET_PLUG:
                    Log.i(TAG, "receive MSG_HEADSET_PLUG");
                    fixHeadsetPlug(sipLine);
                    Log.i(TAG, "end MSG_HEADSET_PLUG");
                    break;
                case SipConstants.MSG_RECORDING_START:
                    Log.i(TAG, "receive MSG_RECORDING_START call:" + sipLine + ", account:" + account);
                    if (account != null)
                    {
	                    // If the extra has another type, the cast throws, and handleMessage logs
	                    // and swallows the exception.
	                    PhoneLineInfo lineInfo = (PhoneLineInfo)bundle.getSerializable("KEY_SIP_LINE_INFO");
                        account.startRecording(sipLine, lineInfo);
                    }

                    Log.i(TAG, "end MSG_RECORDING_START");
                    break;
                case SipConstants.MSG_RECORDING_STOP:
                    Log.i(TAG, "receive MSG_RECORDING_STOP call:" + sipLine + ", account:" + account);
                    if (account != null)
                    {
                        account.stopRecording(sipLine);
                    }

                    Log.i(TAG, "end MSG_RECORDING_STOP");
                    break;
                case SipConstants.MSG_START_VIDEO_PREVIEW:
                    Log.i(TAG, "receive MSG_CALL_ANSWER call:" + sipLine + ", account:" + account);
                    if (account != null)
                    {
                        // The whole bundle is forwarded, so the account reads its own keys.
                        account.startVideoPreview(sipLine, bundle);
                    }

                    Log.i(TAG, "end receive MSG_CALL_ANSWER ");
                    break;
                case SipConstants.MSG_STOP_VIDEO_PREVIEW:
                    Log.i(TAG, "receive MSG_CALL_ANSWER call:" + sipLine + ", account:" + account);
                    if (account != null)
                    {
                        account.stopVideoPreview(sipLine);
                    }

                    Log.i(TAG, "end receive MSG_CALL_ANSWER ");
                    break;
                case SipConstants.MSG_SWITCH_VIDEO_CAPTURE_VIDEO:
                    Log.i(TAG, "receive MSG_SWITCH_VIDEO_CAPTURE_VIDEO call:" + sipLine + ", account:" + account);
                    if (account != null)
                    {
                        account.switchVideoCaptureDevice(sipLine);
                    }

                    Log.i(TAG, "end receive MSG_SWITCH_VIDEO_CAPTURE_VIDEO ");
                    break;
                case SipConstants.MSG_CONNECT_REMOTE_VIDEO:
                    Log.i(TAG, "receive MSG_CONNECT_REMOTE_VIDEO call:" + sipLine + ", account:" + account);
                    if (account != null)
                    {
                        account.openRemoteVideo(sipLine, bundle);
                    }

                    Log.i(TAG, "end receive MSG_CONNECT_REMOTE_VIDEO ");
                    break;
                case SipConstants.MSG_CLOSE_REMOTE_VIDEO:
                    Log.i(TAG, "receive MSG_CLOSE_REMOTE_VIDEO call:" + sipLine + ", account:" + account);
                    if (account != null)
                    {
                        account.closeRemoteVideo(sipLine);
                    }

                    Log.i(TAG, "end receive MSG_CLOSE_REMOTE_VIDEO ");
                    break;
                case SipConstants.MSG_ENABLE_VIDEO_CALL:
                    Log.i(TAG, "receive MSG_ENABLE_VIDEO_CALL call:" + sipLine + ", account:" + account);
                    if (account != null)
                    {
                        account.enableVideoCall(sipLine);
                    }

                    Log.i(TAG, "end receive MSG_ENABLE_VIDEO_CALL ");
                    break;
                case SipConstants.MSG_DISBLE_VIDEO_CALL:
                    Log.i(TAG, "receive MSG_DISBLE_VIDEO_CALL call:" + sipLine + ", account:" + account);
                    if (account != null)
                    {
                        account.disableVideoCall(sipLine);
                    }

                    Log.i(TAG, "end receive MSG_DISBLE_VIDEO_CALL ");
                    break;
                case SipConstants.MSG_VIDEO_ORIENT:
                    // Orientation is read and applied even without a call; updateOrient itself
                    // checks for an engine and an account.
                    int orient = bundle.getInt("KEY_SIP_ORIENT");
                    updateOrient(orient);
                    break;
                case SipConstants.MSG_SEND_KEY_FRAME:
                    Log.i(TAG, "receive MSG_SEND_KEY_FRAME call:" + sipLine + ", account:" + account);
                    if (account != null)
                    {
                        account.sendKeyFrame(sipLine);
                    }

                    Log.i(TAG, "end receive MSG_SEND_KEY_FRAME ");
                    break;
                case SipConstants.MSG_FORGROUND_SERVICE:
                    // The service enters the foreground only when the client asks; neither
                    // onCreate nor onStartCommand does it.
                    startForeground();
                    break;
                case SipConstants.MSG_RESET_SERVICE:
                    Log.i(TAG, "receive MSG_RESET_SERVICE -- ");
                    // Passing true removes the ongoing notification along with the foreground
                    // state.
                    stopForeground(true);
                    break;
                case SipConstants.MSG_REFRESH_DEVS:
                    Log.i(TAG, "receive MSG_REFRESH_DEVS call:" + sipLine + ", account:" + account);
                    // Rescans video devices; does nothing unless both the engine and the account
                    // exist.
                    refreshDevs();
                    Log.i(TAG, "end receive MSG_REFRESH_DEVS ");
                    break;
                case SipConstants.MSG_PRE_AUTOANSWER:
                    Log.i(TAG, "receive MSG_PRE_AUTOANSWER call:" + sipLine + ", account:" + account);
                    if (account != null) {
                        account.preAutoAnswer(sipLine);
                    }

                    Log.i(TAG, "end receive MSG_PRE_AUTOANSWER");
                    break;
                default:
                    // Unknown codes go to the base Handler, whose default handleMessage does
                    // nothing.
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand ............................... START_NOT_STICKY");

        // Not sticky: if the system kills the process, it does not recreate the service on its
        // own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind()..........................");
        // Clients talk to the service only through this Messenger; each request becomes a message
        // for SipPhoneHandler.
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "phone service onUnbind now .....");
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        Log.i(TAG, "phone service onTaskRemoved now .....");
    }

    @Override
    public void onDestroy() {
        // Forced teardown runs after the base call. The receiver is unregistered only if onCreate
        // got far enough to create it.
        super.onDestroy();
        Log.i(TAG, "phone service onDestroy now .....");
        deinitForce3();

        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    private int getPendingIntentFlag() {
        // From Build.VERSION_CODES.S on, a PendingIntent must state its mutability. UPDATE_CURRENT
        // refreshes the extras of a matching intent.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    private void startForeground() {
        Log.i(TAG, "receive MSG_FORGROUND_SERVICE -- ");
        Context appContext = getApplicationContext();

        // Uses a fixed channel id, so the notification goes to that channel.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(appContext, "com.torbeto.mobileapp.ezuc.noticeChannel.service");

        builder.setOngoing(true); //make the notification ongoing
        builder.setAutoCancel(false); // keep the notification when it is clicked

        builder.setContentTitle(appContext.getString(R.string.notification_phone_service_title, appContext.getString(R.string.app_name)));
        builder.setContentText(appContext.getString(R.string.notification_phone_service_body));
        builder.setSmallIcon(R.drawable.notification_icon);

        // Minimum priority keeps the ongoing notification unobtrusive while still meeting the
        // foreground requirement.
        builder.setPriority(NotificationCompat.PRIORITY_MIN);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(appContext);
        Intent notificationIntent = new Intent(appContext, MainActivity.class);
        // MainActivity receives the tab extra "0" when the user taps the notification.
        notificationIntent.putExtra("tab", "0");
        stackBuilder.addNextIntent(notificationIntent);

        // The cast keeps the low 32 bits of uptime; for example, 5000000 ms stays 5000000. Because
        // each call uses a different code, UPDATE_CURRENT does not match an earlier PendingIntent.
        int requestCode = (int)SystemClock.uptimeMillis(); // changing request code for each notification
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                requestCode, getPendingIntentFlag());
        builder.setContentIntent(resultPendingIntent);

        // Below R the type mask stays 0. From R on, microphone and camera types are declared so
        // that capture is allowed while the service runs in the foreground.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int types = 0;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            }
            // The fixed id 2001 means a repeated MSG_FORGROUND_SERVICE updates the same
            // notification instead of adding a new one.
            ServiceCompat.startForeground(this, 2001, builder.build(), types);
        }
        else {
            startForeground(2001, builder.build());
        }
    }

    private void refreshDevs() {
        if (ep != null && account != null) {
            // Exceptions from the native rescan are logged and never passed up to the handler.
            try {
                ep.vidDevManager().refreshDevs();
            } catch(Exception e) {
                Log.e(TAG, "ERROR:" + e.getMessage(), e);
            }
        }
    }

    /**
     * Converts a Surface rotation constant into the engine's capture orientation for the account's
     * default capture device.
     */
    private void updateOrient(int degrees) {
        // maps the display rotation to a pjmedia orientation value
        int orient = 0;
        // For example, ROTATION_90 gives 1 and ROTATION_0 gives 4; any value outside the four
        // constants keeps 0.
        switch (degrees) {
            case Surface.ROTATION_0:
                orient = 4;
                break;
            case Surface.ROTATION_90:
                orient = 1;
                break;
            case Surface.ROTATION_180:
                orient = 2;
                break;
            case Surface.ROTATION_270:
                orient = 3;
                break;
        }

        // An account is needed because the capture device index comes from its video config, which
        // loadAccountConfig sets to 1.
        if (ep != null && account != null) {
            try {
                AccountVideoConfig vidConfig = account.getAccCfg().getVideoConfig();
                ep.vidDevManager().setCaptureOrient(vidConfig.getDefaultCaptureDevice(),
                                                    orient, true);
            } catch(Exception e) {
                Log.e(TAG, "ERROR:" + e.getMessage(), e);
            }
        }
    }

    @Override
    public void sendMessageToMain(int what, Bundle bundle) {
        // The message is built before the client is checked, so with no registered client it is
        // simply discarded. A RemoteException, as when the client process has died, is logged and
        // the message is lost.
        Message msg = Message.obtain(null, what, 0, 0);
        msg.setData(bundle);
        if (clientMessenger != null) {
            try {
                clientMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "ERROR:" + e.getLocalizedMessage(), e);
            }
        }
    }

    @Override
    public void registerCurrentThread() {
        try {
            if (ep != null) {
                Log.i(TAG, "Thread:" + Thread.currentThread().getName());
                if (!ep.libIsThreadRegistered()) {
                    ep.libRegisterThread(Thread.currentThread().getName());
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "ep.libDestroy fail fail", e);
        }
    }

    @Override
    public Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * Builds and starts the engine from the MSG_START_SIP bundle, returning at once if an engine
     * already exists. Any step that fails after ep is assigned returns early and leaves ep set;
     * the next MSG_START_SIP clears it through deinitForce1.
     */
    void startEngine(Bundle bundle) {
        Log.i(TAG, "startEngine:" + Thread.currentThread().getName());

        if (ep != null) {
            Log.w(TAG, "startEngine return");
            return;
        }

        this.username = bundle.getString("username");
        this.passwd = bundle.getString("passwd");
        this.realm = bundle.getString("realm");
        this.port = bundle.getInt("port");
        // Missing keys fall back to SRTP off, auto hangup off and a 30-second timeout.
        boolean remoteSrtpUsed = bundle.getBoolean("remoteMobileSrtpUsed", false);
        boolean autoHangupEnabled = bundle.getBoolean("autoHangupEnabled", false);
        int autoHangupTimeout = bundle.getInt("autoHangupTimeoutSec", 30);

        try {
            // ep is assigned before libCreate because registerCurrentThread reads it; it stays
            // non-null even if creation throws.
            ep = new SipEndPoint(this);
            ep.libCreate();
            registerCurrentThread();
        } catch (Exception e) {
            Log.e(TAG, "ep.libCreate fail", e);
            return;
        }

        // Load accout configuration
        AccountConfig accountConfig = loadAccountConfig(remoteSrtpUsed);

        // Override default transport configuration
        TransportConfig transportCfg = new TransportConfig();
        // Voice QoS tagging on the single TLS transport, which binds to local port 50601 instead
        // of an ephemeral port.
        transportCfg.setQosType(pj_qos_type.PJ_QOS_TYPE_VOICE);
        transportCfg.setPort(50601);

        // Override default endpoint configuration
        EpConfig endpointCfg = new EpConfig();

        // custom log writer
        LogConfig logCfg = endpointCfg.getLogConfig();
        // Each start creates a fresh writer. Message logging is on, so SIP traffic reaches
        // MyLogWriter and, through it, account.checkSipMsg.
        logWriter = new MyLogWriter();
        logCfg.setMsgLogging(1);
        logCfg.setWriter(logWriter);
        logCfg.setLevel(LOG_LEVEL);
        logCfg.setConsoleLevel(LOG_LEVEL);

        // clear decoration flags 0x80 and 0x100
        long decor = logCfg.getDecor();
        // For example, a decor of 0x1FF becomes 0x07F; all other bits keep their value.
        decor &= ~0x180L;
        logCfg.setDecor(decor);

        // The user agent ends with the full version string that the engine created above reports.
        endpointCfg.getUaConfig().setUserAgent("EZUC Android " + ep.libVersion().getFull());

        // Customize the TLS transport config within the transport config
        TlsConfig tlsConfig = new TlsConfig();
        // These TLS settings take effect only through the TLS transport created below.
        tlsConfig.setMethod(33);
        transportCfg.setTlsConfig(tlsConfig);

        MediaConfig medConfig = endpointCfg.getMedConfig();

        medConfig.setNoVad(true);

        // echo canceller options
        medConfig.setEcOptions(12419L);
        // Echo tail of 30 ms, written as 10 * 3.
        medConfig.setEcTailLen(10 * 3);

        endpointCfg.setMedConfig(medConfig);

        try {
            // libInit must come before transport and account creation; if it fails, startup stops
            // here.
            ep.libInit(endpointCfg);
        } catch (Exception e) {
            Log.e(TAG, "ep.libInit fail", e);
            return;
        }

        try {
            // A transport failure is only logged, and startup continues to account creation.
            ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, transportCfg);
        } catch (Exception e) {
            Log.e(TAG, "ep.transportCreate fail", e);
        }

        // For example, realm r and port 5061 give "@r:5061;transport=tls". The full sip: identity
        // URI is built separately in loadAccountConfig.
        String accountName = "@" + this.realm + ":" + this.port + ";transport=tls";
        account = new SipAccount(this, accountName, accountConfig, autoHangupEnabled, autoHangupTimeout);

        //Create account with account configuration
        try {
            // If creation fails, account stays assigned but is not created, and the deinit methods
            // will still try to delete it.
            account.create(accountConfig);
        } catch (Exception e) {
            Log.e(TAG, "MyAccount0 create fail", e);
            return;
        }

        // Capture orientation starts from the current display rotation; later rotations arrive
        // through MSG_VIDEO_ORIENT.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        updateOrient(rotation);

        // Codec setup comes after account creation and before libStart.
        setCodecs();

        try {
            // Audio starts on the earpiece; a failure to set the route does not stop startup.
            ep.audDevManager().setOutputRoute(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_EARPIECE, true);
        } catch (Exception ex) {
            Log.e(TAG, "setOutputRoute fail", ex);
        }

        // Finally, start sip module
        try {
            // The engine reaches the running state that handleIpChange requires only after
            // libStart.
            ep.libStart();
        } catch (Exception e) {
            Log.e(TAG, "ep.libStart fail", e);
            return;
        }

        Log.i(TAG, "startEngine:" + Thread.currentThread().getName() + " end .....................................");
    }

    /**
     * Builds the TLS account config from the stored username, passwd, realm and port, so
     * startEngine must set those fields before calling it.
     */
    private AccountConfig loadAccountConfig(boolean isSrtpUsed)
    {
        // Account configuration
        AccountConfig accountConfig = new AccountConfig();

        // For example, user u, realm r and port 5061 give "sip:u@r:5061;transport=tls".
        accountConfig.setIdUri("sip:" + username + "@" + realm + ":" + port + ";transport=tls");

        AuthCredInfoVector creds = accountConfig.getSipConfig().getAuthCreds();
        // Realm "*" lets this credential answer a challenge from any realm.
        creds.add(new AuthCredInfo("Digest", "*", username, 0, passwd));

        // Set SRTP for s-streams
        AccountMediaConfig mediaConfig = accountConfig.getMediaConfig();
        // SRTP is either mandatory, when the bundle asked for it, or disabled; it is never
        // optional.
        if (isSrtpUsed)
        {
            mediaConfig.setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY);
        }
        else
        {
            mediaConfig.setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED);
        }
        accountConfig.setMediaConfig(mediaConfig);

        // Registration settings
        AccountRegConfig regCfg = accountConfig.getRegConfig();
        // The guard covers a null reg config by starting from a fresh one.
        if (regCfg == null) {
            regCfg = new AccountRegConfig();
        }
        // Registration expiry
        regCfg.setTimeoutSec(300);
        // First retry
        regCfg.setFirstRetryIntervalSec(0);
        // Retry Interval
        regCfg.setRetryIntervalSec(0);
        // Refresh registration 5 seconds before it expires
        regCfg.setDelayBeforeRefreshSec(5);
        // Unregist wait 4 sec
        regCfg.setUnregWaitMsec(4000);
        String realmName = this.realm;
        // The registrar uses the same host, port and TLS transport as the identity; for example,
        // realm r and port 5061 give "sip:r:5061;transport=tls".
        regCfg.setRegistrarUri("sip:" + realmName + ":" + port + ";transport=tls");
        // ProxyUse: 0=default, 1=disable, 2=enabled.
        regCfg.setProxyUse(0);
        accountConfig.setRegConfig(regCfg);

        //[setting ICE]
        AccountNatConfig natCfg = accountConfig.getNatConfig();
        // ICE is turned off, while STUN use is set to 1 for both media and SIP.
        natCfg.setIceEnabled(false);
        natCfg.setMediaStunUse(1);
        natCfg.setSipStunUse(1);

        //[setting video preference]
        AccountVideoConfig vidCfg = accountConfig.getVideoConfig();
        // Auto show video of incoming call
        vidCfg.setAutoShowIncoming(true);
        // Auto transmit outgoing video
        vidCfg.setAutoTransmitOutgoing(true);
        // Default capture device
        vidCfg.setDefaultCaptureDevice(1);
        // Default render device for local/remote video rendering
        vidCfg.setDefaultRenderDevice(0);

        return accountConfig;
    }

    /**
     * Runs after account creation. It logs the codecs found, reorders the audio codecs, tunes
     * Opus, keeps only OpenH264 for video, applies the stored video preferences and logs the
     * result. Any exception skips the rest, so a failure midway leaves earlier priority changes in
     * place.
     */
    private void setCodecs() {

        try {
            // The first two loops only log each codec id and priority as they are before any
            // change.
            CodecInfoVector2 codecs = ep.codecEnum2();
            String id;

            for (int i = 0; i < codecs.size(); i++) {
                CodecInfo ci = codecs.get(i);
                id = ci.getCodecId();
                short priority = ci.getPriority();

                Log.i(TAG, "Available audio Codec: " + id + " " + priority);
            }

            CodecInfoVector2 videoCodecs = ep.videoCodecEnum2();
            for (int i = 0; i < videoCodecs.size(); i++) {
                CodecInfo ci = videoCodecs.get(i);
                id = ci.getCodecId();
                short priority = ci.getPriority();

                Log.i(TAG, "Available video Codec: " + id + " " + priority);
            }

			// Order the preferred audio codecs and disable speex and GSM
			ep.codecSetPriority("opus/48000/2", (short) SipCodec.getPriorityFromMax(0));
			// Indexes 0 to 5 go through SipCodec.getPriorityFromMax in preference order, from opus
			// first to G729 last; codecs not named here keep the library default.
			ep.codecSetPriority("iLBC/8000", (short) SipCodec.getPriorityFromMax(1));
			ep.codecSetPriority("G722/16000", (short) SipCodec.getPriorityFromMax(2));
			ep.codecSetPriority("PCMU/8000", (short) SipCodec.getPriorityFromMax(3));
			ep.codecSetPriority("PCMA/8000", (short) SipCodec.getPriorityFromMax(4));
			ep.codecSetPriority("G729/8000/1", (short) SipCodec.getPriorityFromMax(5));
            // Priority 0 disables these codecs for negotiation.
            ep.codecSetPriority("speex/8000", (short) 0);
            ep.codecSetPriority("speex/16000", (short) 0);
            ep.codecSetPriority("speex/32000", (short) 0);
            ep.codecSetPriority("GSM/8000", (short) 0);

            // adjust opus here
			CodecOpusConfig opusConfig = ep.getCodecOpusConfig();
			// Opus runs at 48000 Hz, stereo, 20000 bps. The config is read, edited and written
			// back, so other Opus fields keep their values.
			opusConfig.setSample_rate(48000);
			opusConfig.setChannel_cnt(2);
            opusConfig.setBit_rate(20000);
            ep.setCodecOpusConfig(opusConfig);

            // 254 places OpenH264 near the top of the 0 to 255 priority range.
            ep.videoCodecSetPriority(OPENH264_CODEC_ID, (short) 254);

            // Disable all video codecs except OpenH264
            CodecInfoVector2 videoCodeVec = ep.videoCodecEnum2();
            // The fresh enumeration lists every registered video codec, and each one whose id
            // differs from OPENH264_CODEC_ID gets priority 0.
            for (CodecInfo codecInf : videoCodeVec) {
                if (!OPENH264_CODEC_ID.equals(codecInf.getCodecId()))
                    ep.videoCodecSetPriority(codecInf.getCodecId(), (short) 0);
            }

            // Video size, frame rate and bitrates come from the stored preferences and are written
            // into the OpenH264 parameters, which setVideoCodecParam then applies.
            VideoConfig vidConfig = PreferenceConsts.getVideoConfig(this);
            VidCodecParam vp = ep.getVideoCodecParam(OPENH264_CODEC_ID);
            configVideoCodec(vp, vidConfig);
            ep.setVideoCodecParam(OPENH264_CODEC_ID, vp);

            // Dump final codecs
            codecs = ep.codecEnum2();

            // Re-enumerating shows the priorities actually in effect after all the changes.
            for (int i = 0; i < codecs.size(); i++) {
                CodecInfo ci = codecs.get(i);
                id = ci.getCodecId();
                short priority = ci.getPriority();

                Log.i(TAG, "Final audio Codec: " + id + " " + priority);
            }

            videoCodecs = ep.videoCodecEnum2();
            for (int i = 0; i < videoCodecs.size(); i++) {
                CodecInfo ci = videoCodecs.get(i);
                id = ci.getCodecId();
                short priority = ci.getPriority();

                Log.i(TAG, "Final video Codec: " + id + " " + priority);
            }

        } catch (Exception e) {
            Log.e(TAG, "ep.codecSetPriority fail", e);
        }
    }

    /**
     * Writes the encoder format, the decoder format and the decoder fmtp into the given
     * VidCodecParam; the caller must pass it to setVideoCodecParam afterwards.
     */
    private void configVideoCodec(VidCodecParam vp, VideoConfig vidConfig) {
        // Encoder setting
        MediaFormatVideo fmtEnc = vp.getEncFmt();
        VideoSize video = vidConfig.getEncodingSize();
        // The encoder takes the configured height as its width and the configured width as its
        // height, while the decoder below keeps them as configured. For example, an encoding size
        // 640 wide by 480 high gives an encoder format of 480 by 640.
        fmtEnc.setWidth(video.getHeight());
        fmtEnc.setHeight(video.getWidth());
        // Frame rate is a fraction with denominator 1, so the preference value is whole frames per
        // second; for example, 15 means 15/1.
        fmtEnc.setFpsNum(vidConfig.getEncFps());
        fmtEnc.setFpsDenum(1);
        fmtEnc.setAvgBps(vidConfig.getAvgBitrate());
        fmtEnc.setMaxBps(vidConfig.getMaxBitrate());
        vp.setEncFmt(fmtEnc);

        VideoSize videoDec = vidConfig.getDecodingSize();
        // Decoder setting
        MediaFormatVideo fmtDec = vp.getDecFmt();
        fmtDec.setWidth(videoDec.getWidth());
        fmtDec.setHeight(videoDec.getHeight());
        vp.setDecFmt(fmtDec);

        // Tells the codec to ignore remote fmtp parameters and use these settings.
        vp.setIgnoreFmtp(true);

        // Force the profile-level-id in the decoding fmtp
        CodecFmtpVector fmtpVec = vp.getDecFmtp();
        // Only an existing profile-level-id entry is rewritten to 42e01f; if the list has no such
        // entry, nothing is added.
        for(int i = 0; i < fmtpVec.size(); i++) {
            CodecFmtp codeFmtp = fmtpVec.get(i);
            if (PROFILE_LEVEL_ID.equals(codeFmtp.getName())) {
                codeFmtp.setVal(PROFILE_LEVEL_VALUE);
            }
        }
        vp.setDecFmtp(fmtpVec);
    }

    /**
     * The three wrappers differ only in the type number that deinitForce logs: a restart uses 1, a
     * forced stop 2, and onDestroy 3.
     */
    void deinitForce1() {
        deinitForce(1);
    }

    void deinitForce2() {
        deinitForce(2);
    }

    void deinitForce3() {
        deinitForce(3);
    }

    /**
     * Tears down the engine in a fixed order: clear the calls, destroy the library, delete the
     * account, delete the endpoint, then null ep. Each step catches its own Throwable so later
     * steps still run, and a null ep turns repeated calls into no-ops.
     */
    void deinitForce(int type) {
        Log.i(TAG, "deinitForce " + type + " start, end point is " + ep);

        if (ep == null) {
            Log.i(TAG, "deinit skip!");
            return;
        }

        Log.i(TAG, "deinit clean call");

        if (account != null) {
            account.cleanAllCall();
        }

        Log.i(TAG, "deinit libDestroy");
        try {
            // Passes 3 to libDestroy, unlike deinit, which passes no argument.
            ep.libDestroy(3);
        } catch (Throwable e) {
            Log.e(TAG, "ep.delete fail", e);
        }
        Log.i(TAG, "deinit delete account");

        try {
            // account is nulled only if delete succeeds; if delete throws, or account was already
            // null, the field keeps its old value.
            account.delete();
            account = null;
        } catch (Throwable e) {
            Log.e(TAG, "account delete fail", e);
        }


        Log.i(TAG, "deinit delete ep");
        try {
            ep.delete();
        } catch (Throwable e) {
            Log.e(TAG, "ep.delete fail", e);
        }

        // ep is nulled even if delete failed, so startEngine can run again.
        ep = null;
        Log.i(TAG, "deinit done!");
    }

    /**
     * Graceful stop used by MSG_STOP_SIP. It follows the same order and error handling as
     * deinitForce, but libDestroy gets no argument.
     */
    void deinit() {

        Log.i(TAG, "deinit start, end point is " + ep);

        if (ep == null) {
            Log.i(TAG, "deinit skip!");
            return;
        }

        Log.i(TAG, "deinit clean call");

        if (account != null) {
            account.cleanAllCall();
        }

        Log.i(TAG, "deinit libDestroy");
        try {
            ep.libDestroy();
        } catch (Throwable e) {
            Log.e(TAG, "ep.delete fail", e);
        }
        Log.i(TAG, "deinit delete account");

        try {
            account.delete();
            account = null;
        } catch (Throwable e) {
            Log.e(TAG, "account delete fail", e);
        }


        Log.i(TAG, "deinit delete ep");
        try {
            ep.delete();
        } catch (Throwable e) {
            Log.e(TAG, "ep.delete fail", e);
        }

        ep = null;
        Log.i(TAG, "deinit done!");
    }

    // Handle Log Message
    class MyLogWriter extends LogWriter {
        /**
         * Receives every engine log line at the configured level, sends it to logcat, and lets the
         * account inspect it through checkSipMsg while an account exists.
         */
        @Override
        public void write(LogEntry entry) {
            String msg = entry.getMsg();

            Log.i(TAG, msg);
            if (account != null) {
                account.checkSipMsg(msg);
            }
        }
    }

    // IP address changed, reinitialize transport on pjsip
    private void handleIpChange(Bundle bundle) {
        try {
            // The IP change is applied only to a running engine with a valid account; otherwise
            // the message is ignored.
            if (ep == null || ep.libGetState() != pjsua_state.PJSUA_STATE_RUNNING
                    || account == null || !account.isValid()) {
                return;
            }

            // Default IpChangeParam values are used.
            IpChangeParam param = new IpChangeParam();
            ep.handleIpChange(param);
        } catch (Exception e) {
            Log.e(TAG, "handleIpChange fail", e);
        }
    }

    /**
     * Clears the wired-headset flag first. Then, when no call is current on the line, it prefers
     * Bluetooth SCO and otherwise falls back to the earpiece, speaker off and communication mode.
     */
    void fixHeadsetUnplug(int sipLine) {
        Log.d(TAG, "fixHeadsetUnplug");

        manuallyPlug = false;
        if (ep == null || account == null || account.hasCurrentCall(sipLine)) {
            return;
        }

        try {
            final Context context = getApplicationContext();
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            Log.i(TAG, "startBluetooth 0:" + isStartBluetooth + " 1:" + audioManager.isBluetoothScoAvailableOffCall() + " 2:" + isBluetoothAvailable());

            // Bluetooth wins when it is not yet started, SCO works off-call, and a headset or A2DP
            // device is connected; startBluetooth checks these again.
            if (!isStartBluetooth &&
                    audioManager.isBluetoothScoAvailableOffCall() &&
                    isBluetoothAvailable()) {
                startBluetooth();
                return;
            }

            // The fallback route is the earpiece, with the speaker off.
            ep.audDevManager().setOutputRoute(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_EARPIECE, true);
            audioManager.setSpeakerphoneOn(false);
            setAudioModeCommunication();
        } catch(Exception e) {
            Log.e(TAG, "fixHeadsetUnplug fail", e);
        }
    }

    void fixBluetoothChanged() {
        // Acts as a toggle on isStartBluetooth; startBluetooth may still do nothing if no device
        // qualifies.
        if (isStartBluetooth) {
            stopBluetooth();
            return;
        }

        startBluetooth();
    }

    /**
     * Marks a wired headset as plugged, which blocks automatic Bluetooth starts until an unplug.
     * With no current call on the line, it stops SCO if it is running, and otherwise turns off the
     * speaker and sets communication mode.
     */
    void fixHeadsetPlug(int sipLine) {
        Log.d(TAG, "fixHeadsetPlug");

        manuallyPlug = true;

        if (ep == null || account == null || account.hasCurrentCall(sipLine)) {
            return;
        }

        try {
            final Context context = getApplicationContext();
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            if (isStartBluetooth) {
                stopBluetooth();
                return;
            }

            audioManager.setSpeakerphoneOn(false);
            setAudioModeCommunication();
        } catch(Exception e) {
            Log.e(TAG, "fixHeadsetUnplug fail", e);
        }
    }

    void unhold() {
        final Context context = getApplicationContext();
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // With the speaker on, SCO is stopped; otherwise Bluetooth is tried unless a wired headset
        // is marked.
        if (audioManager.isSpeakerphoneOn()) {
            stopBluetooth();
            return;
        }

        if (!manuallyPlug) {
            startBluetooth();
        }
    }

    void speakerOn() {
        // stopBluetooth runs first, which also sets MODE_NORMAL when SCO was active. The client is
        // then told about the change with an empty bundle.
        stopBluetooth();
        final Context context = getApplicationContext();
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(true);

        sendMessageToMain(SipConstants.SERVICE_EVENT_SPEAKER_CHANGED, new Bundle());
    }

    void speakerOff() {
        // Bluetooth is tried before the speaker is turned off, unless a wired headset is marked;
        // the client is notified either way.
        if (!manuallyPlug) {
            startBluetooth();
        }

        final Context context = getApplicationContext();
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);

        sendMessageToMain(SipConstants.SERVICE_EVENT_SPEAKER_CHANGED, new Bundle());
    }

    @Override
    public void startBlueToothForRing() {
        // Starts SCO for ringing only when it is not already on and no wired headset is marked.
        if (!isStartBluetooth) {
            if (!manuallyPlug) {
                startBluetooth();
            }
        }
    }

    /**
     * Starts SCO only when it is not already started, the platform supports SCO off-call, and a
     * Bluetooth device is connected; otherwise it does nothing.
     */
    @Override
    public void startBluetooth() {
        final Context context = getApplicationContext();
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        Log.i(TAG, "startBluetooth 0:" + isStartBluetooth + " 1:" + audioManager.isBluetoothScoAvailableOffCall() + " 2:" + isBluetoothAvailable());

        if (!isStartBluetooth &&
                audioManager.isBluetoothScoAvailableOffCall() &&
                isBluetoothAvailable()) {

            try {
                // Communication mode is set before SCO starts, and the speaker is switched off
                // afterwards.
                setAudioModeCommunication();
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
                // The flag is set once startBluetoothSco returns; the actual link state is
                // reported later through ACTION_SCO_AUDIO_STATE_UPDATED.
                isStartBluetooth = true;

                audioManager.setSpeakerphoneOn(false);
            } catch (Exception e) {
                // On failure, the mode goes back to normal and SCO is turned off, ignoring any
                // second exception, so the flag and the audio state agree.
                Log.e(TAG, "start Bluetooth fail", e);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                isStartBluetooth = false;
                try {
                    audioManager.setBluetoothScoOn(false);
                } catch(Exception e2) {
                }
            }
        }
    }

    @Override
    public void stopBluetooth() {
        final Context context = getApplicationContext();
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // The audio calls run only if SCO was started here; the flag is cleared in every case.
        if (isStartBluetooth) {

            try {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                // The mode returns to normal, undoing setAudioModeCommunication.
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } catch(Exception e) {
                Log.e(TAG, "stop Bluetooth fail", e);
            }
        }
        isStartBluetooth = false;
    }

    void initBroadcastReceiver() {
        // Handles three kinds of broadcast: SCO audio state, headset connection state, which is
        // only logged, and adapter state.
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                    int scoState =
                            intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                    Log.i(TAG, "Bluetooth scoState:" + scoState);

                    // A state of 0, or -1 when the extra is missing, while SCO is marked as
                    // started resets the flag and the audio mode through stopBluetooth.
                    if ((scoState == 0 || scoState == -1) && isStartBluetooth) {
                        Log.i(TAG, "start Bluetooth fail");
                        stopBluetooth();
                    }
                }
                else if(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    final int connectionState =
                            intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);

                    Log.i(TAG, "Bluetooth connState:" + connectionState);
                }
                else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    Log.i(TAG, "Bluetooth adapterState:" + bluetoothState);
                    // Turning the adapter off stops SCO handling; other adapter states are only
                    // logged.
                    if(bluetoothState == BluetoothAdapter.STATE_OFF) {
                        stopBluetooth();
                    }
                }
            }
        };

        final String[] actions = { AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED
                , AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED
                , BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
                , BluetoothAdapter.ACTION_STATE_CHANGED};
        // The first array entry seeds the filter, and the loop adds the rest.
        IntentFilter filter = new IntentFilter(actions[0]);
        for(int i = 1; i < actions.length; i++) {
            filter.addAction(actions[i]);
        }
        // Registered without a handler, so onReceive runs on the main thread, the same thread as
        // SipPhoneHandler, when it reads and writes the Bluetooth flags.
        registerReceiver(mReceiver, filter);
    }

    /**
     * Chooses the audio mode by exact Build.MODEL match: MODE_IN_CALL for models in
     * PHONE_MODEL_AUDIO_SET_INCALL, no change for models in PHONE_MODEL_AUDIO_NO_SET, and
     * MODE_IN_COMMUNICATION for every other device.
     */
    @Override
    public void setAudioModeCommunication() {
        AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (PHONE_MODEL_AUDIO_SET_INCALL.contains(Build.MODEL)) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            Log.i(TAG, "MODE_IN_CALL "+Build.MODEL);
        }
        else if (PHONE_MODEL_AUDIO_NO_SET.contains(Build.MODEL)) {
            Log.i(TAG, "DO NOTHING "+Build.MODEL);
            return; // DON'T SET ANYTHING
        }
        else {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            Log.i(TAG, "MODE_IN_COMMUNICATION "+Build.MODEL);
        }
    }
}
