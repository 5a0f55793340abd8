/*
 * Shows, for one chat message, which room members have read it and which have not, as two tabs
 * over a single MsgReadFragment. initialView takes the room and packet ids from the intent, builds
 * both lists from the local database, shows them, and only then asks the server for fresh reader
 * times. When the matching EventBus reply arrives on the main thread, the lists are rebuilt and
 * the fragment is told to reload. The fragment pulls its rows through getReadList, so mShowUnread
 * alone decides which list it sees.
 */
package com.torbeto.mobile.ezuc.chat;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ContactReadTime;
import com.torbeto.mobile.ezuc.bean.MsgReaderTime;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBReaderLog;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Who has read one message (extras "roomJID" and "chatPacketId") and which room members have not.
 * Reads come from the local reader log, refreshed by chat.getReaderTime; the answer arrives as tag
 * 8508 with the packet id.
 */
public class MsgReadUnreadInformationActivity extends UCBaseActivity {

    private String mRoomJid;
    private String mPacketId;
    /**
     * Both lists are cleared and refilled in place by loadLists and never replaced, so a list
     * returned by getReadList reflects later reloads.
     */
    private final List<ContactReadTime> mReadList = new ArrayList<>();
    private final List<ContactReadTime> mUnreadList = new ArrayList<>();
    /**
     * False means the read tab is active; only showList changes it.
     */
    private boolean mShowUnread = false;
    private TextView mReadTab;
    private TextView mUnreadTab;

    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_msg_read_unread;
    }

    @Override
    protected void initialView(Bundle savedInstanceState) {
        TitleBarController tc = getTitleBarController();
        tc.reset();
        tc.enableNaviBackGroup(v -> finish());
        tc.enableMainTitle(R.string.chat_fun_show_read_unread_details);
        getSearchBarController().showSearch(false);

        mRoomJid = getIntent().getStringExtra("roomJID");
        mPacketId = getIntent().getStringExtra("chatPacketId");

        mReadTab = findViewById(R.id.msg_read_tab);
        mUnreadTab = findViewById(R.id.msg_unread_tab);
        mReadTab.setOnClickListener(v -> showList(false));
        mUnreadTab.setOnClickListener(v -> showList(true));

        // loadLists must run before updateTabs, because the tab labels show the list sizes.
        loadLists();
        updateTabs();
        // After a recreation the fragment manager restores the earlier fragment, so a second one
        // is added only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.msg_read_content, new MsgReadFragment()).commit();
        }
        // The local lists are already on screen; onMessage picks up the server's answer.
        WebAgent.getInstance(this).getReaderTime(mPacketId);
    }

    /**
     * The list MsgReadFragment shows: the readers, or the members who have not read yet.
     */
    public List<ContactReadTime> getReadList() {
        return mShowUnread ? mUnreadList : mReadList;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage event) {
        // The noStringData check keeps getStringData from failing its cast, and the packet id
        // check ignores replies for other messages.
        if (event.getTag() == 8508 && !event.noStringData() && event.getStringData().equals(mPacketId)) {
            loadLists();
            updateTabs();
            reloadFragment();
        }
    }

    private void showList(boolean unread) {
        mShowUnread = unread;
        updateTabs();
        reloadFragment();
    }

    private void reloadFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.msg_read_content);
        // A fragment whose view does not exist yet is skipped; nothing is reloaded here for it.
        if (fragment instanceof MsgReadFragment && fragment.getView() != null) {
            ((MsgReadFragment) fragment).loadData();
        }
    }

    private void updateTabs() {
        // Labels read as the string plus the count, e.g. the read title followed by " 3" for three
        // readers.
        mReadTab.setText(getString(R.string.chat_title_msg_read) + " " + mReadList.size());
        mUnreadTab.setText(getString(R.string.chat_title_msg_unread) + " " + mUnreadList.size());
        mReadTab.setSelected(!mShowUnread);
        mUnreadTab.setSelected(mShowUnread);
    }

    private void loadLists() {
        mReadList.clear();
        mUnreadList.clear();
        // Employee ids of readers serve twice: to drop repeat reader-log rows and to keep readers
        // out of the unread list.
        Set<Long> readers = new HashSet<>();
        for (MsgReaderTime readerTime : UCDBReaderLog.getMsgReaderTimeList(this, mPacketId, false)) {
            // add returns false for an id already seen, so only the first row per employee, in
            // database order, is kept.
            if (!readers.add(readerTime.getReaderEmpId())) {
                continue;
            }
            ContactReadTime item = new ContactReadTime();
            item.setContact(ContactManager.getContact(this, readerTime.getReaderEmpId()));
            item.setReaderEmpId(readerTime.getReaderEmpId());
            item.setReadTimestamp(readerTime.getReaderTimestamp());
            mReadList.add(item);
        }

        // With no stored participants, the room jid itself is treated as the one member, which
        // requires the returned list to accept add.
        List<String> members = UCDBChatRoom.findChatRoomParticipants(this, mRoomJid);
        if (members.isEmpty()) {
            members.add(mRoomJid);
        }
        String myJid = PreferencesUtil.getUserJid(this);
        for (String jid : members) {
            if (!JidUtil.isEmployeeJid(jid) || jid.equals(myJid)) {
                continue;
            }
            LiteContact contact = ContactManager.getContact(this, jid);
            // Example: members with ids 5 and 7 plus me, and a log with id 5 twice, give read [5]
            // and unread [7]; contacts with no record or no id are dropped.
            if (contact == null || contact.getId() == null || readers.contains(contact.getId())) {
                continue;
            }
            ContactReadTime item = new ContactReadTime();
            item.setContact(contact);
            item.setReaderEmpId(contact.getId());
            mUnreadList.add(item);
        }
    }
}
