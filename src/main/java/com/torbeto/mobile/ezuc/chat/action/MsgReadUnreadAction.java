/*
 * Opens the read/unread details screen for one message in the current chat room. setMessage has to
 * be called before execute, because execute reads the packet id from that message and sends it as
 * "chatPacketId" together with the room JID as "roomJID". The launcher's result callback is empty,
 * so nothing returned from the details screen is used.
 */
package com.torbeto.mobile.ezuc.chat.action;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.torbeto.mobile.ezuc.action.PermissionAction;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.chat.MsgReadUnreadInformationActivity;

public class MsgReadUnreadAction implements PermissionAction {
    private final ChatRoomActivity mActivity;
    private final ActivityResultLauncher<Intent> launcher;

    private Message msg;

    public MsgReadUnreadAction(ChatRoomActivity activity) {
        mActivity = activity;
        launcher = mActivity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {  });
    }

    public void setMessage(Message message) {
        msg = message;
    }

    @Override
    public void execute() {
        Intent intent = new Intent(mActivity, MsgReadUnreadInformationActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("roomJID", mActivity.getChatId());
        bundle.putString("chatPacketId", msg.getPacketId());

        intent.putExtras(bundle);
        launcher.launch(intent);
    }

    @Override
    public void reject() { }
}
