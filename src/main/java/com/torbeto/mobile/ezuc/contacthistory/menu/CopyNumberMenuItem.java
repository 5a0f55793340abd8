/*
 * Menu action that copies the phone number of a history entry to the system clipboard. The number
 * comes from the room id for type 3 entries, or from the stored conference room for types 1 and 2.
 * Any other case copies an empty string.
 */
package com.torbeto.mobile.ezuc.contacthistory.menu;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.contacthistory.FragmentContactHistory;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;

public class CopyNumberMenuItem implements ContactHistoryMenuItem {

    private final FragmentContactHistory mFragment;
    private final ChatRoomInfo mChatRoomInfo;

    public CopyNumberMenuItem(FragmentContactHistory fragment, ChatRoomInfo chatInfo) {
        mFragment = fragment;
        mChatRoomInfo = chatInfo;
    }

    @Override
    public String getName() {
        return mFragment.getString(R.string.history_copy_number);
    }

    @Override
    public void execute() {
        Activity activity = mFragment.getActivity();
        String number = "";
        if (mChatRoomInfo.getType() == 3) {
            // The id is split on _@@_ and the second piece is kept, so a_@@_5551234 copies
            // 5551234; an id without the marker is copied whole.
            number = mChatRoomInfo.getChatRoomId().contains("_@@_") ? mChatRoomInfo.getChatRoomId().split("_@@_")[1] : mChatRoomInfo.getChatRoomId();
        } else if (mChatRoomInfo.getType() == 1 || mChatRoomInfo.getType() == 2) {
            LiteConferenceRoom room = UCDBConf.getConfRoomByChatRoomId(activity, mChatRoomInfo.getChatRoomId());
            // When no room is stored, the number stays empty; otherwise the meetme prefix is put
            // in front, so prefix 8 and room 301 give 8301.
            if (room != null) {
                String prefix = OutboundPrefixManager.getMeetmePrefix(activity);
                number = prefix + room.getRoomNo();
            }
        }
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText("Copy phone number", number));
    }
}
