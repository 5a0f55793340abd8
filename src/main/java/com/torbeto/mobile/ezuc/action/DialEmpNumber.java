/*
 * Dials a number for an employee with a fallback. execute first tries DialoutManager.dialEmpExt
 * with the site id. Only when that returns false does it dial the same number as an outbound
 * number, where the site id is not used. reject is empty.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;

import com.torbeto.mobile.ezuc.manager.DialoutManager;

public class DialEmpNumber implements PermissionAction {
    private final Activity mAct;
    private final String mPhoneNumber;
    private final Long mPhoneSiteId;
    private final String mEmpJid;
    private final boolean mVideoEnabled;

    public DialEmpNumber(Activity act, String phoneNumber, Long phoneSiteId, String empJid, boolean videoEnabled) {
        mAct = act;
        mPhoneNumber = phoneNumber;
        mPhoneSiteId = phoneSiteId;
        mEmpJid = empJid;
        mVideoEnabled = videoEnabled;
    }

    @Override
    public void execute() {
        if (!DialoutManager.dialEmpExt(mAct, mPhoneNumber, mPhoneSiteId, mEmpJid, mVideoEnabled)) {
            DialoutManager.dialEmpOutboundNumber(mAct, mPhoneNumber, mEmpJid, mVideoEnabled);
        }
    }

    @Override
    public void reject() {
    }
}
