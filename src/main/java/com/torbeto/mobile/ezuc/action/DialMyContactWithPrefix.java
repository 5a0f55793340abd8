/*
 * Works like DialMyContact except that execute goes through
 * DialoutManager.dialMyContactNumberWithPrefix, the prefixed variant, with the same number, jid
 * and video flag.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;

import com.torbeto.mobile.ezuc.manager.DialoutManager;

public class DialMyContactWithPrefix implements PermissionAction {

    private final Activity mAct;
    private final String mPhoneNumber;
    private final String mCallJid;
    private final boolean mVideoEnabled;

    public DialMyContactWithPrefix(Activity mAct, String mPhoneNumber, String mCallJid, boolean mVideoEnabled) {
        this.mAct = mAct;
        this.mPhoneNumber = mPhoneNumber;
        this.mCallJid = mCallJid;
        this.mVideoEnabled = mVideoEnabled;
    }

    @Override
    public void execute() {
        DialoutManager.dialMyContactNumberWithPrefix(mAct, mPhoneNumber, mCallJid, mVideoEnabled);
    }

    /**
     * A denied permission is ignored and nothing is dialed.
     */
    @Override
    public void reject() {
    }

}
