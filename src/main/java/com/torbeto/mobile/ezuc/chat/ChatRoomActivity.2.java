package com.torbeto.mobile.ezuc.chat;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.audio.AudioWavRecordUtils;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.DeletedContact;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.chat.action.MsgReadUnreadAction;
import com.torbeto.mobile.ezuc.chat.action.PreviewImageAction;
import com.torbeto.mobile.ezuc.chat.action.ShowInfoAction;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonCallback;
import com.torbeto.mobile.ezuc.chat.picker.Picture;
import com.torbeto.mobile.ezuc.chat.task.SendOutFileTask;
import com.torbeto.mobile.ezuc.chat.task.SendOutMediaTask;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.manager.DeletedContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;
import com.torbeto.mobile.ezuc.manager.action.PlayVoicemailRecordAction;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.ChatRoomUtil;
import com.torbeto.mobile.ezuc.util.ConferenceHelper;
import com.torbeto.mobile.ezuc.util.CustomerUtils;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.MobileAddressBookUtil;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarChatRoomController;
import com.torbeto.mobile.ezuc.voicemail.DeleteConfirm;
import com.torbeto.mobile.view.ToastUtil;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ChatRoomActivity extends UCBaseActivity implements View.OnClickListener,
        EmoticonCallback, ConferenceHelper.VerifyComplete, View.OnTouchListener,
        AudioWavRecordUtils.IAudioWavRecordCallback, DeleteConfirm.DeleteConfirmListener,
        PlayVoicemailRecordAction.VoicemailDialogHolder
{
    private TitleBarChatRoomController mTitleBar;

    private String chatId = null;
    private int mChatType;

    private TextView mTitleText;
    private ImageView mDatailInfoBtn;

    private int mInputType;

    private EditText edtTxt;

    private ChatRoomMsgAdapter mMessageAdapter;
    private ShowInfoAction mShowInfoAction;

    private MsgReadUnreadAction mMsgReadUnreadAction;
    private PreviewImageAction mPreviewImageAction;

    private TextView mHint;
    private ImageView mDisableNoticeView;
    private boolean mShowSite;

    private String mQuotePackageId;

    private TextView txtCountdown;
    private LinearLayout countdownLayout;
    private TextView wechatViewHistory;
    private boolean wechatViewHistoryShow = false;

    private long wechatExpireTime = 0;
    private String wechatSessionId = null;

    private TaskRunner mChooseFileTaskRunner;

    public final Handler mHandler = new Handler(Looper.getMainLooper());

    private void setTitleButton() {
        // The icon shown when notifications are turned off is set per chat. The hint is always
        // hidden here.
        if (UserDatabaseManager.isDisableNotification(this, chatId)) {
            mDisableNoticeView.setVisibility(View.VISIBLE);
        } else {
            mDisableNoticeView.setVisibility(View.GONE);
        }

        mHint.setVisibility(View.GONE);
    }

    public String getChatId() {
        return chatId;
    }

    public int getChatType() {
        return mChatType;
    }

    public boolean isShowSite() {
        return mShowSite;
    }

    public void addFromNameToMsg(final String name) {
        if (edtTxt.isEnabled()) {
            // The text watcher is detached while the mention is inserted, so it does not react to
            // this programmatic edit. It is attached again once the span is set.
            edtTxt.removeTextChangedListener(edtTxtWacher);

            int start = edtTxt.getSelectionStart();
            Editable edit = edtTxt.getText();

            edit.insert(start, "@" + name + " ");
            // The span runs from start to start + name.length() + 1, so it colours "@" plus the
            // name but not the trailing space. For "Ann" inserted at 5, the text "@Ann " fills
            // 5..9 and indices 5..8 are coloured.
            edit.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.DodgerBlue)), start,
                    start + name.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            edtTxt.addTextChangedListener(edtTxtWacher);

            showSendBtnHidePhoneBtn();
        }
    }

    public void addFromNameToMsgNoAt(final List<String> nameList) {
        if (edtTxt.isEnabled()) {
            // The watcher is detached around the whole batch of inserts and attached again once
            // the list is done.
            edtTxt.removeTextChangedListener(edtTxtWacher);

            Editable edit = edtTxt.getText();

            for (int idx = 0; idx < nameList.size(); idx++) {
                String name = nameList.get(idx);

                // The selection start is read again on each pass because inserting at the cursor
                // moves the cursor past the new text. The next name then lands after the previous
                // one. For ["Ann", "Bo"] with the cursor at 1, the second insert happens at 4.
                int start = edtTxt.getSelectionStart();

                if (idx == 0) {
                    edit.insert(start, name);
                    // The first name is inserted without "@", and its span starts one character
                    // before the cursor so it also colours the character already there. With the
                    // cursor at 1, "Ann" fills 1..3 and the span covers 0..3.
                    edit.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.DodgerBlue)),
                            start - 1, start + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    edit.insert(start, " @" + name);
                    // Later names are inserted as " @name", and the span skips the leading space.
                    // For "Bo" at 4, " @Bo" fills 4..7 and the span covers 5..7.
                    edit.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.DodgerBlue)),
                            start + 1, start + 2 + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            // A single trailing space separates the last name from whatever is typed next. It is
            // added only when at least one name was inserted.
            if (!nameList.isEmpty()) {
                edit.insert(edtTxt.getSelectionStart(), " ");
            }

            edtTxt.addTextChangedListener(edtTxtWacher);

            showSendBtnHidePhoneBtn();
        }
    }


    protected void sendMessage() {
        // This locks on the activity, so two send requests cannot read and clear the same input
        // text at once.
        synchronized (this) {
            long startTime = System.currentTimeMillis();
            String msg = edtTxt.getText().toString();

            // Input that is empty or only whitespace is dropped without sending anything.
            if (StringUtils.isBlank(msg.trim())) {
                return;
            }

            Log.d("ChatRoomActivity", "======SEND_MSG:" + msg);
            List<ChatReceiver> receivers = new ArrayList<>();
            receivers.add(new ChatReceiver(this.chatId));
            // The input, the quoted reference and the stored pending draft are cleared only when
            // the send succeeds. On failure the typed text stays in the field.
            if (ChatActionUtil.sendMessage(this, mQuotePackageId, receivers, msg)) {
                edtTxt.setText("");
                onReferenceRemoved(mQuotePackageId);

                UserDatabaseManager.deletePendingMessage(this, chatId);
            }
            Log.d("ChatRoomActivity", "======SEND_MSG Time Spend:" + (System.currentTimeMillis() - startTime));
        }
    }

    private void showChatRoomInformation() {
        hideSoftKeypad();
        mShowInfoAction.execute();
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    public void showMsgReadUnreadInformation(Message msg) {
        hideSoftKeypad();
        mMsgReadUnreadAction.setMessage(msg);
        mMsgReadUnreadAction.execute();
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    public void processChatRoomInfoResult(Bundle extras) {
        if (extras != null) {
            boolean isExit = extras.getBoolean("EXIT", false);
            String newChatroomId = extras.getString("chatRoomId");
            extras.getInt("callType");

            // EXIT takes precedence: if it is set, any new chat room id in the same result is
            // ignored.
            if (isExit) {
                Log.i("ChatRoomActivity", "exit chatroom!");
                leaveActivity(true);
            } else if (StringUtils.isNotBlank(newChatroomId)) {
                AppUtils.startChat(this, newChatroomId, null);
            }
        }
    }

    private void leaveActivity(boolean isClearData) {
        if (isClearData) {
            // Adapter data is cleared before finish(), and only when the caller asks for it.
            mMessageAdapter.cleanData();
        }
        finish();
        // This runs after finish() so the closing uses the reverse of the slide-in animation.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    public void onFileSelectionBack(ArrayList<Uri> checkedItems) {
        // Any earlier send task is torn down before a new runner is created, so only one file,
        // image or video batch is in flight through this field.
        if (mChooseFileTaskRunner != null) {
            mChooseFileTaskRunner.onDestroy();
        }
        mChooseFileTaskRunner = MyApplication.newTaskRunner();
        mChooseFileTaskRunner.executeAsync(new SendOutFileTask(getApplicationContext(), chatId,
                        checkedItems),
                counter -> {
                    // counter is the number of items left out because they exceed the upload size
                    // limit. The toast appears only when at least one was dropped.
                    if (counter > 0) {
                        ToastUtil.show(this,
                                getString(R.string.chat_validation_doc_maxsize_omitted,
                                        getResources().getQuantityString(R.plurals.fileCount, counter, counter),
                                        FileUtil.convertFileSizeDisplay(PreferencesUtil
                                                .getFileUploadUpperLimit(getApplicationContext()))), Toast.LENGTH_SHORT);
                    }
                });
    }

    public void onImageSelectionBack(ArrayList<Picture> checkedItems, boolean original, String typePrefix) {
        if (mChooseFileTaskRunner != null) {
            mChooseFileTaskRunner.onDestroy();
        }
        mChooseFileTaskRunner = MyApplication.newTaskRunner();
        mChooseFileTaskRunner.executeAsync(new SendOutMediaTask(getApplicationContext(),
                        chatId, checkedItems, original, typePrefix),
                counter -> {
                    if (counter > 0) {
                        ToastUtil.show(this,
                                getString(R.string.chat_validation_doc_maxsize_omitted,
                                        getResources().getQuantityString(R.plurals.fileCount, counter, counter),
                                        FileUtil.convertFileSizeDisplay(PreferencesUtil
                                                .getFileUploadUpperLimit(getApplicationContext()))), Toast.LENGTH_SHORT);
                    }
                });
    }

    public void onVideoSelectionBack(ArrayList<Picture> checkedItems) {
        if (mChooseFileTaskRunner != null) {
            mChooseFileTaskRunner.onDestroy();
        }
        mChooseFileTaskRunner = MyApplication.newTaskRunner();
        // Videos are always sent with original set to true and the "video" prefix.
        mChooseFileTaskRunner.executeAsync(new SendOutMediaTask(getApplicationContext(),
                        chatId, checkedItems, true,
                        "video"),
                counter -> {
                    if (counter > 0) {
                        ToastUtil.show(this,
                                getString(R.string.chat_validation_doc_maxsize_omitted,
                                        getResources().getQuantityString(R.plurals.fileCount, counter, counter),
                                        FileUtil.convertFileSizeDisplay(PreferencesUtil
                                                .getFileUploadUpperLimit(getApplicationContext()))), Toast.LENGTH_SHORT);
                    }
                });
    }

    public void onPreviewImage(ArrayList<Picture> checkedItems) {
        mPreviewImageAction.setPictureList(checkedItems);
        mPreviewImageAction.execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The room status is refreshed every time the activity becomes visible again, so title and
        // input panel follow changes made while it was hidden.
        updateChatRoomStatus("ONSTART ...");
    }

    private boolean enterChatRoomCheck() {
        // Types 1 and 2 can be entered only while the room has participants. Every other type is
        // always allowed.
        if (mChatType == 1) {
            return UCDBChatRoom.hasParticipants(this, this.chatId);
        } else if (mChatType == 2) {
            return UCDBChatRoom.hasParticipants(this, this.chatId);
        } else {
            return true;
        }
    }

    public void updateChatRoomStatus(String info) {
        Log.i("ChatRoomActivity", "updateChatRoomStatus"
                + " ===================================> " + info
                + " mChatType:" + mChatType);
        boolean enabledActionPermission = PreferencesUtil
                .hasChatActionPermission(this);
        // Drawables left on the title are cleared first. Without this, a channel icon from an
        // earlier customer state would stay after the type changes.
        mTitleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        if (mChatType == 3) {
            mInputType = 1;
            hideView(mDatailInfoBtn);
            if (this.chatId != null) {
                // An id of the form "A_@@_B" is split into its two parts, which are passed
                // separately to getPhoneNumDisp. Any other id is shown as it stands.
                if (this.chatId.contains("_@@_")) {
                    final String[] splitCid = this.chatId.split("_@@_");
                    mTitleText.setText(PhoneNoUtil.getPhoneNumDisp(this,
                            splitCid[0], splitCid[1]));
                } else {
                    mTitleText.setText(this.chatId);
                }
            }
        } else if (mChatType == 4) {
            mInputType = 2;
            hideView(mDatailInfoBtn);
            LiteContact saContact = ContactManager.getContact(this, this.chatId);
            ChatRoomInfo chatroom = ChatRoomManager.getChatRoom(this, this.chatId);
            String title = ChatRoomUtil.getLocationRoomTitle(this, chatroom, saContact, this.chatId);
            mTitleText.setText(title);
        } else if (mChatType == 5) {
            mInputType = 1;

            LiteMyContact contact = ContactManager.getExternalContact(this, this.chatId);
            if (contact != null) {
                showView(mDatailInfoBtn);
            } else {
                hideView(mDatailInfoBtn);
            }

            ChatRoomInfo chatroom = ChatRoomManager.getChatRoom(this, this.chatId);
            String title = ChatRoomUtil.getMyContactRoomTitle(this, chatroom, contact);
            mTitleText.setText(title);
            mChatType = 5;
        } else if (mChatType == 6) {
            mInputType = 1;
            // The detail button is shown only if the trimmed id resolves to a name in the address
            // book.
            String name = MobileAddressBookUtil.getName(this, JidUtil.trimMobileContactId(this.chatId));
            if (name != null) {
                showView(mDatailInfoBtn);
            } else {
                hideView(mDatailInfoBtn);
            }

            ChatRoomInfo chatroom = ChatRoomManager.getChatRoom(this, this.chatId);
            String title = ChatRoomUtil.getMobileContactRoomTitle(this, chatroom, name);
            mTitleText.setText(title);
            mChatType = 6;
        } else if (mChatType == 7) {
            mInputType = 0;
            hideView(mDatailInfoBtn);

            ChatRoomInfo chatroom = ChatRoomManager.getChatRoom(this, this.chatId);
            MessageChannel messageChannel = UCDBMessageChannel.getMessageChannelByJid(this, this.chatId);
            String title = ChatRoomUtil.getMessageChannelRoomTitle(this, chatroom, messageChannel, this.chatId);
            mTitleText.setText(title);
        } else if (mChatType == 0) {
            if (JidUtil.isBcAnnouncerJid(this.chatId)) {
                mInputType = 0;
                hideView(mDatailInfoBtn);
                mTitleText.setText(getString(R.string.app_name));
            } else if (JidUtil.isCustomerJid(this.chatId)) {
                // Customer rooms get input type 4 with action permission and 0 without it. The
                // detail button is shown in both cases.
                if (enabledActionPermission) {
                    mInputType = 4;
                } else {
                    mInputType = 0;
                }
                showView(mDatailInfoBtn);

                LiteCustomer customerInfo = CustomerManager.getCustomerInfo(this,
                        JidUtil.convertKey(this.chatId));
                String title = CustomerUtils.getCustomerTitleString(
                        this, this.chatId, customerInfo);
                mTitleText.setText(title);
                // Only customer types 0, 1 and 2 get a title icon. Other types keep the title
                // cleared above.
                if (customerInfo.getType() == 0) {
                    mTitleText.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.customer_title_wechat, 0);
                } else if (customerInfo.getType() == 1) {
                    mTitleText.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.customer_title_line, 0);

                } else if (customerInfo.getType() == 2) {
                    mTitleText.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.customer_title_webchat, 0);
                }

                // Any pending countdown tick is removed before a new one is posted. Otherwise
                // every status refresh would add another timer.
                mHandler.removeCallbacks(wechatCountdownTimer);
                if (CustomerManager.isValid(this, customerInfo)) {
                    wechatExpireTime = customerInfo.getExpireTime();
                    long timeLeft = wechatExpireTime - System.currentTimeMillis();
                    txtCountdown.setText(CustomerUtils.getExpireTime(this,
                            timeLeft));
                    // The first tick fires after 100 ms on the main looper.
                    mHandler.postDelayed(wechatCountdownTimer, 100);
                    if (customerInfo.isTransferred()) {
                        wechatViewHistory.setVisibility(View.VISIBLE);
                        if (wechatViewHistoryShow) {
                            wechatViewHistory
                                    .setText(R.string.wechat_present_chats);
                        } else {
                            wechatViewHistory
                                    .setText(R.string.wechat_history_log);
                        }
                        // The session id is recorded only for a valid, transferred customer.
                        wechatSessionId = customerInfo.getSessionId();
                    }
                } else {
                    // An expired or invalid customer hides the history toggle, resets its label,
                    // shows the default time and hides the countdown row.
                    wechatViewHistory.setVisibility(View.GONE);
                    wechatViewHistory.setText(R.string.wechat_history_log);
                    txtCountdown.setText(getString(R.string.common_default_time_short));
                    countdownLayout.setVisibility(View.GONE);
                }
            } else {
                List<String> participants = UCDBChatRoom.findChatRoomParticipants(this, this.chatId);
                LiteContact contact = null;
                // With no stored participants the chat id itself is looked up as the contact.
                // Otherwise the first participant is used.
                if (participants.isEmpty()) {
                    contact = ContactManager.getContact(this, this.chatId);
                } else {
                    contact = ContactManager.getContact(this, participants.get(0));
                }

                if (contact != null) {
                    if (enabledActionPermission) {
                        mInputType = 3;
                    } else {
                        mInputType = 2;
                    }
                    showView(mDatailInfoBtn);
                    mTitleText.setText(ContactManager.getContactShortName(this,
                            contact));
                } else {
                    // If there is no live contact, the deleted-contact record supplies the name.
                    // Failing that, the name is derived from the jid. The title notes that the
                    // contact no longer exists.
                    DeletedContact delContact = DeletedContactManager
                            .getDeletedContact(this, this.chatId);
                    String name;
                    if (delContact != null) {
                        name = DeletedContactManager.getContactShortName(this, delContact);
                    } else {
                        name = JidUtil.getJidName(this.chatId);
                    }

                    mInputType = 5;
                    hideView(mDatailInfoBtn);
                    String noContactInfo = getString(R.string.chat_title_with_note,
                            name,
                            getString(R.string.common_msg_not_exist));
                    mTitleText.setText(noContactInfo);
                }
            }
        } else if (mChatType == 1 || mChatType == 2) {
            if (enabledActionPermission)
                mInputType = 3;
            else
                mInputType = 1;
            showView(mDatailInfoBtn);

            ChatRoomInfo chatroom = ChatRoomManager.getChatRoom(this, this.chatId);

            // Conference jids take their room number from the static meetme lookup, and other
            // rooms from the regular one. The room number line and the smaller title size apply
            // only when that lookup returns a room.
            if (JidUtil.isConfJid(this.chatId)) {
                LiteConferenceRoom staticMeetmeInfo = MeetmeManager.getStaticMeetme(this, this.chatId);
                mTitleText.setText(ChatRoomUtil.getConfRoomTitle(this, chatroom, staticMeetmeInfo, false));
                if (staticMeetmeInfo != null) {
                    mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.textsize_activity_title_with_roomno));
                    TextView roomNoView = mTitleBar.getRoomNoView();
                    roomNoView.setText(getString(R.string.chat_room_number_display,
                            OutboundPrefixManager.getMeetmePrefix(this),
                            staticMeetmeInfo.getRoomNo()));
                    roomNoView.setVisibility(View.VISIBLE);
                }
            } else {
                LiteConferenceRoom meetmeInfo = MeetmeManager.getMeetme(this, this.chatId);
                mTitleText.setText(ChatRoomUtil.getChatRoomTitle(this, chatroom));
                if (meetmeInfo != null) {
                    mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.textsize_activity_title_with_roomno));
                    TextView roomNoView = mTitleBar.getRoomNoView();
                    roomNoView.setText(getString(R.string.chat_room_number_display,
                            OutboundPrefixManager.getMeetmePrefix(this),
                            meetmeInfo.getRoomNo()));
                    roomNoView.setVisibility(View.VISIBLE);
                }
            }
        }

        // This runs last so the panel reflects the mInputType chosen above. Chat types outside the
        // handled ones keep whatever mInputType was set before.
        configureInputPanel();
    }
}
