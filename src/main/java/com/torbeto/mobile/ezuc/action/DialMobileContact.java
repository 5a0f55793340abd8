/*
 * Dials a phone address-book number with a prefix once permission is granted, first looking up the
 * callee's display name in the device address book.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;

import com.torbeto.mobile.ezuc.manager.DialoutManager;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.MobileAddressBookUtil;

public class DialMobileContact implements PermissionAction {

    private final Activity mAct;
    private final String mPhoneNumber;
    private final String mCallJid;
    private final boolean mVideoEnabled;

    public DialMobileContact(Activity mAct, String mPhoneNumber, String mCallJid, boolean mVideoEnabled) {
        this.mAct = mAct;
        this.mPhoneNumber = mPhoneNumber;
        this.mCallJid = mCallJid;
        this.mVideoEnabled = mVideoEnabled;
    }

    @Override
    public void execute() {
        // The numeric contact id is cut out of the call jid and used only to read the callee's
        // name; the number dialed comes from mPhoneNumber, not from the jid.
        long mobileContactId = JidUtil.trimMobileContactId(mCallJid);
        String calleeName = MobileAddressBookUtil.getName(mAct, mobileContactId);
        DialoutManager.dialMobileContactNumberWithPrefix(mAct, mPhoneNumber, mCallJid, calleeName, mVideoEnabled);
    }

    @Override
    public void reject() {
    }

}
