/*
 * Transfer-or-invite counterpart of DialMyContact. The node's sub text is used as the number and
 * its jid as the call jid, and mPurpose picks the DialoutManager call.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;

import com.torbeto.mobile.ezuc.bean.Node;
import com.torbeto.mobile.ezuc.manager.DialoutManager;

public class DialMyContactNumberLine2 implements PermissionAction {

    private final Activity mAct;
    private final int mPurpose;
    private final Node mNode;
    private final boolean mVideoEnabled;

    public DialMyContactNumberLine2(Activity mAct, int mPurpose, Node mNode, boolean mVideoEnabled) {
        this.mAct = mAct;
        this.mPurpose = mPurpose;
        this.mNode = mNode;
        this.mVideoEnabled = mVideoEnabled;
    }

    @Override
    public void execute() {
        // Only 1 (transfer) and 3 (invite) are handled; any other purpose value falls through with
        // no call placed.
        if (mPurpose == 1) {
            DialoutManager.transferToMyContactNumber(mAct, mNode.getSubText(), mNode.getJid(), mVideoEnabled);
        } else if (mPurpose == 3) {
            DialoutManager.inviteMyContactNumberTo(mAct, mNode.getSubText(), mNode.getJid(), mVideoEnabled);
        }
    }

    @Override
    public void reject() {
    }

}
