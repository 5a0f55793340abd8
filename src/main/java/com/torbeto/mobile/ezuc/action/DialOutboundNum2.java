/*
 * Always dials the given number through DialoutManager.dialOtherContactNumberWithPrefix. Unlike
 * DialOutboundNum, it does not check for a "_@@_" separator.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;

import com.torbeto.mobile.ezuc.manager.DialoutManager;

public class DialOutboundNum2 implements PermissionAction {

    private final Activity mAct;
    private final String mPhoneNumber;
    private final boolean mVideoEnabled;

    public DialOutboundNum2(Activity mAct, String mPhoneNumber, boolean mVideoEnabled) {
        this.mAct = mAct;
        this.mPhoneNumber = mPhoneNumber;
        this.mVideoEnabled = mVideoEnabled;
    }

    @Override
    public void execute() {
        DialoutManager.dialOtherContactNumberWithPrefix(mAct, mPhoneNumber, mVideoEnabled);
    }

    /**
     * reject is empty, so without permission no call is attempted.
     */
    @Override
    public void reject() {
    }

}
