/*
 * Dials an employee, trying the extension route first and the prefixed number route as a fallback.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;

import com.torbeto.mobile.ezuc.manager.DialoutManager;

public class DialOne2OneContact implements PermissionAction {

    private final Activity mAct;
    private final String mPhoneNumber;
    private final Long mSiteId;
    private final String mCallJid;
    private final boolean mVideoEnabled;

    public DialOne2OneContact(Activity mAct, String mPhoneNumber, Long mSiteId, String mCallJid, boolean mVideoEnabled) {
        this.mAct = mAct;
        this.mPhoneNumber = mPhoneNumber;
        this.mSiteId = mSiteId;
        this.mCallJid = mCallJid;
        this.mVideoEnabled = mVideoEnabled;
    }

    @Override
    public void execute() {
        // dialEmpExt reports its outcome as a boolean. Only when it returns false is the same
        // number dialed again through dialEmpNumberWithPrefix, so the fallback runs only after a
        // failed extension attempt.
        if (!DialoutManager.dialEmpExt(mAct, mPhoneNumber, mSiteId, mCallJid, mVideoEnabled)) {
            DialoutManager.dialEmpNumberWithPrefix(mAct, mPhoneNumber, mCallJid, mVideoEnabled);
        }
    }

    @Override
    public void reject() {
    }

}
