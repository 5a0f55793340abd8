/*
 * execute asks the chat room activity to run its audio-sending step; reject does nothing, so
 * declining leaves no effect.
 */
package com.torbeto.mobile.ezuc.action;

import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;

public class AudioAction implements PermissionAction {

    private final ChatRoomActivity mAct;

    public AudioAction(ChatRoomActivity act) {
        mAct = act;
    }

    @Override
    public void execute() {
        mAct.doRunSendAudioAction();
    }

    @Override
    public void reject() {
    }
}
