/*
 * Dials a mobile-contact number with a display name the caller already supplied, so no
 * address-book lookup happens here. execute forwards the stored fields to
 * DialoutManager.dialMobileContactNumber, the call without the prefix step.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;

import com.torbeto.mobile.ezuc.manager.DialoutManager;

public class DialMobileContact2 implements PermissionAction {

    private final Activity mAct;
    private final String mPhoneNumber;
    private final String mCallJid;
    private final String mDispName;
    private final boolean mVideoEnabled;

    public DialMobileContact2(Activity mAct, String mPhoneNumber, String mCallJid, String dispName, boolean mVideoEnabled) {
        this.mAct = mAct;
        this.mPhoneNumber = mPhoneNumber;
        this.mCallJid = mCallJid;
        this.mDispName = dispName;
        this.mVideoEnabled = mVideoEnabled;
    }

    @Override
    public void execute() {
        DialoutManager.dialMobileContactNumber(mAct, mPhoneNumber, mCallJid, mDispName, mVideoEnabled);
    }

    /**
     * reject is empty, so a denied request drops the call silently.
     */
    @Override
    public void reject() {
    }

}
