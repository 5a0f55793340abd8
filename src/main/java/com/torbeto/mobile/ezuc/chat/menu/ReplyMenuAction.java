/*
 * Chat menu entry that starts a reply by handing the message's packet id to the activity as the
 * referenced message.
 */
package com.torbeto.mobile.ezuc.chat.menu;

import android.util.Log;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;

public class ReplyMenuAction implements MenuAction {
    private final Message mMessage;
    private final ChatRoomActivity mActivity;

    public ReplyMenuAction(final ChatRoomActivity activity, final Message message) {
        mActivity = activity;
        mMessage = message;
    }

    @Override
    public String getName() {
        return mActivity.getString(R.string.common_btn_reply);
    }

    @Override
    public void execute() {
        Log.i("ChatRoomActivity", "replyMessage " + mActivity.getChatId() + "," + mMessage.getId());
        // The quoted message is identified by its packet id, not by the local id written to the
        // log above.
        mActivity.onReferenceSelected(mMessage.getPacketId());
    }
}
