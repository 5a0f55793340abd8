/*
 * Menu action that takes a contact history entry off the top of the list. execute chooses where
 * the flag lives from the room id: fax and external-call pseudo rooms keep it in preferences, and
 * any other room keeps it in the chat room table. It then posts a ContactHistoryChangedEvent so
 * subscribers reload the list in its new order.
 */
package com.torbeto.mobile.ezuc.contacthistory.menu;

import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.contacthistory.FragmentContactHistory;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import org.greenrobot.eventbus.EventBus;

public class CancelOnTopMenuItem implements ContactHistoryMenuItem {

    private final FragmentContactHistory mFragment;
    private final ChatRoomInfo mChatRoomInfo;

    public CancelOnTopMenuItem(FragmentContactHistory fragment, ChatRoomInfo chatInfo) {
        mFragment = fragment;
        mChatRoomInfo = chatInfo;
    }

    @Override
    public String getName() {
        return mFragment.getString(R.string.history_cancel_on_top);
    }

    @Override
    public void execute() {
        FragmentActivity activity = mFragment.getActivity();
        String chatRoomId = mChatRoomInfo.getChatRoomId();
        // The fax test runs first, so an id matching both tests is treated as fax.
        if (JidUtil.isFakeFaxDocJid(chatRoomId))
            PreferencesUtil.setIsFaxOnTop(activity, false);
        else if (JidUtil.isFakeExternalCallJid(chatRoomId))
            PreferencesUtil.setIsExternalPhoneOnTop(activity, false);
        else
            UCDBChatRoom.updateChatRoomOnTopFlag(activity, chatRoomId, false);
        EventBus.getDefault().post(new ContactHistoryChangedEvent());
    }
}
