package com.torbeto.mobile.ezuc.chat;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RelativeLayout;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.audio.AudioWavRecordUtils;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonCallback;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonUtils;
import com.torbeto.mobile.ezuc.chat.menu.CopyMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.DeleteMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.EmailMediaAction;
import com.torbeto.mobile.ezuc.chat.menu.EmailTextAction;
import com.torbeto.mobile.ezuc.chat.menu.ExportMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.FaxMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.ForwardMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.MenuAction;
import com.torbeto.mobile.ezuc.chat.menu.MyVoiceCallbackMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.OtherVoiceCallbackMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.RecallMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.ReplyMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.ShowReadDetailsMenuAction;
import com.torbeto.mobile.ezuc.chat.task.ChatRoomMsgJumpToXMsgTask;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;
import com.torbeto.mobile.ezuc.manager.action.PlayVoicemailRecordAction;
import com.torbeto.mobile.ezuc.manager.task.MarkSpecificReadTask;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.ConferenceHelper;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.voicemail.DeleteConfirm;
import com.torbeto.mobile.view.DialogUtil;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class ChatRoomActivity extends UCBaseActivity implements
        View.OnClickListener,
        EmoticonCallback,
        ConferenceHelper.VerifyComplete,
        View.OnTouchListener,
        AudioWavRecordUtils.IAudioWavRecordCallback,
        DeleteConfirm.DeleteConfirmListener,
        PlayVoicemailRecordAction.VoicemailDialogHolder {

    private String chatId;
    private int mInputType;
    private boolean lastMsgShown;
    private Message mLastMsg;
    private ChatRoomMsgAdapter mMessageAdapter;

    private RecyclerView recyclerView;
    private EditText edtTxt;
    private RelativeLayout chatRoomMoreFuncArea;

    private String mQuotePackageId;

    private TaskRunner mLoadMsgTaskRunner;

    private Dialog mMenuDialog;

    private MenuAction mActivityResultAction;

    private boolean mInitialed;

    private ActivityResultLauncher<Intent> launcher;

    private boolean isPause = false;

    public void updateEmoticon(){
        // Restores the saved draft into the input and colors mention tokens. Only the first
        // occurrence of "@All" and of each participant's "@short name" is colored, because indexOf
        // finds one match.
        String pending = UserDatabaseManager.getPendingMessage(this, chatId);
        if(StringUtils.isNotBlank(pending)){
            SpannableString spanString = EmoticonUtils.getEmotionsInput(this, edtTxt.getLineHeight(), pending);
            // A null span result falls back to the plain draft text.
            edtTxt.append(spanString == null ? pending : spanString);
            // Indices are taken from the full text after append, so spans line up even if the
            // field already held text.
            String mString = edtTxt.getText().toString();
            int index = mString.indexOf("@All");
            if(index != -1){
                ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.DodgerBlue));
                edtTxt.getText().setSpan(fcs, index, index + "@All".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            List<LiteContact> contacts = new ArrayList<>();
            Set<String> participants = new HashSet<>();
            ChatRoomInfo info = UCDBChatRoom.getChatRoom(this, chatId);
            // Participants are looked up only when the room exists. Otherwise an empty set is
            // passed and no names are highlighted.
            if(info != null) {
                participants.addAll(UCDBChatRoom.findChatRoomParticipants(this, chatId));
            }
            contacts.addAll(UCDBContact.getContactsByJids(this, participants));
            for(LiteContact mc : contacts){
                String target = "@"+ContactManager.getContactShortName(this, mc);
                index = mString.indexOf(target);
                if(index != -1){
                    ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.DodgerBlue));
                    edtTxt.getText().setSpan(fcs, index, index + target.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            showSendBtnHidePhoneBtn();
        } else {
            edtTxt.setText("");
            hideSendBtnShowPhoneBtn();
        }
        // Listeners are attached in both branches, whether or not a draft existed.
        edtTxt.addTextChangedListener(edtTxtWacher);
        edtTxt.setOnClickListener(view -> hideMoreFunction());
        edtTxt.setOnFocusChangeListener((view, b) -> {
            if(b){
                hideMoreFunction();
            }
        });
    }

    @Override
    public void initialCompleted() {
        // This guard makes updateEmoticon run only once. That matters because it adds a text
        // watcher and listeners, and repeated calls would stack watchers.
        if(!mInitialed) {
            updateEmoticon();
            mInitialed = true;
        }
    }

    private void hideMoreFunction(){
        // Does nothing until initialization has completed, so focus or click events that fire
        // earlier leave the panel alone.
        if(mInitialed) {
            if (chatRoomMoreFuncArea.getVisibility() == View.VISIBLE) {
                chatRoomMoreFuncArea.setVisibility(View.GONE);
            }
        }
    }

    private void shakeItemView(int pos){
        // -1 means the message is not in the adapter, so there is nothing to scroll to or shake.
        if(pos == -1) return;
        LinearLayoutManager llm = convertLayoutManager();
        if(llm != null) {
            // Scrolls the target row to 100 px below the top, not flush with the edge.
            llm.scrollToPositionWithOffset(pos, 100);
        }
        // Posted so the lookup runs after the scroll has been laid out. Before that,
        // findViewByPosition can return null for the target row.
        recyclerView.post(() -> {
            if(llm != null) {
                View view = llm.findViewByPosition(pos);
                if (view != null) {
                    Animation ani = AnimationUtils.loadAnimation(this, R.anim.shake);
                    view.startAnimation(ani);
                }
                displayDateLabel();
                cancelDateLabel();
                checkFloatingPanelDisp();
            }
        });
    }

    /**
     * Scrolls to the message with the given packet id, loading it first if it is not in the message list.
     * @param packetId message packet id.
     */
    public void scrollOnPacketId(String packetId) {
        if(recyclerView == null) return;
        // If the message is already loaded, it is shaken at once. Otherwise an async load fetches
        // the surrounding messages first.
        int pos = mMessageAdapter.getMessagePos(packetId);
        if(pos != -1) {
            shakeItemView(pos);
            return;
        }
        loadAndJumpToPacket(packetId);
    }

    private void loadAndJumpToPacket(String packetId){
        // Any earlier load runner is destroyed first. Only the latest jump request can deliver
        // jumpToXMsgTaskDone, so an older, slower load cannot move the list afterwards.
        if(mLoadMsgTaskRunner != null){
            mLoadMsgTaskRunner.onDestroy();
        }
        mLoadMsgTaskRunner = MyApplication.newTaskRunner();
        mLoadMsgTaskRunner.executeAsync(
                new ChatRoomMsgJumpToXMsgTask(this, chatId, packetId),
                this::jumpToXMsgTaskDone);
    }

    private void jumpToXMsgTaskDone(ChatRoomMsgGroup group) {
        // The async result can arrive after the adapter or chat id is gone. In that case it is
        // dropped without touching the list.
        if(mMessageAdapter == null || chatId == null) return;

        // Timestamp tracking is reset before the loop, so handleMsgTimestamp only sees this
        // group's server times, in the task's order.
        cleanUpTimestamp();
        List<Message> msgs = group.getChatMsgList();
        if(msgs != null && !msgs.isEmpty()) {
            final List<Message> msgList = new Vector<>();
            List<Long[]> unreadIds = new ArrayList<>();
            for(int i = 0; i < msgs.size(); i++) {
                Message message = msgs.get(i);
                handleMsgTimestamp(message.getServerTime());
                // Each message is inserted at the front, so msgList ends up in the reverse of the
                // order the task returned. jumpTo depends on that reversed order.
                msgList.add(0, message);
                if(!message.isRead()){
                    Long[] ids = {message.getId(), message.getChatEventId()};
                    unreadIds.add(ids);
                }
            }

            // Loaded messages are marked read only while the activity is not paused. Each unread
            // entry is the pair {message id, chat event id}.
            if(!isPause){
                MarkSpecificReadTask higherMarkReadTask =
                        new MarkSpecificReadTask(this, chatId, unreadIds);
                TaskController.getInstance().addTask(higherMarkReadTask);
                higherMarkReadTask.start();
            }

            // getLastOne() == 1 marks a group that reaches the last message. mLastMsg is cleared
            // then, because that message is already in the list.
            if(group.getLastOne() == 1){
                lastMsgShown = true;
                mLastMsg = null;
            } else {
                lastMsgShown = false;
            }
            int pos = mMessageAdapter.jumpTo(msgList, group.getPacketIdToMoveTo());
            shakeItemView(pos);
        }
    }

    @Override
    public void handleStickerEvent(String uri) {
        // Synchronized so that concurrent sticker sends delete the draft and consume the quoted id
        // one at a time.
        synchronized(this){
            long start_time = System.currentTimeMillis();

            // Clear message draft
            UserDatabaseManager.deletePendingMessage(this, chatId);
            if(StringUtils.isNotBlank(uri)) {
                List<ChatReceiver> members = new ArrayList<>();
                members.add(new ChatReceiver(chatId));
                ChatActionUtil.sendMessage(this, mQuotePackageId, members, uri);
                // The quote is dropped after sending, so the next message is not sent as a reply
                // to the same packet.
                onReferenceRemoved(mQuotePackageId);
                Log.d("ChatRoomActivity", "======SEND_MSG Time Spend:" + (System.currentTimeMillis() - start_time));
            }
        }
    }

    public void deleteMsgFromCache(long msgId){
        if(mMessageAdapter != null) {
            mMessageAdapter.deleteMessage(msgId);
        }
    }

    void deleteForResend(Message message) {
        Log.i("ChatRoomActivity", "刪除訊息 " + chatId +"," +  message.getId());
        ChatRoomManager.clearSpecificChatMsg(this, message, true);
        if(mMessageAdapter != null) {
            mMessageAdapter.deleteMessage(message.getId());
        }
        // Only messages with a server event id (> 0) also get a remote mark and a server-side
        // delete. Local-only messages are removed from the cache and adapter alone.
        if (message.getChatEventId() > 0) {
            UCDBRemoteMark.addRemoteMark(this, 8, message.getChatEventId());
            getWebAgent().deleteChatEvent(message.getChatEventId());
        }
    }

    void showMyMessageMenu(Message message) {
        // Message types 2, 4, 5 and 11 share the same menu. Unlisted types show no menu at all.
        switch (message.getMsgType()){
            case 0:
                handleTextMsgAction(message, R.string.chat_title_my_msgs, true);
                break;
            case 1:
            case 6:
                handleAudioMsgAction(message, R.string.chat_title_my_msgs, true);
                break;
            case 2:
            case 4:
            case 5:
                handleBigMsgAction(message, R.string.chat_title_my_msgs, true);
                break;
            case 8:
                handleLocationMsgAction(message, R.string.chat_title_my_msgs, true);
                break;
            case 9:
                handlePunchcardMsgAction(message, R.string.chat_title_my_msgs, true);
                break;
            case 11:
                handleBigMsgAction(message, R.string.chat_title_my_msgs, true);
                break;
            default:
        }
    }

    /**
     * The reference is nulled after dismissal, so repeated calls are harmless and the next menu
     * starts clean.
     */
    private void dismissMenuDialog(){
        if(mMenuDialog != null){
            mMenuDialog.dismiss();
            mMenuDialog = null;
        }
    }

    void showMyVoiceMenu(Message message) {
        // Any open menu is closed first, so at most one menu dialog exists at a time.
        dismissMenuDialog();
        final List<MenuAction> actions = new ArrayList<>(5);
        actions.add(new MyVoiceCallbackMenuAction(this, message, false));
        // The video callback option needs a video license and an employee or location chat id.
        if (PreferencesUtil.hasVideoCallLicense(this)
                && (JidUtil.isEmployeeJid(chatId) || JidUtil.isLocationJid(chatId))) {
            actions.add(new MyVoiceCallbackMenuAction(this, message, true));
        }
        actions.add(new DeleteMenuAction(this, message));
        mMenuDialog = DialogUtil.createMenuActionListViewDialog(
                this, getString(R.string.chat_title_my_call_history), actions, (adapterView, view, pos, id) -> {
                    // The chosen action is kept in a field rather than a local, so it outlives the
                    // dialog that is dismissed right after.
                    mActivityResultAction = actions.get(pos);
                    mActivityResultAction.execute();
                    dismissMenuDialog();
                });
    }

    void showOtherVoiceMenu(Message message) {
        dismissMenuDialog();
        final List<MenuAction> actions = new ArrayList<>(5);
        actions.add(new OtherVoiceCallbackMenuAction(this, message, false));
        if (PreferencesUtil.hasVideoCallLicense(this)
                && (JidUtil.isEmployeeJid(chatId) || JidUtil.isLocationJid(chatId))) {
            actions.add(new OtherVoiceCallbackMenuAction(this, message, true));
        }
        actions.add(new DeleteMenuAction(this, message));
        mMenuDialog = DialogUtil.createMenuActionListViewDialog(
                this, getString(R.string.chat_title_received_call_history), actions, (adapterView, view, pos, id) -> {
                    mActivityResultAction = actions.get(pos);
                    mActivityResultAction.execute();
                    dismissMenuDialog();
                });
    }

    /**
     * Same type mapping as showMyMessageMenu, but titled for received messages, and the menus
     * leave out the own-message-only recall and read-details entries.
     */
    void showOtherMessageMenu(Message message) {
        switch (message.getMsgType()){
            case 0:
                handleTextMsgAction(message, R.string.chat_title_received_msgs, false);
                break;
            case 1:
            case 6:
                handleAudioMsgAction(message, R.string.chat_title_received_msgs, false);
                break;
            case 2:
            case 4:
            case 5:
                handleBigMsgAction(message, R.string.chat_title_received_msgs, false);
                break;
            case 8:
                handleLocationMsgAction(message, R.string.chat_title_received_msgs, false);
                break;
            case 9:
                handlePunchcardMsgAction(message, R.string.chat_title_received_msgs, false);
                break;
            case 11:
                handleBigMsgAction(message, R.string.chat_title_received_msgs, false);
                break;
            default:
        }
    }

    /**
     * Menu order follows insertion order: reply, recall, read details, copy, forward, export, fax,
     * email, delete. Recall and read details appear only for own messages.
     */
    private void handleBigMsgAction(Message message, int title, boolean isMyMsg) {
        dismissMenuDialog();
        final List<MenuAction> actions = new ArrayList<>();
        boolean chatEnabled = PreferencesUtil.hasChatActionPermission(this);
        // Reply needs chat permission, input type 3 and the API 29 check to all hold.
        if (chatEnabled && mInputType == 3
                && ApiVersion.isApi29Later(this)) {
            actions.add(new ReplyMenuAction(this, message));
        }
        // Recall is never offered in customer chats, whatever the message age.
        if (!JidUtil.isCustomerJid(chatId)
                && isMyMsg
                && ApiVersion.isApi11Later(this)
                && ((System.currentTimeMillis() - message.getServerTime()) / 60000)
                <= PreferencesUtil.getMsgRecallDeadline(this)) {
            actions.add(new RecallMenuAction(this, message));
        }
        if (isMyMsg) {
            actions.add(new ShowReadDetailsMenuAction(this, message));
        }
        // Copy is offered only when the message carries extra info text to copy.
        if (!TextUtils.isEmpty(message.getExtraMsgInfo())) {
            actions.add(new CopyMenuAction(this, message));
        }
        if (chatEnabled) {
            actions.add(new ForwardMenuAction(this, message, launcher));
        }
        actions.add(new ExportMenuAction(this, message));
        if (PreferencesUtil.isFaxEnabled(this)) {
            actions.add(new FaxMenuAction(this, message));
        }
        actions.add(new EmailMediaAction(this, message));
        actions.add(new DeleteMenuAction(this, message));
        mMenuDialog = DialogUtil.createMenuActionListViewDialog(
                this, getString(title), actions, (adapterView, view, pos, id) -> {
                    mActivityResultAction = actions.get(pos);
                    mActivityResultAction.execute();
                    dismissMenuDialog();
                });
    }

    /**
     * Audio messages get no copy, export, fax or email entries. Only reply, recall, read details,
     * forward and delete can appear.
     */
    private void handleAudioMsgAction(Message message, int title, boolean isMyMsg) {
        dismissMenuDialog();
        final List<MenuAction> actions = new ArrayList<>();
        boolean chatEnabled = PreferencesUtil.hasChatActionPermission(this);
        if (chatEnabled && mInputType == 3
                && ApiVersion.isApi29Later(this)) {
            actions.add(new ReplyMenuAction(this, message));
        }
        if (!JidUtil.isCustomerJid(chatId)
                && isMyMsg
                && ApiVersion.isApi11Later(this)
                && ((System.currentTimeMillis() - message.getServerTime()) / 60000)
                <= PreferencesUtil.getMsgRecallDeadline(this)) {
            actions.add(new RecallMenuAction(this, message));
        }
        if (isMyMsg) {
            actions.add(new ShowReadDetailsMenuAction(this, message));
        }
        if (chatEnabled) {
            actions.add(new ForwardMenuAction(this, message, launcher));
        }
        actions.add(new DeleteMenuAction(this, message));
        mMenuDialog = DialogUtil.createMenuActionListViewDialog(
                this, getString(title), actions, (adapterView, view, pos, id) -> {
                    mActivityResultAction = actions.get(pos);
                    mActivityResultAction.execute();
                    dismissMenuDialog();
                });
    }

    private void handleTextMsgAction(Message message, int title, boolean isMyMsg) {
        dismissMenuDialog();
        // Stickers and single-emoticon messages get neither copy nor email-text, since they hold
        // no plain text to copy.
        boolean showCopyBtn = !(EmoticonUtils.isStickerContent(this, message.getContent())
                || StringUtils.isNotBlank(EmoticonUtils.isSingleEmotionContent(this, message.getContent())));
        final List<MenuAction> actions = new ArrayList<>();
        boolean chatEnabled = PreferencesUtil.hasChatActionPermission(this);
        if (chatEnabled && mInputType == 3
                && ApiVersion.isApi29Later(this)) {
            actions.add(new ReplyMenuAction(this, message));
        }
        if (!JidUtil.isCustomerJid(chatId) && isMyMsg
                && ApiVersion.isApi11Later(this)
                && ((System.currentTimeMillis() - message.getServerTime()) / 60000)
                <= PreferencesUtil.getMsgRecallDeadline(this)) {
            actions.add(new RecallMenuAction(this, message));
        }
        if (isMyMsg) {
            actions.add(new ShowReadDetailsMenuAction(this, message));
        }
        if (showCopyBtn) {
            actions.add(new CopyMenuAction(this, message));
        }
        if (chatEnabled) {
            actions.add(new ForwardMenuAction(this, message, launcher));
        }
        if (showCopyBtn) {
            actions.add(new EmailTextAction(this, message));
        }
        actions.add(new DeleteMenuAction(this, message));
        mMenuDialog = DialogUtil.createMenuActionListViewDialog(
                this, getString(title), actions, (adapterView, view, pos, id) -> {
                    mActivityResultAction = actions.get(pos);
                    mActivityResultAction.execute();
                    dismissMenuDialog();
                });
    }

    /**
     * Location messages always offer email-text, with no copy entry.
     */
    private void handleLocationMsgAction(Message message, int title, boolean isMyMsg){
        dismissMenuDialog();
        final List<MenuAction> actions = new ArrayList<>(5);
        boolean chatEnabled = PreferencesUtil.hasChatActionPermission(this);
        if (chatEnabled && mInputType == 3
                && ApiVersion.isApi29Later(this)) {
            actions.add(new ReplyMenuAction(this, message));
        }
        if (!JidUtil.isCustomerJid(chatId) &&
                isMyMsg && ApiVersion.isApi11Later(this) &&
                ((System.currentTimeMillis() - message.getServerTime()) / 60000) <= PreferencesUtil.getMsgRecallDeadline(this)) {
            actions.add(new RecallMenuAction(this, message));
        }
        if (isMyMsg) {
            actions.add(new ShowReadDetailsMenuAction(this, message));
        }
        if (chatEnabled) {
            actions.add(new ForwardMenuAction(this, message, launcher));
        }
        actions.add(new EmailTextAction(this, message));
        actions.add(new DeleteMenuAction(this, message));
        mMenuDialog = DialogUtil.createMenuActionListViewDialog(
                this, getString(title), actions, (adapterView, view, pos, id) -> {
                    mActivityResultAction = actions.get(pos);
                    mActivityResultAction.execute();
                    dismissMenuDialog();
                });
    }
}
