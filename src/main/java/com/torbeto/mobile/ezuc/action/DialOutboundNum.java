/*
 * Dials an outbound number that may arrive packed together with extra text, joined by "_@@_".
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;

import com.torbeto.mobile.ezuc.manager.DialoutManager;

public class DialOutboundNum implements PermissionAction {

    private final Activity mAct;
    private final String mCallJid;
    private final boolean mVideoEnabled;

    public DialOutboundNum(Activity mAct, String mPhoneNumber, boolean mVideoEnabled) {
        this.mAct = mAct;
        this.mCallJid = mPhoneNumber;
        this.mVideoEnabled = mVideoEnabled;
    }

    @Override
    public void execute() {
        // With the separator, "a_@@_b" splits to ["a", "b"] and element 1, "b", is dialed without
        // a prefix. Without the separator, the whole string goes through the prefixed dial.
        if (mCallJid.contains("_@@_")) {
            String[] numAndDispName = mCallJid.split("_@@_");
            DialoutManager.dialOtherContactNumber(mAct, numAndDispName[1], mVideoEnabled);
        } else {
            DialoutManager.dialOtherContactNumberWithPrefix(mAct, mCallJid, mVideoEnabled);
        }
    }

    @Override
    public void reject() {
    }

}
