/*
 * Performs a transfer or a three-way invite to an employee number taken from an ActionNode.
 * execute passes the node's sub text and jid, plus the video flag, to the matching DialoutManager
 * call, with no site id. reject does nothing.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;

import com.torbeto.mobile.ezuc.bean.ActionNode;
import com.torbeto.mobile.ezuc.manager.DialoutManager;

public class DialEmpOutboundNumberLine2 implements PermissionAction {
    private final Activity mAct;
    /**
     * Any value other than 1 or 3, for example 2, makes execute do nothing.
     */
    private final int mPurpose;
    private final ActionNode mNode;
    private final boolean mVideoEnabled;

    public DialEmpOutboundNumberLine2(Activity act, int purpose, ActionNode node, boolean videoEnabled) {
        mAct = act;
        mPurpose = purpose;
        mNode = node;
        mVideoEnabled = videoEnabled;
    }

    @Override
    public void execute() {
        // 1: transfer, 3: three-way invite
        if (mPurpose == 1) {
            DialoutManager.transferToEmpNumber(mAct, mNode.getSubText(), mNode.getJid(), mVideoEnabled);
        } else if (mPurpose == 3) {
            DialoutManager.inviteEmpNumberTo(mAct, mNode.getSubText(), mNode.getJid(), mVideoEnabled);
        }
    }

    @Override
    public void reject() {
    }
}
