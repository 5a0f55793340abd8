/*
 * Transfers or invites to a number typed on the dial pad after permission is granted; mPurpose
 * chooses which.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;

import com.torbeto.mobile.ezuc.manager.DialoutManager;

public class DialPadLine2 implements PermissionAction {

    private final Activity mAct;
    private final int mPurpose;
    private final String mInput;
    private final boolean mVideoEnabled;

    public DialPadLine2(Activity mAct, int mPurpose, String mInput, boolean mVideoEnabled) {
        this.mAct = mAct;
        this.mPurpose = mPurpose;
        this.mInput = mInput;
        this.mVideoEnabled = mVideoEnabled;
    }

    @Override
    public void execute() {
        // 1 calls transferToDialNumber and 3 calls inviteDialNumberTo, both with the raw input;
        // for any other value execute returns without a call.
        if (mPurpose == 1) {
            DialoutManager.transferToDialNumber(mAct, mInput, mVideoEnabled);
        } else if (mPurpose == 3) {
            DialoutManager.inviteDialNumberTo(mAct, mInput, mVideoEnabled);
        }
    }

    @Override
    public void reject() {
    }

}
