/*
 * Dials a number from the user's own contacts once permission is granted, passing the number, jid
 * and video flag straight to DialoutManager.dialMyContactNumber.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;

import com.torbeto.mobile.ezuc.manager.DialoutManager;

public class DialMyContact implements PermissionAction {

    private final Activity mAct;
    private final String mPhoneNumber;
    private final String mCallJid;
    private final boolean mVideoEnabled;

    public DialMyContact(Activity mAct, String mPhoneNumber, String mCallJid, boolean mVideoEnabled) {
        this.mAct = mAct;
        this.mPhoneNumber = mPhoneNumber;
        this.mCallJid = mCallJid;
        this.mVideoEnabled = mVideoEnabled;
    }

    @Override
    public void execute() {
        DialoutManager.dialMyContactNumber(mAct, mPhoneNumber, mCallJid, mVideoEnabled);
    }

    /**
     * reject is empty, so a refused permission simply drops the call.
     */
    @Override
    public void reject() {
    }

}
