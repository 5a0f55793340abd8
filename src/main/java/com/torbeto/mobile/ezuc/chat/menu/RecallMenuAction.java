/*
 * Chat menu entry that asks the web agent to recall a message by its packet id, and shows a toast
 * when that request is not sent.
 */
package com.torbeto.mobile.ezuc.chat.menu;

import android.util.Log;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.view.ToastUtil;

public class RecallMenuAction implements MenuAction {
    private final Message mMessage;
    private final ChatRoomActivity mActivity;

    public RecallMenuAction(final ChatRoomActivity activity, final Message message) {
        mActivity = activity;
        mMessage = message;
    }

    @Override
    public String getName() {
        return mActivity.getString(R.string.common_btn_recall);
    }

    @Override
    public void execute() {
        // The log shows the local message id, while the recall request itself is keyed by the
        // packet id.
        Log.i("ChatRoomActivity", "recallMessage " + mActivity.getChatId() + "," + mMessage.getId());
        final boolean send = WebAgent.getInstance(mActivity).recallChatMessage(mMessage.getPacketId());
        // Only a false return reaches the user; when the request is sent, nothing is shown here.
        if (!send) {
            ToastUtil.show(mActivity, mActivity.getString(R.string.recall_msg_failed), 1);
        }
    }
}
