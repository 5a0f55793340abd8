package com.torbeto.mobile.ezuc.chat;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.audio.AudioWavRecordUtils;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageHeader;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonCallback;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonUtils;
import com.torbeto.mobile.ezuc.chat.menu.DeleteVoiceMailMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.ExportRecordingFileMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.ForwardVoicemailRecordMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.MenuAction;
import com.torbeto.mobile.ezuc.chat.menu.PlayVoiceRecordMenuAction;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.manager.action.PlayVoicemailRecordAction;
import com.torbeto.mobile.ezuc.util.ConferenceHelper;
import com.torbeto.mobile.ezuc.util.MsgUtil;
import com.torbeto.mobile.ezuc.util.PlayAudioUtils;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.QuoteItem;
import com.torbeto.mobile.ezuc.voicemail.DeleteConfirm;
import com.torbeto.mobile.ezuc.voicemail.VoiceDialog;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ChatRoomActivity extends UCBaseActivity implements View.OnClickListener, EmoticonCallback, ConferenceHelper.VerifyComplete, View.OnTouchListener, AudioWavRecordUtils.IAudioWavRecordCallback, DeleteConfirm.DeleteConfirmListener, PlayVoicemailRecordAction.VoicemailDialogHolder {

    private MenuAction mActivityResultAction;

    private String                          mQuotePackageId;    // 当前编辑框内引用的消息

    private ChatRoomMsgAdapter              mMessageAdapter;

    private PlayAudioUtils                  mPlayAudioUtils;

    private AudioWavRecordUtils             mAudioRecordUtils;

    private int                             mBoundWidth;

    private int                             mBoundHeight;

    // <editor-fold defaultstate="collapsed" desc="Menu Dialog">

    private Dialog                          mMenuDialog;

    // </editor-fold>

    private String                          chatId;

    private TextView                        chatMask;

    private View                            mRecordbuttonpane;

    private View                            mReferenceOutPanel;

    private TextView                        mReferenceOutText;

    private boolean                         mNeedInitalUI;

    /**
     * True while the finger is past the record button's bounds. Read at release and when recorded
     * audio arrives.
     */
    private boolean                         mOutSide;

    private boolean                         startRrcording = false;

    /**
     * Bound to the main looper, so every runnable posted here may touch views.
     */
    public final Handler                    mHandler            = new Handler(Looper.getMainLooper());

    private ActivityResultLauncher<Intent> launcher;

    private VoiceDialog                     mVoicemailDialog;

    /**
     * Hides and empties the timeout hint. It is posted 3 s after a recording that was too long.
     */
    private final Runnable                  forceCompleteCountdownTimer     = new Runnable() {
        @Override
        public void run() {
            mAudiotimeouthinttext.setVisibility(View.GONE);
            mAudiotimeouthinttext.setText("");
        }
    };

    private TextView mAudioHintText;

    private ImageView mAudiohintProgress;

    private FrameLayout mAudiohintLayout;

    private TextView mAudiotimeouthinttext;

    /**
     * Does the same cleanup as lifting the finger, but always stops and keeps the recording
     * instead of cancelling it.
     */
    private void checkAndStopRecording() {
        chatMask.setVisibility(View.GONE);
        mAudiohintLayout.setVisibility(View.GONE);

        mHandler.removeCallbacks(startRecordTimer);

        if (startRrcording) {
            showWaitRecordActionView();
            mAudioHintText.setVisibility(View.GONE);
            mAudioRecordUtils.stopRecordAudio();
            mAudiotimeouthinttext.setVisibility(View.GONE);
            mHandler.removeCallbacks(recordingCountdownTimer);
            startRrcording = false;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.i(this.getClass().getSimpleName(), "onTouch down (" + event.getX() + "," + event.getY() + ")");
                // The button size is read at every press. The UP and MOVE checks compare the
                // event's coordinates, which are relative to this view, against these bounds.
                mBoundWidth = mRecordbuttonpane.getWidth();
                mBoundHeight = mRecordbuttonpane.getHeight();
                // Recording starts only after the finger stays down for 100 ms. A shorter tap is
                // cleared by ACTION_UP before startRecordTimer runs, so no recording begins.
                mHandler.postDelayed(startRecordTimer, 100);
                break;
            case MotionEvent.ACTION_UP:
                Log.i(this.getClass().getSimpleName(), "onTouch up (" + event.getX() + "," + event.getY() + ")");

                chatMask.setVisibility(View.GONE);
                mAudiohintLayout.setVisibility(View.GONE);
                circularImageBar(mAudiohintProgress,60);

                mHandler.removeCallbacks(startRecordTimer);

                if (startRrcording) {
                    showWaitRecordActionView();
                    mAudioHintText.setVisibility(View.GONE);
                    try {
                        // 手指移出按钮范围时取消录音，否则结束并发送
                        if (mBoundWidth < event.getX() || mBoundHeight < event.getY() || 0 > event.getY() || 0 > event.getX())
                            getWebAgent().schedule(() -> mAudioRecordUtils.cancelRecordAudio(), 200);
                        else
                            getWebAgent().schedule(() -> mAudioRecordUtils.stopRecordAudio(), 200);
                    } catch (Throwable tr) {
                        Log.e("ChatRoomActivity", "ERROR:" + tr.getLocalizedMessage(), tr);
                    }
                    mAudiotimeouthinttext.setVisibility(View.GONE);
                    mHandler.removeCallbacks(recordingCountdownTimer);
                }
                // Reset even when no recording started, so the next press begins from a clean
                // state.
                startRrcording = false;

                break;
            case MotionEvent.ACTION_MOVE:
                Log.i(this.getClass().getSimpleName(), "onTouch move (" + event.getX() + "," + event.getY() + ")");
                // Uses the same bounds test as ACTION_UP. mOutSide changes only when the finger
                // crosses the edge, so showRecordTip runs once per crossing rather than on every
                // move event.
                if (mBoundWidth < event.getX() || mBoundHeight < event.getY() || 0 > event.getY() || 0 > event.getX()) {
                    if (!mOutSide) {
                        mOutSide = true;
                        showRecordTip(true);
                    }
                }
                else {
                    if (mOutSide) {
                        mOutSide = false;
                        showRecordTip(false);
                    }
                }

                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The flag is cleared before configureInputPanel, so the input panel is set up only on the
        // first focus change after it is requested.
        if (mNeedInitalUI) {
            mNeedInitalUI = false;
            configureInputPanel();
        }
    }

    @Override
    public void endRecordAudio(byte[] audio, long audioTime, boolean voiceTooLong) {
        // Posted to the main looper because this block changes views and main-thread handler
        // state.
        mHandler.postDelayed(() -> {
            mAudiotimeouthinttext.setVisibility(View.GONE);
            mAudioHintText.setVisibility(View.GONE);
            chatMask.setVisibility(View.GONE);
            mAudiohintLayout.setVisibility(View.GONE);
            mHandler.removeCallbacks(recordingCountdownTimer);
            // When recording ended because it was too long, the timeout hint stays visible for
            // 3000 ms, then forceCompleteCountdownTimer clears it.
            if (voiceTooLong) {
                mAudiotimeouthinttext.setText(getString(R.string.chat_audio_record_timeout));
                mAudiotimeouthinttext.setVisibility(View.VISIBLE);
                mHandler.postDelayed(forceCompleteCountdownTimer, 3000L);
                showWaitRecordActionView();
            }
            // Audio is sent only if the finger was inside the button when this runs. A recording
            // that ended while the finger was outside is dropped here.
            if (!mOutSide) {
                List<ChatReceiver> receivers = new ArrayList<>();
                receivers.add(new ChatReceiver(chatId));
                ChatActionUtil.sendAudio(this, receivers, audio, audioTime);
            }
        }, 0L);
    }


    public PlayAudioUtils getPlayAudioUtils() {
        return mPlayAudioUtils;
    }

    void showVoiceMailMenu(Message message) {
        dismissMenuDialog();
        int title = R.string.common_btn_delete;
        VoiceItem voiceItem = VoicemailManager.getVoiceItemByMessage(this, message);
        if (null != voiceItem) {
            // Group 1 or 2 gets the recording title, any other group gets the voicemail title.
            // With no matching item the title stays the delete label.
            if (voiceItem.getGroup() == 1 || voiceItem.getGroup() == 2) {
                title = R.string.recording_title;
            }
            else {
                title = R.string.voicemail_title;
            }
        }

        final List<MenuAction> actionList = new ArrayList<>(5);
        boolean canDelete = PreferencesUtil.hasChatActionPermission(this);

        actionList.add(new PlayVoiceRecordMenuAction(this, message));

        // Forwarding is offered only when the chat action permission is granted. Play, export and
        // delete are always listed.
        if (canDelete) {
            actionList.add(new ForwardVoicemailRecordMenuAction(this, message, launcher));
        }

        actionList.add(new ExportRecordingFileMenuAction(this, message));
        actionList.add(new DeleteVoiceMailMenuAction(this, message));

        mMenuDialog = DialogUtil.createMenuActionListViewDialog(this, getString(title), actionList,
                (parent, view, position, id) -> {
                    // The chosen action stays in a field after the dialog closes, so it remains
                    // reachable once the menu is gone.
                    mActivityResultAction = actionList.get(position);
                    mActivityResultAction.execute();
                    dismissMenuDialog();
                });
    }

    /**
     * 播放语音信箱
     * @param message   {@link Message}
     */
    public void doPlayVoiceMail(Message message) {
        // Chat audio is stopped before a voicemail opens, so both never play at once.
        stopAudioPlaying();
        VoiceItem vioceItem = VoicemailManager.getVoiceItemByMessage(this, message);
        if (vioceItem == null) {
            Log.i("ChatRoomActivity", "VoiceItem null:" + message.getContent());
            ToastUtil.show(this, getString(R.string.media_filepath_is_corrupted), 1);
            return;
        }
        //进入播放语音逻辑
        new PlayVoicemailRecordAction(this, vioceItem, new VoiceDialog.VoiceDialogListener() {

            @Override
            public void onDismiss(long ownerId) {
                // Clears the reference so closeVoiceDialog and getPrevBtnState do not act on a
                // dismissed dialog.
                mVoicemailDialog = null;
            }

            @Override
            public void startPlay(long ownerId) {

            }

            @Override
            public void completePlay(long ownerId) {

            }
        }).execute();
    }

    @Override
    public void onVoiceItemDeleted() {
        this.closeVoiceDialog();
    }

    @Override
    public void setVoiceDialog(VoiceDialog dialog) {
        // Closes any open dialog first, so at most one voicemail dialog is held.
        closeVoiceDialog();
        mVoicemailDialog = dialog;
    }

    @Override
    public void closeVoiceDialog() {
        if (null != mVoicemailDialog) {
            mVoicemailDialog.dismiss();
            mVoicemailDialog = null;
        }
    }

    @Override
    public int getPrevBtnState() {
        if (null != mVoicemailDialog) {
            return mVoicemailDialog.getCurrentBtnState();
        }
        // 0 is returned when no voicemail dialog is open.
        return 0;
    }

    private void playNextMsg(String key, final MessageHeader messageHeader) {
        Message chatMessage = mMessageAdapter.getMessage(key);
        // Plays nothing and resets the player when the message is missing, not yet loaded, or has
        // no content.
        if (chatMessage == null || chatMessage.isLazyContent() || chatMessage.getContent() == null) {
            mPlayAudioUtils.resetAudio();
            return;
        }

        int msgPos = mMessageAdapter.getMessagePos(key);
        LinearLayoutManager lManager = convertLayoutManager();

        View messageView = null;
        int firstVisibleItem = -1;
        int lastVisibleItem = -1;
        if (lManager != null) {
            firstVisibleItem = lManager.findFirstCompletelyVisibleItemPosition();
            lastVisibleItem = lManager.findLastCompletelyVisibleItemPosition();

            // Only fully visible rows count. A partly visible or off-screen message resets the
            // player instead of playing.
            if (msgPos >= firstVisibleItem && msgPos <= lastVisibleItem) {
                messageView = lManager.findViewByPosition(msgPos);
            }
        }

        if (messageView == null) {
            mPlayAudioUtils.resetAudio();
            return;
        }

        // Calling this while audio is playing only stops it and does not start the new message, so
        // a call acts as a toggle.
        if (getPlayAudioUtils().isPlaying()) {
            getPlayAudioUtils().stop(false);
        } else {
            if (!chatMessage.isPlayed()) {
                ChatRoomManager.markMsgAsPlayed(this, chatMessage);
            }

            View mark = messageView.findViewById(R.id.otherPlayMark);

            if (mark != null){
                mark.setVisibility(View.GONE);
            }

            mark = messageView.findViewById(R.id.myPlayMark);

            if (mark != null){
                mark.setVisibility(View.GONE);
            }

            TextView arrow = (TextView) messageView.findViewById(R.id.myDuration);
            // 播放自己的音频,设置播放图片
            if (arrow == null || arrow.getVisibility() != View.VISIBLE) {
                // 播放对方的音频，设置播放图片
                arrow = (TextView) messageView.findViewById(R.id.otherDuration);
            }

            AnimationDrawable audioAnimation = null;
            // 播放ANIM动画
            TextView audioText = (TextView) messageView.findViewById(R.id.otherContent);

            if (audioText != null && audioText.getVisibility() == View.VISIBLE) {
                Drawable drawable = audioText.getBackground();
                if (drawable != null) {
                    audioAnimation = (AnimationDrawable) drawable;
                }
            }

            // When both content views are visible, the own-message background wins because it is
            // read last. The background is cast to AnimationDrawable, so it must be one.
            audioText = (TextView) messageView.findViewById(R.id.myContent);
            if (audioText != null && audioText.getVisibility() == View.VISIBLE) {
                Drawable drawable = audioText.getBackground();
                if (drawable != null) {
                    audioAnimation = (AnimationDrawable) drawable;
                }
            }

            mPlayAudioUtils.play(chatMessage, audioAnimation, chatMessage.getMsgType(), arrow);

        }

    }

    public void playVoiceRecordMsg(Message message) {
        int msgPos = mMessageAdapter.getMessagePos(message.getPacketId());
        View messageView = null;
        LinearLayoutManager lManager = convertLayoutManager();
        if (lManager != null) {
            int firstVisibleItem = lManager.findFirstCompletelyVisibleItemPosition();
            int lastVisibleItem = lManager.findLastCompletelyVisibleItemPosition();

            // A voicemail plays only if its row is fully visible. Otherwise nothing is marked as
            // played or opened.
            if (msgPos >= firstVisibleItem && msgPos <= lastVisibleItem) {
                messageView = lManager.findViewByPosition(msgPos);
            }
        }

        if (messageView == null) {
            return;
        }

        if (!message.isPlayed()) {
            ChatRoomManager.markMsgAsPlayed(this, message);
        }

        View mark = messageView.findViewById(R.id.otherPlayMark);
        if (mark != null){
            mark.setVisibility(View.GONE);
        }
        mark = messageView.findViewById(R.id.myPlayMark);
        if (mark != null){
            mark.setVisibility(View.GONE);
        }
        doPlayVoiceMail(message);
    }

    public void onReferenceSelected(String packetId) {
        // A blank id is ignored and leaves the current quote in place.
        if (!StringUtils.isBlank(packetId)) {
            //更新引用样式条
            onReferenceRemoved(null);
            this.mQuotePackageId = packetId;
            mReferenceOutPanel.setVisibility(View.VISIBLE);

            Message message = UCDBMessage.findMsgByPacketId(this, mQuotePackageId);
            QuoteItem item = MsgUtil.getQuoteItem(this, message);
            if (item != null) {
                String label = getString(R.string.chat_replying);
                String userName = item.getShortName();
                String time = item.getTimeShort();
                String msgContent = item.getMsgContent();
                // For example, with the replying label, name "Ann", time "10:05" and content "hi",
                // this gives the label followed by "Ann 10:05 hi".
                String content = label + userName + " " + time + " " + msgContent;
                SpannableString value = EmoticonUtils.getEmotionsString(this, mReferenceOutText.getLineHeight(), content, true, true);
                mReferenceOutText.setText(value);
            }
        }
    }

    public void onReferenceRemoved(String packageId) {
        // A null or blank id always clears the quote. A non-blank id clears it only when it
        // matches the current quote, ignoring case; any other id returns with nothing changed.
        if (StringUtils.isNotBlank(packageId)) {
            if (StringUtils.isNotBlank(mQuotePackageId) && mQuotePackageId.equalsIgnoreCase(packageId)) {
            }else {
                return;
            }
        }
        mReferenceOutPanel.setVisibility(View.GONE);
        mQuotePackageId = null;
    }

    public void onClickReferenceOut() {
        // Does nothing when no message is quoted.
        if (StringUtils.isNotBlank(mQuotePackageId))
            scrollOnPacketId(mQuotePackageId);
    }

    @Override
    public void cancelSentanceEdit() {

    }

    // <editor-fold defaultstate="collapsed" desc="class InputType">

    private static class InputType {

        static final int NOTHING = 0;

        static final int PHONE_ONLY = 1;

        static final int PHONE_VIDEO = 2;

        static final int PHONE_WITH_CHAT = 3;

        static final int NO_PHONE_WECHAT = 4;

        static final int NOTHING_DELETED = 5;

    }

    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="class DialogTag">

    private static class DialogTag {

        private static final String PHOTOREQUIRE = "photorequire";

        private static final String VIDEOREQUIRE = "videorequire";

    }

    //</editor-fold>


    // <editor-fold defaultstate="collapsed" desc="class WechatMenu">

    private static class WechatMenu {

        static final int WECHAT_DATA = 0;

        static final int WECHAT_CLOSE = 1;

        static final int WECHAT_TRANSFER = 2;

    }

    // </editor-fold>
}
