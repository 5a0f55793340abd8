/*
 * Deferred employee call: execute hands the stored activity, jid and video flag to
 * DialoutManager.dialEmp. reject does nothing, so nothing is dialed on that path.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;

import com.torbeto.mobile.ezuc.manager.DialoutManager;

public class DialEmp implements PermissionAction {
    private final Activity mAct;
    private final String mJid;
    private final boolean mVideoEnabled;

    public DialEmp(Activity act, String jid, boolean videoEnabled) {
        mAct = act;
        mJid = jid;
        mVideoEnabled = videoEnabled;
    }

    @Override
    public void execute() {
        DialoutManager.dialEmp(mAct, mJid, mVideoEnabled);
    }

    @Override
    public void reject() {
    }
}
