/*
 * Opens a context menu on a long press of a received message, picking one of three activity menus
 * by message type: inbound call records (talked or cancelled), personal recordings and voice mail,
 * or all other messages. It hides the keypad first and always consumes the long press.
 */
package com.torbeto.mobile.ezuc.chat;

import android.view.View;

import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;

public class OtherOnLongClickListener implements View.OnLongClickListener {

    private final ChatRoomActivity activity;
    private final Message message;

    public OtherOnLongClickListener(final ChatRoomActivity activity, final Message message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public boolean onLongClick(View v) {
        activity.hideSoftKeypad();

        if (message.getMsgType() == ChatRoomDBConst.MSG_TYPE_PHONE_INBOUND_TALK || message.getMsgType() == ChatRoomDBConst.MSG_TYPE_PHONE_INBOUND_CANCEL) {
            activity.showOtherVoiceMenu(message);
        } else if (message.getMsgType() == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD || message.getMsgType() == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD_SERVER
                || message.getMsgType() == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE || message.getMsgType() == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE_SERVER) {
            activity.showVoiceMailMenu(message);
        } else {
            activity.showOtherMessageMenu(message);
        }

        // Returning true marks the long click as consumed for Android's view system.
        return true;
    }
}
