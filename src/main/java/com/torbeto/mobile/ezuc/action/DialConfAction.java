/*
 * Keeps an activity and a call jid so dialing a chat room can be deferred. execute passes both to
 * DialoutManager.dialChatRoom, and reject is empty.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;

import com.torbeto.mobile.ezuc.manager.DialoutManager;

public class DialConfAction implements PermissionAction {
    private final Activity mAct;
    private final String mCallJid;

    public DialConfAction(Activity act, String callJid) {
        mAct = act;
        mCallJid = callJid;
    }

    @Override
    public void execute() {
        DialoutManager.dialChatRoom(mAct, mCallJid);
    }

    @Override
    public void reject() {
    }
}
