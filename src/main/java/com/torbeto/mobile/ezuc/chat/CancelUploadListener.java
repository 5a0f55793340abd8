/*
 * Handles a click on a message's cancel control: it logs the message id, asks the WebAgent
 * obtained through getInstance to cancel the upload for the message's packet id, then sets that
 * message to UPLOAD_FAILED through ChatRoomManager for the message's to-JID.
 */
package com.torbeto.mobile.ezuc.chat;

import android.util.Log;
import android.view.View;

import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;

public class CancelUploadListener implements View.OnClickListener {

    private final Message mMsg;
    private final ChatRoomActivity mAct;

    public CancelUploadListener(Message msg, ChatRoomActivity activity) {
        mMsg = msg;
        mAct = activity;
    }

    @Override
    public void onClick(View view) {
        Log.i(getClass().getSimpleName(), "upload file cancel mesId:" + mMsg.getId());
        // Both this call and the status update below identify the message by packet id, not the id
        // that is logged.
        WebAgent.getInstance(mAct).cancelUploading(mMsg.getPacketId());
        ChatRoomManager.updateMessageStatusWithEvent(mAct, mMsg.getToJid(), mMsg.getPacketId(),
                null, "UPLOAD_FAILED");
    }
}
