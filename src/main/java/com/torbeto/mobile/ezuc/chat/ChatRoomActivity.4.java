package com.torbeto.mobile.ezuc.chat;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.action.AudioAction;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.audio.AudioWavRecordUtils;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.action.CameraAction;
import com.torbeto.mobile.ezuc.chat.action.ChooseFileAction;
import com.torbeto.mobile.ezuc.chat.action.LocationStartAction;
import com.torbeto.mobile.ezuc.chat.action.OpenGalleryPhotoAction;
import com.torbeto.mobile.ezuc.chat.action.OpenGalleryVideoAction;
import com.torbeto.mobile.ezuc.chat.action.VideoAction;
import com.torbeto.mobile.ezuc.chat.action.WechatAction;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonCallback;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonController;
import com.torbeto.mobile.ezuc.chat.task.ChatRoomMsgJumpToBottomDataTask;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.action.PlayVoicemailRecordAction;
import com.torbeto.mobile.ezuc.manager.task.MarkRemoteReadTask;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.ConferenceHelper;
import com.torbeto.mobile.ezuc.util.ContactCardUtils;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PlayAudioUtils;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.voicemail.DeleteConfirm;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.FlowLayout;
import com.torbeto.mobile.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class ChatRoomActivity extends UCBaseActivity implements View.OnClickListener, EmoticonCallback,
        ConferenceHelper.VerifyComplete, View.OnTouchListener, AudioWavRecordUtils.IAudioWavRecordCallback,
        DeleteConfirm.DeleteConfirmListener, PlayVoicemailRecordAction.VoicemailDialogHolder {

    private ConferenceHelper conferenceHelper;
    /**
     * Hides and clears the timeout hint; removed in onDestroy.
     */
    private final Runnable forceCompleteCountdownTimer = new Runnable() {
        @Override
        public void run() {
            mAudiotimeouthinttext.setVisibility(View.GONE);
            mAudiotimeouthinttext.setText("");
        }
    };
    private boolean lastMsgShown;
    private FlowLayout chatRoomMoreFuncMain;
    private RelativeLayout chatRoomMoreFuncArea;
    private RelativeLayout chatRoomEmotions;
    private TaskRunner mLoadMsgTaskRunner;
    private RecyclerView recyclerView;
    private CameraAction mCameraAction;
    private VideoAction mVideoAction;
    private OpenGalleryPhotoAction mOpenGalleryPhotoAction;
    private OpenGalleryVideoAction mOpenGalleryVideoAction;
    private LocationStartAction mLocationStartAction;
    private ChooseFileAction mChooseFileAction;
    private TaskRunner mChooseFileTaskRunner;
    private AudioWavRecordUtils mAudioRecordUtils;
    private ContactCardUtils mContactCard;
    private PlayAudioUtils mPlayAudioUtils;
    private EmoticonController mEmoticonController;
    private ChatRoomMsgAdapter mMessageAdapter;
    private WechatAction mWechatAction;
    private String chatId;
    private Dialog mPhoneDialog;
    private boolean mRecordMode;
    private TextView mAudiotimeouthinttext;
    private Dialog mPhotoDialog;
    private Message mLastMsg;
    private ImageView mPhoneCallBtn;
    private long endMsgTimestamp = -1;
    private long lastMsgTimestamp = -1;

    private CustomerHistoryLogAdapter customerHistoryLogAdapter;

    public static ArrayList<Message> customerHistoryList = null;

    /**
     * Adds an older page above the loaded messages. Unlike the bottom jump, messages keep the
     * order the data holds them in.
     */
    private void prependPreviousPageMsgs(final ChatRoomMsgData data) {
        // The adapter is null after onDestroy, so late page results are dropped.
        if (mMessageAdapter == null || chatId == null) {
            return;
        }

        List<Message> chatMsgList = data.getChatMsgList();
        if (chatMsgList == null || chatMsgList.isEmpty()) {
            return;
        }

        List<Message> tmpAppendChatMsgList = new Vector<>();
        for (int i = 0; i < chatMsgList.size(); i++) {
            Message msg = chatMsgList.get(i);
            handleMsgTimestamp(msg.getServerTime());
            tmpAppendChatMsgList.add(msg);
        }

        // 提供給adapter抓取畫面
        int newLastFirstScreenPos = mMessageAdapter.prependPrevMsgs(tmpAppendChatMsgList);
        // The adapter returns the position that was first on screen before the prepend, or -1;
        // scrolling to it with a 200 px offset keeps the same messages in view instead of jumping.
        if (newLastFirstScreenPos != -1) {
            LinearLayoutManager layoutManager = convertLayoutManager();
            if (layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(newLastFirstScreenPos, 200);
            }
        }
        checkFloatingPanelDisp();
    }

    /**
     * Destroying the previous runner first means only the latest bottom-jump request delivers its
     * result.
     */
    public void jumpToBottomFew() {
        if (mLoadMsgTaskRunner != null) {
            mLoadMsgTaskRunner.onDestroy();
        }
        mLoadMsgTaskRunner = MyApplication.newTaskRunner();
        mLoadMsgTaskRunner.executeAsync(new ChatRoomMsgJumpToBottomDataTask(this, chatId), this::jumToBottomTaskDone);

    }

    /**
     * Runs when a jump-to-bottom load finishes; the adapter and chatId checks skip results that
     * arrive after onDestroy has cleared the adapter.
     */
    private void jumToBottomTaskDone(final ChatRoomMsgGroup data) {
        if (chatId == null || mMessageAdapter == null) {
            return;
        }

        // This runs before the empty-list check, so even a load that returns no messages still
        // goes through it.
        cleanUpTimestamp();

        List<Message> chatMsgList = data.getChatMsgList();
        if (chatMsgList == null || chatMsgList.isEmpty()) {
            return;
        }

        List<Message> tmpAppendChatMsgList = new Vector<>();
        for (int i = 0; i < chatMsgList.size(); i++) {
            Message msg = chatMsgList.get(i);
            handleMsgTimestamp(msg.getServerTime());
            // Inserting each message at index 0 reverses the order the task returned, e.g. [m3,
            // m2, m1] becomes [m1, m2, m3] before it reaches loadLastFew.
            tmpAppendChatMsgList.add(0, msg);
        }
        //判斷tmpAppendChatMsgList是否已經最後一筆，這樣就要鎖住最後一筆
        if (data.getLastOne() == 1) {
            lastMsgShown = true;
            mLastMsg = null;
        } else {
            lastMsgShown = false;
        }

        // 提供給adapter抓取畫面
        int latestReqPos = mMessageAdapter.loadLastFew(tmpAppendChatMsgList, null);
        // -1 from the adapter means there is no position to scroll to.
        if (latestReqPos != -1) {
            // 捲到最新
            recyclerView.smoothScrollToPosition(latestReqPos);
        }
        checkFloatingPanelDisp();

    }


    /**
     * A value of -1 means no message seen yet. startMsgTimestamp keeps the earliest time,
     * endMsgTimestamp and lastMsgTimestamp the latest, e.g. times 50, 20, 80 give start 20 and
     * end/last 80. A server time of exactly -1 is indistinguishable from unset.
     */
    private void handleMsgTimestamp(long msgTime) {
        if (startMsgTimestamp == -1) {
            startMsgTimestamp = msgTime;
        } else {
            if (msgTime < startMsgTimestamp) {
                startMsgTimestamp = msgTime;
            }
        }

        if (endMsgTimestamp == -1) {
            endMsgTimestamp = msgTime;
        } else {
            if (msgTime > endMsgTimestamp) {
                endMsgTimestamp = msgTime;
            }
        }

        if (lastMsgTimestamp == -1) {
            lastMsgTimestamp = msgTime;
        } else {
            if (msgTime > lastMsgTimestamp) {
                lastMsgTimestamp = msgTime;
            }
        }
    }

    private long startMsgTimestamp = -1;

    public final Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean isPause = false;

    public final ConcurrentHashMap<String, Long> lazyContentMap = new ConcurrentHashMap<>();


    private String mRole;


    @Override
    public void onResume() {
        super.onResume();
        isPause = false;
        CallLine callLine = getPhoneAgent().getCurrentCallLine();
        Log.i("ChatRoomActivity", "ChatRoomActivity onResume phone state:" + callLine.getState());
        // States other than those listed leave the call button as it was.
        switch (callLine.getState()) {
            case IDLE: {
                mPhoneCallBtn.setEnabled(true);
                mPhoneCallBtn.setBackgroundResource(R.drawable.chat_room_btn_dial);
            }
            break;
            case OUTGOING_CALL:
            case INCALL:
            case HOLD: {
                mPhoneCallBtn.setEnabled(true);
                mPhoneCallBtn.setBackgroundResource(R.drawable.chat_room_btn_hangup);
            }
            break;
        }

        // The map is concurrent, so an entry can be removed between reading the keys and calling
        // get; the null check covers that.
        for (String id : lazyContentMap.keySet()) {
            Long updateTimestamp = lazyContentMap.get(id);
            if (updateTimestamp != null) {
                ChatRoomManager.checkLazyLoad(this, updateTimestamp);
            }
        }
        onShow();
        LiteConferenceRoom lightMeetme = MeetmeManager.getMeetme(this, chatId);
        if (lightMeetme != null) {
            getWebAgent().queryMeetMeListUser(lightMeetme.getRoomId());
        }
        setTitleButton();
    }


    private void markAllUnreadMsg() {
        // The task is registered with TaskController before it starts.
        MarkRemoteReadTask markRemoteReadTask = new MarkRemoteReadTask(this, chatId);
        TaskController.getInstance().addTask(markRemoteReadTask);
        markRemoteReadTask.start();
    }


    /**
     * Both runnables are removed so a pending countdown cannot touch views after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();


        if (mChooseFileTaskRunner != null) {
            mChooseFileTaskRunner.onDestroy();
            mChooseFileTaskRunner = null;
        }

        if (conferenceHelper != null) {
            conferenceHelper.destroy();
        }

        cleanAllTask();

        if (mContactCard != null) {
            mContactCard.dismiss();
            mContactCard = null;
        }

        if (mEmoticonController != null) {
            mEmoticonController.destroy();
            mEmoticonController = null;
        }
        if (mPhoneDialog != null) {
            mPhoneDialog.dismiss();
            mPhoneDialog = null;
        }

        if (mPlayAudioUtils != null) {
            mPlayAudioUtils.onDestroy();
            mPlayAudioUtils = null;
        }

        mHandler.removeCallbacks(wechatCountdownTimer);
        mHandler.removeCallbacks(forceCompleteCountdownTimer);

        // These are static, so clearing them keeps the next chat room from seeing this one's
        // history data.
        customerHistoryList = null;

        if (mMessageAdapter != null) {
            mMessageAdapter.destroy();
            mMessageAdapter = null;
        }

        if (customerHistoryLogAdapter != null) {
            customerHistoryLogAdapter.destroy();
            customerHistoryLogAdapter = null;
        }

        CustomerManager.historyLogTempData = null;


    }

    public void onClickPopMoreButton(View view) {
        hideSoftKeypad();
        // The 200 ms delay lets the panel change follow the keypad hide request rather than happen
        // in the same pass.
        mHandler.postDelayed(() -> {
            // With the area open on the main panel, the button closes it; open on emoticons, it
            // switches to the main panel and stays open.
            if (chatRoomMoreFuncArea.getVisibility() == View.VISIBLE) {
                if (chatRoomMoreFuncMain.getVisibility() == View.VISIBLE)
                    chatRoomMoreFuncArea.setVisibility(View.GONE);
            } else {
                chatRoomMoreFuncArea.setVisibility(View.VISIBLE);
                chatRoomMoreFuncArea.setBackgroundColor(ContextCompat.getColor(this, R.color.chat_room_more_func_area));
                checkAndScrollToBottom();
            }
            chatRoomMoreFuncMain.setVisibility(View.VISIBLE);
            chatRoomEmotions.setVisibility(View.GONE);
        }, 200);
    }

    public void onClickEmoBtn(View view) {
        hideSoftKeypad();
        mHandler.postDelayed(() -> {
            // Mirrors the more-button toggle: a second press on emoticons closes the area and
            // resets it to the main panel for next time.
            if (chatRoomMoreFuncArea.getVisibility() == View.VISIBLE) {
                if (chatRoomEmotions.getVisibility() == View.VISIBLE) {
                    chatRoomMoreFuncArea.setVisibility(View.GONE);
                    chatRoomMoreFuncArea.setBackgroundColor(ContextCompat.getColor(this, R.color.chat_room_more_func_area));
                    chatRoomMoreFuncMain.setVisibility(View.VISIBLE);
                    chatRoomEmotions.setVisibility(View.GONE);
                } else {
                    chatRoomMoreFuncArea.setBackgroundColor(ContextCompat.getColor(this, R.color.chat_room_emotions_area));
                    chatRoomMoreFuncMain.setVisibility(View.GONE);
                    chatRoomEmotions.setVisibility(View.VISIBLE);
                }
            } else {
                chatRoomMoreFuncArea.setVisibility(View.VISIBLE);
                chatRoomMoreFuncArea.setBackgroundColor(ContextCompat.getColor(this, R.color.chat_room_emotions_area));
                chatRoomMoreFuncMain.setVisibility(View.GONE);
                chatRoomEmotions.setVisibility(View.VISIBLE);
                checkAndScrollToBottom();
            }
        }, 200);
    }

    public void onClickSendFile(View view) {
        mHandler.postDelayed(() -> mChooseFileAction.execute(), 200);
    }

    /**
     * A dialog already showing is left alone, so repeated taps do not stack dialogs.
     */
    public void onClickSendImage(View view) {
        if (mPhotoDialog != null) {
            if (mPhotoDialog.isShowing()) {
                return;
            } else {
                mPhotoDialog.dismiss();
                mPhotoDialog = null;
            }
        }

        mPhotoDialog = DialogUtil.showSimpleDialog(ChatRoomActivity.this, getString(R.string.chat_title_image_source));
        // The tag "photorequire" is what onClick matches to route album (negative) and camera
        // (positive) choices.
        DialogUtil.setButton("photorequire", mPhotoDialog, getString(R.string.chat_media_source_albrm), this, getString(R.string.chat_media_source_image_camera), this);
    }

    public void onClickSendVideo(View view) {
        if (mPhotoDialog != null) {
            if (mPhotoDialog.isShowing()) {
                return;
            } else {
                mPhotoDialog.dismiss();
                mPhotoDialog = null;
            }
        }

        CallLine currentCallLine = getPhoneAgent().getCurrentCallLine();
        // Video sources are offered only when no call is active.
        if (currentCallLine.getState() == CallState.IDLE) {
            mPhotoDialog = DialogUtil.showSimpleDialog(ChatRoomActivity.this, getString(R.string.chat_title_video_source));
            DialogUtil.setButton("videorequire", mPhotoDialog, getString(R.string.chat_media_source_albrm), this, getString(R.string.chat_media_source_video_camera), this);
        } else {
            ToastUtil.show(view.getContext(), getString(R.string.chat_notice_incall_video_disabled), Toast.LENGTH_SHORT);
        }

    }

    public void onClickSendAudio(View view) {
        permissionAction = new AudioAction(this);
        checkVoiceRecordPermission();
    }

    /**
     * Any running recording and its countdown are stopped before the mode changes.
     */
    public void doRunSendAudioAction() {
        mAudioRecordUtils.cancelRecordAudio();
        mAudiotimeouthinttext.setVisibility(View.GONE);
        mHandler.removeCallbacks(recordingCountdownTimer);
        CallLine currentCallLine = getPhoneAgent().getCurrentCallLine();
        if (currentCallLine.getState() == CallState.IDLE) {
            switchRecordMode();
            chatRoomMoreFuncArea.setVisibility(View.GONE);
        } else {
            ToastUtil.show(this, getString(R.string.chat_notice_incall_audio_disabled), Toast.LENGTH_SHORT);
            // During a call, record mode is left and the function area is shown again instead.
            if (mRecordMode) {
                switchRecordMode();
                chatRoomMoreFuncArea.setVisibility(View.VISIBLE);
                checkAndScrollToBottom();
            }
        }
    }

    public void onClickSendButton(View view) {
        sendMessage();
    }

    public void onClickStartLocation(View view) {
        hideSoftKeypad();
        mHandler.postDelayed(() -> {
            setPermissionAction(mLocationStartAction);
            checkLocationPermission();
        }, 200);
    }


    public void stopAudioPlaying() {
        if (getPlayAudioUtils().isPlaying()) {
            getPlayAudioUtils().stop(false);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Dialogs are dismissed before state is saved; the role is saved only when it is not
        // blank.
        if (mEmoticonController != null) {
            mEmoticonController.dismissAllDialog();
        }

        if (mContactCard != null) {
            mContactCard.dismiss();
        }

        if (StringUtils.isNotBlank(mRole)) {
            outState.putString("role", mRole);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        Log.i("ChatRoomActivity", "onClick:" + view.getTag());
        int id = view.getId();
        if (id == R.id.negativebtn) {
            Object o = view.getTag();


            // These tags must match the ones passed to DialogUtil.setButton in onClickSendImage
            // and onClickSendVideo.
            if ("photorequire".equals(o)) {
                dismissPhotoDialog();
                setPermissionAction(mOpenGalleryPhotoAction);
                checkImageVideoPermission();
                return;
            } else if ("videorequire".equals(o)) {
                dismissPhotoDialog();
                setPermissionAction(mOpenGalleryVideoAction);
                checkImageVideoPermission();
                return;
            }

        } else if (id == R.id.positivebtn) {
            Object o = view.getTag();
            if ("photorequire".equals(o)) {
                dismissPhotoDialog();
                setPermissionAction(mCameraAction);
                checkCameraAndStoragePermission();
                return;

            } else if ("videorequire".equals(o)) {
                dismissPhotoDialog();
                setPermissionAction(mVideoAction);
                checkCameraRecordAndStoragePermission();
                return;
            }
        } else {
            // Views reaching this branch carry a String jid tag, or no tag.
            Object o = view.getTag();
            String userJid = PreferencesUtil.getUserJid(this);
            if (o != null) {
                // open contact_info or contact_card / conference
                String jid = (String) o;
                // The user's own jid always opens contact info, whatever the chat type.
                if (o.equals(userJid)) {
                    AppUtils.startContactInfo(ChatRoomActivity.this, jid);
                    return;
                }

                if (JidUtil.isChatConfJid(chatId)) {
                    mContactCard.show(jid);
                } else if (JidUtil.isCustomerJid(chatId)) {
                    mWechatAction.startInfo();
                } else if (JidUtil.isAPIUserJid(chatId) || JidUtil.isLocationJid(chatId)) {
                    return;
                } else {
                    // In a one-to-one chat, contact info opens only for a contact found locally.
                    if (ContactManager.getContact(this, jid) != null) {
                        AppUtils.startContactInfo(ChatRoomActivity.this, jid);
                    }
                }
            }
        }
    }

    private void dismissPhotoDialog() {
        if (mPhotoDialog != null) {
            mPhotoDialog.dismiss();
            mPhotoDialog = null;
        }
    }

}
