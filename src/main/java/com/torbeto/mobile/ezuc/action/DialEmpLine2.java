/*
 * Performs a transfer or a three-way invite to an employee extension described by an ExtenNode.
 * execute passes the node's sub text, site id and jid, together with the video flag, to the
 * matching DialoutManager call. reject does nothing.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;

import com.torbeto.mobile.ezuc.bean.ExtenNode;
import com.torbeto.mobile.ezuc.manager.DialoutManager;

public class DialEmpLine2 implements PermissionAction {
    private final Activity mAct;
    /**
     * Any value other than 1 or 3, for example 2, makes execute do nothing.
     */
    private final int mPurpose;
    private final ExtenNode mNode;
    private final boolean mVideoEnabled;

    public DialEmpLine2(Activity act, int purpose, ExtenNode node, boolean videoEnabled) {
        mAct = act;
        mPurpose = purpose;
        mNode = node;
        mVideoEnabled = videoEnabled;
    }

    @Override
    public void execute() {
        // 1: transfer, 3: three-way invite
        if (mPurpose == 1) {
            DialoutManager.transferToEmpExt(mAct, mNode.getSubText(), mNode.getSiteId(), mNode.getJid(), mVideoEnabled);
        } else if (mPurpose == 3) {
            DialoutManager.inviteEmpExtTo(mAct, mNode.getSubText(), mNode.getSiteId(), mNode.getJid(), mVideoEnabled);
        }
    }

    @Override
    public void reject() {
    }
}
