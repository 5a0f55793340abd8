package com.torbeto.mobile.ezuc.contacthistory;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.adapter.ChatMsgSearchAdapter;
import com.torbeto.mobile.ezuc.bean.ChatMsgSearchSingleDetail;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.DeletedContact;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.event.ChagMsgPlayedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgChangedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgDeletedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgReadEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgRecallEvent;
import com.torbeto.mobile.ezuc.event.ChatRoomMsgClearEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.manager.DeletedContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.manager.task.BadgeMsgUnreadCountTask;
import com.torbeto.mobile.ezuc.util.ChatRoomUtil;
import com.torbeto.mobile.ezuc.util.CustomerUtils;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.MobileAddressBookUtil;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;
import com.torbeto.mobile.ezuc.util.TitleBarChatRoomController;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatMsgSearchActivity extends UCBaseActivity {

    private String mChatId;
    private int mChatType;

    private RecyclerView mRecycleView;

    private ChatMsgSearchAdapter mAdapter;
    private TitleBarChatRoomController mTitleBar;

    private TextView mBtnUnread;

    private TaskRunner mUpdateTaskRunner;

    private String mSearchKey;

    private TextView mTitleText;

    private TaskRunner msgCountTaskRunner;

    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_chat_msg_search;
    }

    @Override
    protected void initialView(Bundle savedInstanceState) {
        final Intent intent = getIntent();

        mChatId = intent.getStringExtra("chatId");
        mSearchKey = intent.getStringExtra("searchKey");

        final ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(this, mChatId);
        if(roomInfo == null){
            throw new RuntimeException("chatroom " + mChatId + " not exist");
        }
        mChatType = roomInfo.getType();

        initialGlobalView();
        updateChatRoomStatus();
        doCalculateBadgeCount();

        mAdapter = new ChatMsgSearchAdapter(this, (position) -> {
                    final Object itemObj = mAdapter.getItem(position);
                    if (itemObj instanceof ChatMsgSearchSingleDetail) {
                        final ChatMsgSearchSingleDetail item = (ChatMsgSearchSingleDetail) itemObj;
                        openChatroom(item.getMsg(), mAdapter.getSearchKey());

                    }
                }
        );


        mRecycleView = findViewById(R.id.recycleview);
        mRecycleView.setLayoutManager(new LinearLayoutManager(this));
        mRecycleView.setAdapter(mAdapter);

        refreshMsgList();

    }

    private void openChatroom(final Message msg, String searchKey) {
        if (msg == null) {
            return;
        }
        Intent intent = new Intent(this, ChatRoomActivity.class);
        final Bundle bundle = new Bundle();

        ChatRoomManager.checkAndGenerateChatRoomData(this, msg.getChatRoomJid(), null, false);

        bundle.putString("chatId", msg.getChatRoomJid());
        if (StringUtils.isNotBlank(searchKey)) {
            bundle.putString("searchKey", searchKey.trim());
        }
        bundle.putString("targetPacketId", msg.getPacketId());
        intent.putExtras(bundle);

        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }


    private void refreshMsgList() {
        if (mUpdateTaskRunner != null) {
            mUpdateTaskRunner.onDestroy();
        }

        final ChatMsgSearchTask updateMsgListTask = new ChatMsgSearchTask(this, mChatId, mSearchKey);

        mUpdateTaskRunner = MyApplication.newTaskRunner();
        mUpdateTaskRunner.executeAsync(updateMsgListTask, this::onLoadFinished);
    }

    public void onLoadFinished(final ChatMsgSearchData msgData) {

        if (mAdapter == null) {
            return;
        }

        mAdapter.setData(msgData);
    }

    private void updateChatRoomStatus() {

        mTitleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        if (mChatType == 3) {

            if (mChatId != null) {
                if (mChatId.contains("_@@_")) {
                    String[] values = mChatId.split("_@@_");
                    mTitleText.setText(PhoneNoUtil.getPhoneNumDisp(this, values[0], values[1]));
                } else {
                    mTitleText.setText(mChatId);
                }
            }
        } else if (mChatType == 4) {
            LiteContact sender = ContactManager.getContact(this, mChatId);
            ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(this, mChatId);
            String roomName = ChatRoomUtil.getLocationRoomTitle(this, roomInfo, sender, mChatId);
            mTitleText.setText(roomName);
        } else if (mChatType == 5) {
            LiteMyContact sender = ContactManager.getExternalContact(this, mChatId);
            ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(this, mChatId);
            String roomName = ChatRoomUtil.getMyContactRoomTitle(this, roomInfo, sender);
            mTitleText.setText(roomName);
        } else if (mChatType == 6) {
            long contactId = JidUtil.trimMobileContactId(mChatId);
            String name = MobileAddressBookUtil.getName(this, contactId);
            ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(this, mChatId);
            name = ChatRoomUtil.getMobileContactRoomTitle(this, roomInfo, name);
            mTitleText.setText(name);
        } else if (mChatType == 7) {

            final ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(this, mChatId);
            MessageChannel messageChannel = UCDBMessageChannel.getMessageChannelByJid(this, mChatId);
            String name = ChatRoomUtil.getMessageChannelRoomTitle(this, roomInfo, messageChannel, mChatId);
            mTitleText.setText(name);
        } else if (mChatType == 0) {
            if (JidUtil.isBcAnnouncerJid(mChatId)) {
                mTitleText.setText(getString(R.string.app_name));

            } else if (JidUtil.isCustomerJid(mChatId)) {

                final LiteCustomer customer = CustomerManager.getCustomerInfo(this, JidUtil.convertKey(mChatId));
                String customerName = CustomerUtils.getCustomerTitleString(this, mChatId, customer);
                mTitleText.setText(customerName);
                if (customer.getType() == 0) {
                    mTitleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.customer_title_wechat, 0);
                } else if (customer.getType() == 1) {
                    mTitleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.customer_title_line, 0);
                } else if (customer.getType() == 2) {
                    mTitleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.customer_title_webchat, 0);
                }
            } else {
                final List<String> chatRoomParticipants = UCDBChatRoom.findChatRoomParticipants(this, mChatId);
                LiteContact sender;

                if (chatRoomParticipants.isEmpty()) {
                    sender = ContactManager.getContact(this, mChatId);
                } else {
                    sender = ContactManager.getContact(this, chatRoomParticipants.get(0));
                }
                if (sender != null) {
                    mTitleText.setText(ContactManager.getContactShortName(this, sender));
                } else {
                    final DeletedContact deletedContact = DeletedContactManager.getDeletedContact(this, mChatId);
                    final String senderName;
                    if (deletedContact != null) {
                        senderName = DeletedContactManager.getContactShortName(this, deletedContact);
                    } else {
                        senderName = JidUtil.getJidName(mChatId);
                    }
                    mTitleText.setText(this.getString(R.string.chat_title_with_note, senderName, this.getString(R.string.common_msg_not_exist)));
                }
            }
        } else if (mChatType == 1 || mChatType == 2) {

            final ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(this, mChatId);

            if (JidUtil.isConfJid(mChatId)) {
                final LiteConferenceRoom myMeetme = MeetmeManager.getStaticMeetme(this, mChatId);
                String roomName = ChatRoomUtil.getConfRoomTitle(this, roomInfo, myMeetme, false);
                mTitleText.setText(roomName);

                if (myMeetme != null) {
                    // 設置 title small size
                    mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_activity_title_with_roomno));
                    TextView roomNoView = mTitleBar.getRoomNoView();
                    roomNoView.setText(OutboundPrefixManager.getMeetmePrefix(this) + myMeetme.getRoomNo());
                    roomNoView.setVisibility(View.VISIBLE);
                }
            } else {
                final LiteConferenceRoom conf = MeetmeManager.getMeetme(this, mChatId);
                String roomName = ChatRoomUtil.getChatRoomTitle(this, roomInfo);
                mTitleText.setText(roomName);

                if (conf != null) {
                    mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_activity_title_with_roomno));
                    TextView roomNoView = mTitleBar.getRoomNoView();
                    roomNoView.setText(OutboundPrefixManager.getMeetmePrefix(this) + conf.getRoomNo());
                    roomNoView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void onEventChanged() {
        refreshMsgList();
        doCalculateBadgeCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatMsgChangedEvent event) {
        onEventChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatMsgDeletedEvent event) {
        onEventChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatRoomMsgClearEvent event) {
        onEventChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(final ChatMsgReadEvent event) {
        doCalculateBadgeCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(final ChatMsgRecallEvent event) {
        onEventChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(final ChagMsgPlayedEvent event) {
        doCalculateBadgeCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage event) {
        final int tag = event.getTag();

        switch (tag) {
            case 2016:
            case 9055: {
                doCalculateBadgeCount();
            }
            break;

        }
    }

    private void doCalculateBadgeCount() {
        if (msgCountTaskRunner != null) {
            msgCountTaskRunner.onDestroy();
        }
        BadgeMsgUnreadCountTask unreadCountTask = new BadgeMsgUnreadCountTask(this, mChatId);

        msgCountTaskRunner = MyApplication.newTaskRunner();
        msgCountTaskRunner.executeAsync(unreadCountTask, this::doUpdateBadgeUnreadCount);
    }


    private void doUpdateBadgeUnreadCount(Integer unreadCount) {

        if (unreadCount != null && unreadCount > 0) {
            String unread = null;
            if (unreadCount > 99) {
                unread = "99+";
            } else {
                unread = String.valueOf(unreadCount);
            }

            if (mBtnUnread != null) {
                mBtnUnread.setVisibility(View.VISIBLE);
                mBtnUnread.setText(unread);
            }
        } else {
            if (mBtnUnread != null) {
                mBtnUnread.setText(String.valueOf(0));
                mBtnUnread.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected int getTitleBarLayoutId() {
        return R.layout.view_titlebar_chatroom;
    }

    private void initialGlobalView() {
        this.getSearchBarController().showSearch(false);

        mTitleBar = this.getTitleBarChatRoomController();
        mTitleBar.reset();
        mTitleBar.enableNaviBackGroup(v -> onBackClicked());

        mBtnUnread = mTitleBar.enableUnreadBtn(v -> onBackClicked());
        mTitleText = mTitleBar.getRoomTitle();
    }

    private void onBackClicked() {
        leaveActivity();
    }

    private void leaveActivity() {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 進來更新資料
        refreshMsgList();
        doCalculateBadgeCount();
    }
}
