/*
 * Dials raw dial-pad input once permission is granted, passing the typed text, link id and video
 * flag unchanged to DialoutManager.directDialNumberForPad.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;

import com.torbeto.mobile.ezuc.manager.DialoutManager;

public class DialPad implements PermissionAction {

    private final Activity mAct;
    private final String mInput;
    private final String mLinkId;
    private final boolean mVideoEnabled;

    public DialPad(Activity mAct, String mInput, String linkId, boolean mVideoEnabled) {
        this.mAct = mAct;
        this.mInput = mInput;
        this.mLinkId = linkId;
        this.mVideoEnabled = mVideoEnabled;
    }

    @Override
    public void execute() {
        DialoutManager.directDialNumberForPad(mAct, mInput, mLinkId, mVideoEnabled);
    }

    /**
     * A refused request leaves the input undialed, and reject reports nothing.
     */
    @Override
    public void reject() {
    }

}
