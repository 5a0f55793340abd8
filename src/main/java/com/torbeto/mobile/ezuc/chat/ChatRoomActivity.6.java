package com.torbeto.mobile.ezuc.chat;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.audio.AudioWavRecordUtils;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonCallback;
import com.torbeto.mobile.ezuc.chat.menu.DeleteMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.EmailTextAction;
import com.torbeto.mobile.ezuc.chat.menu.MenuAction;
import com.torbeto.mobile.ezuc.chat.menu.RecallMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.ShowReadDetailsMenuAction;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.event.ChagMsgPlayedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgChangedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgContentChangedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgDeletedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgReadEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgRecallEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgStatusChangedEvent;
import com.torbeto.mobile.ezuc.event.ChatRemoveFromChatRoomEvent;
import com.torbeto.mobile.ezuc.event.ChatRoomMsgClearEvent;
import com.torbeto.mobile.ezuc.event.ContactPhotoChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.event.MeetmeJoinEvent;
import com.torbeto.mobile.ezuc.event.MsgProgressingEvent;
import com.torbeto.mobile.ezuc.event.PhoneStateChangedEvent;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.action.PlayVoicemailRecordAction;
import com.torbeto.mobile.ezuc.manager.task.BadgeMsgUnreadCountTask;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.ConferenceHelper;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.voicemail.DeleteConfirm;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatRoomActivity extends UCBaseActivity implements View.OnClickListener, EmoticonCallback, ConferenceHelper.VerifyComplete,
        View.OnTouchListener, AudioWavRecordUtils.IAudioWavRecordCallback, DeleteConfirm.DeleteConfirmListener, PlayVoicemailRecordAction.VoicemailDialogHolder {
    private final static String TAG = "ChatRoomActivity";

    private String chatId;
    private String mRole;
    private boolean mRecordMode;
    private Toast mToast = null;
    private boolean isAtBottom;

    private Dialog mMenuDialog;//弹出的菜单项

    private TextView mBtnUnread;
    private TaskRunner msgCountTaskRunner;


    private ImageView mPhoneCallBtn;// dial / hang-up button
    private MenuAction mActivityResultAction;

    private ChatRoomMsgAdapter mMessageAdapter;

    private Message mLastMsg;

    /**
     * Builds the per-message menu in a fixed order: recall, read details, email, delete. Email and
     * delete are always present.
     */
    private void handlePunchcardMsgAction(Message message, int titleResId, boolean hasManagerCap) {

        // Any open menu is closed first so that only one menu dialog is held in mMenuDialog.
        dismissMenuDialog();

        List<MenuAction> menuList = new ArrayList<>(5);
        // Recall is offered only outside customer chats, to users with the manager capability, on
        // API 11 or later, and while the message is still within the recall deadline.
        if (!JidUtil.isCustomerJid(chatId) && hasManagerCap && ApiVersion.isApi11Later(this)) {
            // minutes elapsed since the message reached the server
            long prevAllowCurrentLength = ((System.currentTimeMillis() - message.getServerTime()) / 60000L);

            // Integer division truncates the elapsed minutes, so 119 999 ms counts as 1 minute,
            // and a deadline of 1 still allows the recall until the full 2 minutes have passed.
            if (prevAllowCurrentLength <= PreferencesUtil.getMsgRecallDeadline(this)) {
                menuList.add(new RecallMenuAction(this, message));
            }
        }

        if (hasManagerCap) {
            menuList.add(new ShowReadDetailsMenuAction(this, message));
        }

        menuList.add(new EmailTextAction(this, message));
        menuList.add(new DeleteMenuAction(this, message));

        mMenuDialog = DialogUtil.createMenuActionListViewDialog(this, getString(titleResId), menuList, (parent, view, position, id) -> {

            MenuAction action = menuList.get(position);
            // The chosen action is kept before it runs, so it is still reachable after the dialog
            // closes.
            mActivityResultAction = action;
            action.execute();
            dismissMenuDialog();
        });
    }


    @Override
    public void verifyComplete(String role, long meetmeRoomId, String jid) {
        // The role is stored before the status update so the update can use it.
        mRole = role;
        /* ok, verify complete, now update chatroom status */
        updateChatRoomStatus("VERIFY COMPLETE");
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_chat_room;
    }

    @Override
    protected int getTitleBarLayoutId() {
        return R.layout.view_titlebar_chatroom;
    }


    private void updatePhoto(final String jid) {
        // A null jid is ignored. Otherwise the list reloads only if it contains a message from
        // that jid.
        if (jid == null) {
            return;
        }

        if (mMessageAdapter != null && mMessageAdapter.containMsgJid(jid)) {
            mMessageAdapter.reload();
        }
    }


    public void refreshView() {
        mMessageAdapter.reload();
    }

    /**
     * Keyed by packetId. The entry is dropped whenever that message is deleted, recalled or has
     * its content changed.
     */
    public final ConcurrentHashMap<String, Long> lazyContentMap = new ConcurrentHashMap<>();


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(final ChatMsgChangedEvent event) {


        //更新badge
        doCalculateBadgeCount();

        if (event.isSelfSentOut()) {
            // the message was sent by this user
            onSelfSendOut();
            return;
        }

        // An empty jid list means the change applies to every room, so only a non-empty list that
        // omits this chat is skipped.
        if (!event.getJidList().isEmpty() && !event.hasJid(chatId)) {
            return;
        }


        loadNewMessages();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatMsgDeletedEvent event) {
        doCalculateBadgeCount();

        // Events for other rooms still refresh the badge but leave this list untouched.
        if (!chatId.equals(event.getRoomJid())) {
            return;
        }

        String packetId = event.getPacketId();
        if (StringUtils.isNotBlank(packetId)) {
            lazyContentMap.remove(packetId);

            if (mMessageAdapter != null) {
                mMessageAdapter.deleteMessage(packetId);
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatRoomMsgClearEvent event) {
        doCalculateBadgeCount();

        String roomJid = event.getRoomJid();
        // Clearing this room's messages closes the screen. A null room jid is ignored.
        if (roomJid != null && roomJid.equals(chatId)) {
            leaveActivity(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatMsgReadEvent event) {
        doCalculateBadgeCount();

        if (!chatId.equals(event.getRoomJid())) {
            return;
        }

        if (event.getPacketId() != null) {
            mMessageAdapter.reloadMessageByPacketId(event.getPacketId());
        } else if (event.getMsgId() != null) {
            mMessageAdapter.reloadMessageById(event.getMsgId());
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatMsgContentChangedEvent event) {

        // The bottom state is read before the row is reloaded. The list only follows to the bottom
        // if the user was already there.
        boolean wasAtBottom = isAtBottom;

        String packetId = event.getPacketId();
        if (StringUtils.isNotBlank(packetId)) {
            lazyContentMap.remove(packetId);

            if (mMessageAdapter != null) {
                mMessageAdapter.reloadMessageByPacketId(packetId);
            }
        }

        if (wasAtBottom) {
            checkAndScrollToBottom();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatMsgRecallEvent event) {
        doCalculateBadgeCount();

        String packetId = event.getPacketId();
        if (StringUtils.isNotBlank(packetId)) {
            lazyContentMap.remove(packetId);

            if (mMessageAdapter != null) {
                mMessageAdapter.reloadMessageByPacketId(packetId);
            }

            // If the recalled message is the one held as the latest incoming message, that message
            // is fetched again.
            if (mLastMsg != null && mLastMsg.getPacketId().equals(packetId)) {
                fetchLastNewIncomingMsg();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChagMsgPlayedEvent event) {
        doCalculateBadgeCount();

        //otherPLayMark
        String packetId = event.getPacketId();
        // -1 means the message is not in the adapter, and nothing is changed.
        final int index = mMessageAdapter.getMessagePos(packetId);

        if (index != -1) {

            LinearLayoutManager layoutManager = convertLayoutManager();

            View view = null;

            if (layoutManager != null) {
                int first = layoutManager.findFirstCompletelyVisibleItemPosition();
                int last = layoutManager.findLastCompletelyVisibleItemPosition();
                // Only rows that are completely visible are updated. The child index is counted
                // from the first completely visible row, e.g. first 10 and index 12 give child 2.
                if (index >= first && index <= last) {
                    view = layoutManager.getChildAt(index - first);
                }
            }

            if (view != null) {

                View otherPlayMark = view.findViewById(R.id.otherPlayMark);
                if (otherPlayMark != null) {
                    otherPlayMark.setVisibility(View.GONE);
                }

                View myPlayMark = view.findViewById(R.id.myPlayMark);
                if (myPlayMark != null) {
                    myPlayMark.setVisibility(View.GONE);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatMsgStatusChangedEvent event) {
        String jid = event.getChatRoomJid();
        String packetId = event.getPacketId();


        // A general status change reloads the whole list whatever room it names.
        if (event.isGeneral()) {
            mMessageAdapter.reload();
            return;
        }

        if (jid.equals(chatId)) {

            // The error toast appears only if this message was found and reloaded, the status is
            // UPLOAD_FAILED and the error text is not blank.
            if (mMessageAdapter.reloadMessageByPacketId(packetId) && "UPLOAD_FAILED".equals(event.getMsgStatus())) {

                String errorMsg = event.getErrorMsg();

                if (StringUtils.isNotBlank(errorMsg)) {
                    ToastUtil.show(this, errorMsg, Toast.LENGTH_SHORT);
                }
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatRemoveFromChatRoomEvent event) {

        if (!chatId.equals(event.getChatRoomJid())) {
            return;
        }

        // chat rooms are left directly, others only refresh their status
        if (JidUtil.isChatJid(chatId)) {
            leaveActivity(true);
        } else {
            updateChatRoomStatus("CHAT_REMOVEFROMCHATROOM_ACTION");
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(MsgProgressingEvent event) {
        int percent = event.getPercent();
        String receiverJid = event.getReceiverJid();
        String packetId = event.getPacketId();
        if (receiverJid == null || !receiverJid.equals(chatId)) {
            return;
        }


        final Message message = mMessageAdapter.getMessage(packetId);
        // Progress is drawn only for FILE messages whose row is currently laid out.
        // findViewByPosition returns null otherwise.
        if (message != null && message.getContentType() == Message.ContentType.FILE) {
            int messageIdx = mMessageAdapter.getMessagePos(packetId);

            LinearLayoutManager layoutManager = convertLayoutManager();
            View view = null;
            if (layoutManager != null) {
                view = layoutManager.findViewByPosition(messageIdx);
            }

            if (view != null) {

                ProgressBar pb = view.findViewById(R.id.progressBarMyImageProgress);

                pb.setProgress(percent);
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ContactPhotoChangedEvent event) {
        updatePhoto(event.getJid());
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(MeetmeJoinEvent event) {
        final LiteConferenceRoom meetme = MeetmeManager.getMeetme(this, chatId);
        if (meetme != null) {
            Long roomId = event.getRoomId();
            // The values are compared with longValue(), because == on two Long objects would
            // compare identity.
            if (roomId != null && roomId.longValue() == meetme.getRoomId().longValue()) {
                loadNewMessages();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(PhoneStateChangedEvent event) {
        Log.i(TAG, "ChatRoomActivity==========> line:" + event.getLine());

        // The state is taken from the agent's current call line, not from the line carried by the
        // event.
        CallLine crtLine = getPhoneAgent().getCurrentCallLine();
        switch (crtLine.getState()) {
            case OUTGOING_CALL:
            case INCOMING_CALL:
                stopAudioPlaying();
                break;
            case INCALL:
            case HOLD:
                mPhoneCallBtn.setBackgroundResource(R.drawable.chat_room_btn_hangup);
                break;
            case IDLE:
                mPhoneCallBtn.setBackgroundResource(R.drawable.chat_room_btn_dial);
                // A call that ends while in record mode switches record mode off.
                if (mRecordMode) {
                    switchRecordMode();
                }
                break;
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(final EventBusMessage event) {

        MessageChannel msgCha;

        switch (event.getTag()) {
            case 900:
                jumpToBottomFew();
                break;
            case 8300:
            case 8301:
            case 8302:
            case 9054:
            case 9055:
                doCalculateBadgeCount();
                break;
            case 2001:
                updateChatRoomStatus("LOGIN_SUCCEED_ACTION");
                break;
            case 4006:
                checkMoreFunBar();
                break;
            case 4201:
                updateChatRoomStatus("meetme event update");
                break;
            case 4203:
                updateChatRoomStatus("meetme phone prefix changed");
                break;
            case 6000:
                // Events without long data are ignored, because the channel id is needed for the
                // lookup.
                if (event.noLongData()) {
                    break;
                }

                // a media channel icon is changed
                msgCha = UCDBMessageChannel.getMessageChannelById(this, event.getLongData());
                if (msgCha != null) {
                    updatePhoto(msgCha.getJid());
                }
                break;

            case 2016:
                updateChatRoomStatus("permission changed");
                checkMoreFunBar();
                doCalculateBadgeCount();
                break;
            case 2013:
                updateChatRoomStatus("CHAT_DISCONNECTED_ACTION");
                break;
            case 4206:
                Log.i(TAG, "LOCK EVENT ");
                // The lock, unlock and 4205 events apply only when their room id matches the
                // meetme of this chat.
                if (event.noLongData()) {
                    break;
                }

                long meetmeRoomId = event.getLongData();
                LiteConferenceRoom meetme = MeetmeManager.getMeetme(this, chatId);
                if (meetme == null) {
                    break;
                }
                if (meetmeRoomId == meetme.getRoomId()) {
                    updateChatRoomStatus("WEB_MEET_ME_LOCK_EVENT");
                }
                break;

            case 4207:
                Log.i(TAG, "UNLOCK EVENT ");
                if (event.noLongData()) {
                    break;
                }
                meetmeRoomId = event.getLongData();
                meetme = MeetmeManager.getMeetme(this, chatId);
                if (meetme == null) {
                    break;
                }
                if (meetmeRoomId == meetme.getRoomId()) {
                    updateChatRoomStatus("WEB_MEET_ME_UNLOCK_EVENT");
                }
                break;
            case 4205:
                if (event.noLongData()) {
                    break;
                }
                meetmeRoomId = event.getLongData();
                meetme = MeetmeManager.getMeetme(this, chatId);
                if (meetme == null) {
                    break;
                }
                if (meetmeRoomId == meetme.getRoomId()) {
                    loadNewMessages();
                }
                break;
            case 8000:
                // This only affects customer chats. All other chats ignore it.
                if (!JidUtil.isCustomerJid(chatId)) {
                    break;
                }
                updateChatRoomStatus("EXPIRED_TIME_CHANGED");
                break;
            case 8001:
                mMessageAdapter.reload();
                break;
            case 8004:
                Log.i(TAG, "wechat WEB_CUSTOMER_HISTORY_LOG ");
                // Any pending toast is cancelled before the customer history log is shown.
                if (mToast != null) {
                    mToast.cancel();
                    mToast = null;
                }
                showCustomerHistoryLog();
                break;
            case 8202:
                String chatRoomJid = event.getStringData();
                // Only participant changes for this chat refresh the status. A null room jid is
                // ignored.
                if (chatRoomJid != null && chatRoomJid.equals(chatId)) {
                    updateChatRoomStatus("CHAT_PARTICIPANT_CHANGED_ACTION");
                }
                break;

            case 8501:
                String chatRoomId = event.getStringData();

                if (chatRoomId != null && chatRoomId.equals(chatId)) {
                    setTitleButton();
                }
                break;

            case 8503:
                updateChatRoomStatus("chat room event update");
                break;
        }
    }

    /**
     * Each call replaces the count runner. The earlier runner is shut down first, so only one
     * count task is held at a time.
     */
    private void doCalculateBadgeCount() {

        if (msgCountTaskRunner != null) {
            msgCountTaskRunner.onDestroy();
        }

        msgCountTaskRunner = MyApplication.newTaskRunner();

        BadgeMsgUnreadCountTask task = new BadgeMsgUnreadCountTask(this, chatId);
        msgCountTaskRunner.executeAsync(task, this::doUpdateBadgeUnreadCount);
    }

    private void doUpdateBadgeUnreadCount(Integer result) {
        if (result != null && result > 0) {
            // Counts above 99 are capped in the label, e.g. 150 shows "99+".
            String strCount = result > 99 ? "99+" : String.valueOf(result);

            if (mBtnUnread != null) {
                mBtnUnread.setVisibility(View.VISIBLE);
                mBtnUnread.setText(strCount);
            }
        } else {
            // A null or non-positive count resets the label to 0 and hides it.
            if (mBtnUnread != null) {
                mBtnUnread.setText(String.valueOf(0));
                mBtnUnread.setVisibility(View.GONE);
            }
        }
    }
}
