/*
 * Runs a transfer or invite toward a location contact once permission is granted. execute resolves
 * the node's jid to a LiteContact through ContactManager and hands it to DialoutManager, with
 * mPurpose choosing which call is made.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.bean.ExtenNode;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.DialoutManager;
import com.torbeto.mobile.ezuc.util.JidUtil;

public class DialLocationLine2 implements PermissionAction {

    private final Activity mAct;
    private final int mPurpose;
    private final ExtenNode mNode;
    private final boolean mVideoEnabled;

    public DialLocationLine2(Activity mAct, int mPurpose, ExtenNode mNode, boolean mVideoEnabled) {
        this.mAct = mAct;
        this.mPurpose = mPurpose;
        this.mNode = mNode;
        this.mVideoEnabled = mVideoEnabled;
    }

    @Override
    public void execute() {
        // Only jids that JidUtil accepts as location jids go on; any other jid makes execute a
        // no-op.
        if (JidUtil.isLocationJid(mNode.getJid())) {
            LiteContact contact = ContactManager.getContact(mAct, mNode.getJid());
            if (contact != null) {
                // 1 leads to transferToLocExt and 3 to inviteLocExtTo; any other purpose value, or
                // a null contact, places no call.
                if (mPurpose == 1) {
                    DialoutManager.transferToLocExt(mAct, contact, mVideoEnabled);
                } else if (mPurpose == 3) {
                    DialoutManager.inviteLocExtTo(mAct, contact, mVideoEnabled);
                }
            }
        }
    }

    @Override
    public void reject() {
    }

}
