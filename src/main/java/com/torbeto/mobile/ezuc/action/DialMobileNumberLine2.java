/*
 * Transfers or invites to a mobile-contact number depending on mPurpose. The node's sub text is
 * used as the number and its jid as the call jid.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;

import com.torbeto.mobile.ezuc.bean.Node;
import com.torbeto.mobile.ezuc.manager.DialoutManager;

public class DialMobileNumberLine2 implements PermissionAction {

    private final Activity mAct;
    private final int mPurpose;
    private final Node mNode;
    private final String mDispName;
    private final boolean mVideoEnabled;

    public DialMobileNumberLine2(Activity mAct, int mPurpose, Node mNode, String dispName, boolean mVideoEnabled) {
        this.mAct = mAct;
        this.mPurpose = mPurpose;
        this.mNode = mNode;
        this.mDispName = dispName;
        this.mVideoEnabled = mVideoEnabled;
    }

    @Override
    public void execute() {
        // Purpose 1 maps to transfer and 3 to invite; every other value makes execute do nothing.
        // For example, purpose 3 with a node whose sub text holds the number calls
        // inviteMobileContactNumberTo with that number, the node's jid and mDispName.
        if (mPurpose == 1) {
            DialoutManager.transferToMobileContactNumber(mAct, mNode.getSubText(), mNode.getJid(), mDispName, mVideoEnabled);
        } else if (mPurpose == 3) {
            DialoutManager.inviteMobileContactNumberTo(mAct, mNode.getSubText(), mNode.getJid(), mDispName, mVideoEnabled);
        }
    }

    @Override
    public void reject() {
    }

}
