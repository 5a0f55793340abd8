/*
 * Chat menu entry that opens the activity's read and unread details for a single message.
 */
package com.torbeto.mobile.ezuc.chat.menu;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;

public class ShowReadDetailsMenuAction implements MenuAction {
    private final Message mMessage;
    private final ChatRoomActivity mActivity;

    public ShowReadDetailsMenuAction(final ChatRoomActivity activity, final Message message) {
        mActivity = activity;
        mMessage = message;
    }

    @Override
    public String getName() {
        return mActivity.getString(R.string.chat_fun_show_read_unread_details);
    }

    @Override
    public void execute() {
        // Everything shown, and how it is gathered, is left to the activity.
        mActivity.showMsgReadUnreadInformation(mMessage);
    }
}
