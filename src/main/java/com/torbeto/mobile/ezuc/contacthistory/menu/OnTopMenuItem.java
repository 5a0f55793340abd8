/*
 * Menu action that pins a contact history entry to the top of the list, the counterpart of
 * CancelOnTopMenuItem with the flag set to true. Fax and external-call pseudo rooms store the flag
 * in preferences, other rooms store it in the chat room table, and a ContactHistoryChangedEvent is
 * then posted so the list reorders.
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

public class OnTopMenuItem implements ContactHistoryMenuItem {

    private final FragmentContactHistory mFragment;
    private final ChatRoomInfo mChatRoomInfo;

    public OnTopMenuItem(FragmentContactHistory fragment, ChatRoomInfo chatInfo) {
        mFragment = fragment;
        mChatRoomInfo = chatInfo;
    }

    @Override
    public String getName() {
        return mFragment.getString(R.string.history_on_top);
    }

    @Override
    public void execute() {
        FragmentActivity activity = mFragment.getActivity();
        String chatRoomId = mChatRoomInfo.getChatRoomId();
        // The tests run in the order fax, external call, then database, so the first matching test
        // decides where the flag is written.
        if (JidUtil.isFakeFaxDocJid(chatRoomId))
            PreferencesUtil.setIsFaxOnTop(activity, true);
        else if (JidUtil.isFakeExternalCallJid(chatRoomId))
            PreferencesUtil.setIsExternalPhoneOnTop(activity, true);
        else
            UCDBChatRoom.updateChatRoomOnTopFlag(activity, chatRoomId, true);
        EventBus.getDefault().post(new ContactHistoryChangedEvent());
    }
}
