package com.torbeto.mobile.ezuc.chat;

import android.view.View;

import com.torbeto.mobile.ezuc.bean.Message;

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

        // Types 223 and 225 get the voice menu, and 13, 1006, 12 and 1005 the voicemail menu. All
        // others get the general menu.
        if (message.getMsgType() == 223 || message.getMsgType() == 225) {
            activity.showOtherVoiceMenu(message);
        } else if (message.getMsgType() == 13 || message.getMsgType() == 1006
                || message.getMsgType() == 12 || message.getMsgType() == 1005) {
            activity.showVoiceMailMenu(message);
        } else {
            activity.showOtherMessageMenu(message);
        }

        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
