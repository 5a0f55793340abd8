/*
 * Deferred call through DialoutManager.dialEmpExtendedSys. execute passes the stored activity,
 * phone number, employee jid and video flag unchanged, in the constructor's order. reject is
 * empty, so declining dials nothing.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;

import com.torbeto.mobile.ezuc.manager.DialoutManager;

public class DialEmpExtendSys implements PermissionAction {
    private final Activity mAct;
    private final String mPhoneNumber;
    private final String mEmpJid;
    private final boolean mVideoEnabled;

    public DialEmpExtendSys(Activity act, String phoneNumber, String empJid, boolean videoEnabled) {
        mAct = act;
        mPhoneNumber = phoneNumber;
        mEmpJid = empJid;
        mVideoEnabled = videoEnabled;
    }

    @Override
    public void execute() {
        DialoutManager.dialEmpExtendedSys(mAct, mPhoneNumber, mEmpJid, mVideoEnabled);
    }

    @Override
    public void reject() {
    }
}
