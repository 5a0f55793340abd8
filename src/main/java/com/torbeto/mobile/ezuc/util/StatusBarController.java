/*
 * Runs a status strip inside an activity, made of a connection notice bar, a data-import progress
 * bar and an in-call bar with an expandable control panel. checkStatus first hides every bar, then
 * shows the ones that match the network, web login, phone registration, call and sync state, and
 * posts EventBus messages 2011 or 2012 along the way. Between onResume and onPause the controller
 * is PhoneAgent's dial-update listener, so the update callbacks keep the mute, speaker, hangup and
 * elapsed-time views in step for line id 0. setPhoneMessage caches the last rendered text in
 * fields so it only rewrites the call bar when something changed. release drops the activity and
 * view references and has to be the last call.
 */
package com.torbeto.mobile.ezuc.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.agent.ConnectionAgent;
import com.torbeto.mobile.ezuc.agent.NetworkService;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonUtils;
import com.torbeto.mobile.ezuc.contacthistory.ConnectionRetryActivity;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.listener.IDialUpdateListener;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.phone.KeypadActivity;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class StatusBarController implements View.OnClickListener, IDialUpdateListener {

    /**
     * Request code given to startActivityForResult when the notice bar opens
     * ConnectionRetryActivity.
     */
    private static final int REQUEST_CONNECT_RETRY = 10001;
    /**
     * Confirmation dialog for hanging up a meeting call. Only one is kept: any earlier dialog is
     * dismissed before a new one is shown, and release dismisses it as well.
     */
    private Dialog mPhoneDialog;

    private Context mCtx;
    private Activity mAct;

    private View mStatusBarLayout;
    private View mMoreStateBar;
    private final View mImportStateBar;
    private TextView mTxtMoreStateBar;
    private final TextView mTxtImportStateBar;
    private View mPhoneStateBar;
    private final View mPhonePanel;

    private final TextView mPhoneSub;
    private final TextView mPhoneMain;
    private final View mMuteBtn, mSpeakerBtn, mHangupBtn, mKeypadBtn, mToPhonePanelBtn;

    /**
     * These four fields hold what was last rendered into mPhoneMain, and setPhoneMessage compares
     * against them to skip repeated setText calls. Because contentCurrent starts empty, the first
     * call with non-empty text always renders.
     */
    private boolean isSpanCurrent = false;
    private boolean isMuteCurrent = false;
    private boolean isSpeakerCurrent = false;
    private String contentCurrent = "";

    /**
     * Expanded state of the call panel that the user chose. Tapping the phone bar toggles it,
     * updateVisibility sets it, and showPhoneStateBar applies it again after checkStatus has
     * collapsed the panel.
     */
    private boolean mShowCallPane;

    /**
     * Looks up the call bar's children and routes their clicks to onClick. The mute, speaker,
     * hangup, keypad and to_phone_panel views are all found in phonePanel, so that layout must
     * contain those ids.
     */
    public StatusBarController(Activity act, View statusBarLayout, View moreStateBar, TextView txtMoreStateBar, View importStateBar, TextView txtImportStateBar, View phoneStateBar, View phonePanel) {

        mStatusBarLayout = statusBarLayout;
        mMoreStateBar = moreStateBar;
        mImportStateBar = importStateBar;
        mTxtMoreStateBar = txtMoreStateBar;
        mTxtImportStateBar = txtImportStateBar;
        mPhoneStateBar = phoneStateBar;
        mPhonePanel = phonePanel;

        mPhoneSub = mPhoneStateBar.findViewById(R.id.phoneStateBarSub);
        mPhoneMain = mPhoneStateBar.findViewById(R.id.phoneStateBarMain);
        // A TextView set to marquee ellipsizing only scrolls while it is selected.
        mPhoneMain.setSelected(true);
        mPhoneStateBar.setOnClickListener(this);
        mMuteBtn = mPhonePanel.findViewById(R.id.mute);
        mSpeakerBtn = mPhonePanel.findViewById(R.id.speaker);
        mHangupBtn = mPhonePanel.findViewById(R.id.hangup);
        mKeypadBtn = mPhonePanel.findViewById(R.id.keypad);
        mToPhonePanelBtn = mPhonePanel.findViewById(R.id.to_phone_panel);
        mMuteBtn.setOnClickListener(this);
        mSpeakerBtn.setOnClickListener(this);
        mHangupBtn.setOnClickListener(this);
        mKeypadBtn.setOnClickListener(this);
        mToPhonePanelBtn.setOnClickListener(this);
        mShowCallPane = false;
        mAct = act;
        // String and color lookups use the application context. mAct is kept only for starting
        // activities and building dialogs.
        mCtx = act.getApplicationContext();
        mMoreStateBar.setOnClickListener(view -> {
            Intent intent = new Intent(mAct, ConnectionRetryActivity.class);
            mAct.startActivityForResult(intent, REQUEST_CONNECT_RETRY);
        });
    }

    /**
     * Syncs the panel with the current call line and does nothing while the phone is idle. The
     * hangup button shows hangup for in-call, incoming and outgoing states, becomes a selected
     * unhold button on HOLD, and is disabled in any other state.
     */
    public void updateView() {
        ImageView ivHangup = (ImageView) mHangupBtn;
        if (!PhoneAgent.isStaticCallIdle()) {
            final CallLine line = getPhoneAgent().getCurrentCallLine();

            if (line.getState() == CallState.INCALL || line.getState() == CallState.INCOMING_CALL || line.getState() == CallState.OUTGOING_CALL) {
                ivHangup.setImageResource(R.drawable.btn_phone_extend_hangup);
                mHangupBtn.setEnabled(true);
                mHangupBtn.setSelected(false);
            } else if (line.getState() == CallState.HOLD) {
                ivHangup.setImageResource(R.drawable.btn_phone_extend_unhold);
                mHangupBtn.setEnabled(true);
                mHangupBtn.setSelected(true);
            } else {
                ivHangup.setImageResource(R.drawable.btn_phone_extend_hangup);
                mHangupBtn.setEnabled(false);
            }

            boolean isSpeaker = getPhoneAgent().getSpeakerMode();
            mMuteBtn.setSelected(line.isMute());
            mSpeakerBtn.setSelected(isSpeaker);
            // The call bar text is set only if it differs from the last render.
            setPhoneMessage(line, isSpeaker);
        }
    }

    public void onResume() {
        // The controller registers before it refreshes, so any callback that arrives afterwards
        // already reaches it.
        PhoneAgent.setIDialUpdateListener(this);
        updateView();
    }

    public void onPause() {
        PhoneAgent.setIDialUpdateListener(null);
    }

    /**
     * Builds the call bar text from optional [mute_s] and [speaker_s] tokens followed by a caption
     * chosen by call type and state. It falls back to call_in_call_now when the line has no info,
     * or when a meetme jid is neither a conference nor a chat jid. Example: a muted, outgoing
     * voice call with the speaker off gives "[mute_s] " followed by phone_bar_outgoing with the
     * user name, and isSpanNew is true.
     */
    private void setPhoneMessage(CallLine line, boolean isSpeaker) {

        StringBuilder sb = new StringBuilder();
        boolean isSpanNew = false;

        if (line.isMute()) {
            sb.append("[mute_s] ");
            isSpanNew = true;
        }
        if (isSpeaker) {
            sb.append("[speaker_s] ");
            isSpanNew = true;
        }

        String txt = mCtx.getString(R.string.call_in_call_now);

        PhoneLineInfo lineInfo = line.getLineInfo();
        if (lineInfo != null) {
            // For meetings the caption names the room instead of a person. The room title is
            // resolved from the chat room info and, for conference jids, from the meetme record.
            if (lineInfo.isMeetme()) {
                ChatRoomInfo chatRoomInfo = ChatRoomManager.getChatRoom(mCtx, lineInfo.getJid());
                if (JidUtil.isConfJid(lineInfo.getJid())) {
                    LiteConferenceRoom lcr = MeetmeManager.getMeetme(mCtx, lineInfo.getJid());
                    txt = mCtx.getString(R.string.phone_bar_meeting_conf, ChatRoomUtil.getConfRoomTitleSimple(mCtx, chatRoomInfo, lcr));
                } else if (JidUtil.isChatJid(lineInfo.getJid())) {
                    txt = mCtx.getString(R.string.phone_bar_meeting_chatroom, ChatRoomUtil.getChatRoomTitleSimple(mCtx, chatRoomInfo));
                }
            } else {
                String userName = lineInfo.getMainDispName(mCtx);
                if (lineInfo.isVideoReady()) {
                    if (line.getState() == CallState.INCOMING_CALL) {
                        txt = mCtx.getString(R.string.videocall_bar_incoming, userName);
                    } else if (line.getState() == CallState.OUTGOING_CALL) {
                        txt = mCtx.getString(R.string.videocall_bar_outgoing, userName);
                    } else {
                        txt = mCtx.getString(R.string.videocall_bar_talking, userName);
                    }
                } else {
                    if (line.getState() == CallState.INCOMING_CALL) {
                        txt = mCtx.getString(R.string.phone_bar_incoming, userName);
                    } else if (line.getState() == CallState.OUTGOING_CALL) {
                        txt = mCtx.getString(R.string.phone_bar_outgoing, userName);
                    } else {
                        txt = mCtx.getString(R.string.phone_bar_talking, userName);
                    }
                }
            }
        }
        sb.append(txt);

        // The text is redrawn when mute, speaker, token use or the composed text changed. The
        // cached fields are updated either way, so the next call compares against this render.
        boolean needUpdate = ((isMuteCurrent != line.isMute()) || (isSpeakerCurrent != isSpeaker) || (isSpanCurrent != isSpanNew) || !contentCurrent.equals(sb.toString()));
        isSpanCurrent = isSpanNew;
        isMuteCurrent = line.isMute();
        isSpeakerCurrent = isSpeaker;
        contentCurrent = sb.toString();

        if (needUpdate) {
            // EmoticonUtils turns the tokens into inline images sized to the text line height.
            // Text without tokens skips that conversion.
            if (isSpanNew) {
                int height = mPhoneMain.getLineHeight();
                SpannableString span = EmoticonUtils.getEmotionsString(mCtx, height, sb.toString(), true, true);
                mPhoneMain.setText(span);
            } else {
                mPhoneMain.setText(sb.toString());
            }
        }
    }

    public void reset() {

    }

    /**
     * After this runs, mCtx, mAct and several views are null. checkStatus, the update callbacks
     * and most click paths would then throw NullPointerException, so nothing may call them
     * afterwards.
     */
    public void release() {
        if (mPhoneDialog != null) {
            mPhoneDialog.dismiss();
            mPhoneDialog = null;
        }
        mPhoneStateBar.setOnClickListener(null);
        mAct = null;
        mCtx = null;
        mStatusBarLayout = null;
        mMoreStateBar = null;
        mTxtMoreStateBar = null;
        mPhoneStateBar = null;
    }

    /**
     * Always clears the main text's compound drawables first. When idle, the panel is hidden and
     * the arrow shows "open". Otherwise the method refreshes through updateView and shows the
     * panel with a "close" arrow, or hides it with an "open" arrow, depending on show.
     */
    private void showPhonePanel(boolean show) {
        mPhoneMain.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        if (PhoneAgent.isStaticCallIdle()) {
            mPhonePanel.setVisibility(View.GONE);
            mPhoneSub.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.open, 0);
        } else {
            updateView();
            if (show) {
                mPhonePanel.setVisibility(View.VISIBLE);
                mPhoneSub.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.close, 0);
            } else {
                mPhonePanel.setVisibility(View.GONE);
                mPhoneSub.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.open, 0);
            }
        }
    }

    /**
     * Decides what the strip shows, in this order: no network, web service not connected or not
     * logged in, phone server not registered, active call, sync progress. A connection failure
     * only shows its notice once the matching try count is non-zero. While the count is zero it
     * posts 2011 and shows nothing. Example: online, logged in, licensed, isRegistered 2 and a
     * call in INCALL gives a post of 2012 and the phone bar.
     */
    public void checkStatus() {

        mStatusBarLayout.setVisibility(View.GONE);
        mMoreStateBar.setVisibility(View.GONE);
        mPhoneStateBar.setVisibility(View.GONE);
        mTxtImportStateBar.setVisibility(View.GONE);
        mImportStateBar.setVisibility(View.GONE);

        // This collapses the panel but leaves mShowCallPane untouched, so showPhoneStateBar can
        // restore the user's choice.
        hidePhoneStateBar();

        if (!NetworkService.isStaticOnline()) {
            handleNoNetwork();
        } else {
            int desTryCount = getConnectionAgent().ucrmTryCount;
            int phoneSvrTryCount = getConnectionAgent().phoneTryCount;
            boolean ucrmConnectFailure = !WebAgent.isStaticConnected() || !WebAgent.isLogin;
            // Registration values 0 and 1 count as not connected; any other value counts as
            // connected.
            boolean phoneSvrConnectFailure = PhoneAgent.isRegistered == 0 || PhoneAgent.isRegistered == 1;

            if (ucrmConnectFailure) {
                if (desTryCount != 0) {
                    EventBus.getDefault().post(new EventBusMessage(2012));
                    handleUcrmNotConnected();
                } else {
                    EventBus.getDefault().post(new EventBusMessage(2011));
                }
            } else {
                // Phone checks only run with a call licence. The sync bar below depends only on
                // the web connection and isSyncData, not on the phone state.
                if (PreferencesUtil.hasPhoneCallLicense(mCtx)) {
                    if (phoneSvrConnectFailure) {
                        if (phoneSvrTryCount != 0) {
                            EventBus.getDefault().post(new EventBusMessage(2012));
                            handlePhoneServiceNotConnected();
                        } else {
                            EventBus.getDefault().post(new EventBusMessage(2011));
                        }
                    } else {
                        EventBus.getDefault().post(new EventBusMessage(2012));
                        CallLine line = getPhoneAgent().getCurrentCallLine();
                        if (line.getState() != CallState.IDLE) {
                            showPhoneStateBar();
                        }
                    }
                }

                if (WebAgent.isSyncData) {
                    handleSyncStateBar();
                }
            }
        }
    }

    /**
     * The notice bars differ only in background color, text color and message. No network and web
     * disconnection share the same color pair.
     */
    private void handleNoNetwork() {
        mStatusBarLayout.setVisibility(View.VISIBLE);
        mMoreStateBar.setVisibility(View.VISIBLE);
        mMoreStateBar.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.status_bar_ucrm_not_connected));
        mTxtMoreStateBar.setTextColor(ContextCompat.getColor(mCtx, R.color.WhiteSmoke));
        mTxtMoreStateBar.setText(R.string.network_notice_unavailable_s);
    }

    private void handleUcrmNotConnected() {
        mStatusBarLayout.setVisibility(View.VISIBLE);
        mMoreStateBar.setVisibility(View.VISIBLE);
        mMoreStateBar.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.status_bar_ucrm_not_connected));
        mTxtMoreStateBar.setTextColor(ContextCompat.getColor(mCtx, R.color.WhiteSmoke));
        mTxtMoreStateBar.setText(R.string.network_notice_ucrm_disconnected);
    }

    /**
     * A phone server failure uses its own background with gray text, which sets it apart from the
     * web and network notices.
     */
    private void handlePhoneServiceNotConnected() {
        mStatusBarLayout.setVisibility(View.VISIBLE);
        mMoreStateBar.setVisibility(View.VISIBLE);
        mMoreStateBar.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.status_bar_phone_not_connected));
        mTxtMoreStateBar.setTextColor(ContextCompat.getColor(mCtx, R.color.Gray));
        mTxtMoreStateBar.setText(R.string.network_notice_phone_disconnected);
    }

    private void showPhoneStateBar() {
        mStatusBarLayout.setVisibility(View.VISIBLE);
        mPhoneStateBar.setVisibility(View.VISIBLE);
        // Restores the expanded or collapsed state the user last chose.
        showPhonePanel(mShowCallPane);
    }

    private void hidePhoneStateBar() {
        mPhoneStateBar.setVisibility(View.GONE);
        showPhonePanel(false);
    }

    private void handleSyncStateBar() {
        mStatusBarLayout.setVisibility(View.VISIBLE);
        mTxtImportStateBar.setVisibility(View.VISIBLE);
        mImportStateBar.setVisibility(View.VISIBLE);
        configureTextImportStateBar();
    }

    /**
     * Estimates sync progress as how far the stored request time lies inside a window of
     * requestDays days that ends now. The result is rounded to whole percent and shown clamped to
     * 0%–99%. Example: with requestDays 10 and a request time 7 days ago, progress is 3 days,
     * which shows 30%. A requestDays value of 0 avoids the division and shows the general notice.
     */
    private void configureTextImportStateBar() {
        long requestTime = PreferencesUtil.getSyncDataCurrentTime(mCtx);
        long requestDays = PreferencesUtil.getSyncDaysCount(mCtx);
        String result;

        if (requestDays != 0) {
            long currentTimeMillis = System.currentTimeMillis();
            long allTime = requestDays * 1000 * 60 * 60 * 24;
            long currentTimeBefore = currentTimeMillis - allTime;
            double currentProgress = requestTime - currentTimeBefore;
            double percentage = ((currentProgress * 1d / (1000 * 60 * 60 * 24) / requestDays) * 100d);
            String strFormat = mCtx.getString(R.string.init_data_notice);
            String percentage2 = String.format(Locale.US, "%.0f", percentage);
            result = String.format(strFormat, percentage2 + "%");

            // The rounded text is parsed back to an int. Values of 100 or more display 99%, and
            // negative values display 0%.
            int count = Integer.parseInt(percentage2);
            if (count >= 100) {
                result = String.format(mCtx.getString(R.string.init_data_notice), "99%");
            } else if (count < 0) {
                result = String.format(mCtx.getString(R.string.init_data_notice), "0%");
            }
        } else {
            result = mCtx.getString(R.string.init_data_notice_general);
        }
        mTxtImportStateBar.setText(result);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.phoneStateBar) {
            CallLine line = getPhoneAgent().getCurrentCallLine();
            if (line.getLineInfo() != null) {
                mShowCallPane = !mShowCallPane;
                getPhoneAgent().showCallPane(mShowCallPane);
                showPhonePanel(mShowCallPane);
            }
        } else if (id == R.id.mute) {
            getPhoneAgent().toggleMute();
        } else if (id == R.id.speaker) {
            getPhoneAgent().toggleSpeaker();
        } else if (id == R.id.hangup) {
            CallLine line = getPhoneAgent().getCurrentCallLine();
            if (line.getState() == CallState.HOLD) {
                getPhoneAgent().toggleHold();
            } else {
                if (mPhoneDialog != null) {
                    mPhoneDialog.dismiss();
                    mPhoneDialog = null;
                }

                PhoneLineInfo lineInfo = line.getLineInfo();
                if (lineInfo != null) {
                    if (lineInfo.isMeetme()) {
                        mPhoneDialog = DialogUtil.showSimpleDialog(mAct, mAct.getString(R.string.call_title_meetme_hangup_confirm));
                        DialogUtil.setButton(mPhoneDialog, mCtx.getString(R.string.common_btn_no), view -> {
                            if (mPhoneDialog != null) {
                                mPhoneDialog.dismiss();
                                mPhoneDialog = null;
                            }
                        }, mAct.getString(R.string.common_btn_yes), view -> {
                            if (mPhoneDialog != null) {
                                mPhoneDialog.dismiss();
                                mPhoneDialog = null;
                            }

                            // The call may have ended while the dialog was open, so the state is
                            // checked again before hanging up.
                            if (line.getState() != CallState.IDLE) {
                                getPhoneAgent().hangupCall();
                            }
                        });
                    } else {
                        getPhoneAgent().hangupCall();
                    }
                }
            }
        } else if (id == R.id.keypad) {
            Intent intent = new Intent(mAct, KeypadActivity.class);
            // The keypad screen opens without a history entry and with the type extra set to 3.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("type", 3);
            mAct.startActivity(intent);
        } else if (id == R.id.to_phone_panel) {
            // Outgoing, in-call and held lines go to the phone screen, and an incoming line goes
            // to the incoming screen. Any other state ignores the tap.
            CallLine line = getPhoneAgent().getCurrentCallLine();
            if (line.getState() == CallState.OUTGOING_CALL || line.getState() == CallState.INCALL || line.getState() == CallState.HOLD) {
                AppUtils.gotoPhoneActivity(mAct);
            } else if (line.getState() == CallState.INCOMING_CALL) {
                AppUtils.gotoIncomingActivity(mAct);
            }
        }
    }

    @Override
    public void updateTime(int id, String time) {
        if (id == 0) {
            if (mPhoneSub != null) {
                mPhoneSub.setText(time);
            }
        }
    }

    @Override
    public void updateMute(int id, boolean isMute) {
        if (mMuteBtn != null) {
            mMuteBtn.setSelected(isMute);

            if (id == 0) {
                CallLine line = getPhoneAgent().getCurrentCallLine();
                setPhoneMessage(line, getPhoneAgent().getSpeakerMode());

                if (isMute) {
                    ToastUtil.show(mCtx, R.string.call_notice_call_muted, Toast.LENGTH_SHORT);

                    PhoneLineInfo lineInfo = line.getLineInfo();
                    if (lineInfo != null && JidUtil.isConfJid(lineInfo.getJid())) {
                        if (PreferencesUtil.isConfMuteFirstTime(mCtx)) {
                            PreferencesUtil.setConfMuteFirstTime(mCtx, false);
                            ToastUtil.show(mCtx, R.string.setting_notice_conf_mute_first_time, Toast.LENGTH_LONG);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void updateSpeaker(int id, boolean speaker) {
        if (mSpeakerBtn != null) {
            mSpeakerBtn.setSelected(speaker);
            if (id == 0) {
                setPhoneMessage(getPhoneAgent().getCurrentCallLine(), getPhoneAgent().getSpeakerMode());
            }
        }
    }

    @Override
    public void updateHangup(int id, boolean enable) {
        if (mHangupBtn != null) {
            ImageView ivHangup = (ImageView) mHangupBtn;
            if (id == 0) {
                final CallLine line = getPhoneAgent().getCurrentCallLine();

                if (line.getState() == CallState.HOLD) {
                    ivHangup.setImageResource(R.drawable.btn_phone_extend_unhold);
                    mHangupBtn.setEnabled(true);
                    mHangupBtn.setSelected(true);
                } else {
                    ivHangup.setImageResource(R.drawable.btn_phone_extend_hangup);
                    mHangupBtn.setEnabled(enable);
                    mHangupBtn.setSelected(false);
                }
            }
        }
    }

    @Override
    public void updateVisibility(int id, boolean show) {
        if (id == 0) {
            mShowCallPane = show;
            showPhonePanel(show);
        }
    }

    /**
     * Reads the mode from PhoneAgent rather than taking it as an argument.
     */
    public void speakerPhoneStateChanged() {
        mSpeakerBtn.setSelected(getPhoneAgent().getSpeakerMode());
    }

    /**
     * The agent is looked up through the application context on every call instead of being
     * cached.
     */
    private PhoneAgent getPhoneAgent() {
        return PhoneAgent.getInstance(mCtx);
    }

    private ConnectionAgent getConnectionAgent() {
        return ConnectionAgent.getInstance(mCtx);
    }

}
