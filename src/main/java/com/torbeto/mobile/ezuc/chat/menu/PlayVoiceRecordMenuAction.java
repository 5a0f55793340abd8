/*
 * Chat menu entry, labeled with the play text, that hands its message to the chat room activity
 * for voice record playback.
 */
package com.torbeto.mobile.ezuc.chat.menu;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;

public class PlayVoiceRecordMenuAction implements MenuAction {
    private final Message mMessage;
    private final ChatRoomActivity mActivity;

    public PlayVoiceRecordMenuAction(final ChatRoomActivity activity, final Message message) {
        mActivity = activity;
        mMessage = message;
    }

    @Override
    public String getName() {
        return mActivity.getString(R.string.chat_btn_play);
    }

    @Override
    public void execute() {
        // The message is passed as given, and this action keeps no state between calls.
        mActivity.playVoiceRecordMsg(mMessage);
    }
}
