/*
 * Performs a transfer or a three-way invite using an ExtendedSysNode. execute passes the node's
 * sub text and jid, plus the video flag, to the matching DialoutManager call; unlike the extension
 * variant, no site id is sent. reject is empty.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;

import com.torbeto.mobile.ezuc.bean.ExtendedSysNode;
import com.torbeto.mobile.ezuc.manager.DialoutManager;

public class DialEmpLine2ExtendSys implements PermissionAction {
    private final Activity mAct;
    /**
     * Any value other than 1 or 3, for example 2, makes execute do nothing.
     */
    private final int mPurpose;
    private final ExtendedSysNode mExtendedSysNode;
    private final boolean mVideoEnabled;

    public DialEmpLine2ExtendSys(Activity act, int purpose, ExtendedSysNode extNode, boolean videoEnabled) {
        mAct = act;
        mPurpose = purpose;
        mExtendedSysNode = extNode;
        mVideoEnabled = videoEnabled;
    }

    @Override
    public void execute() {
        // 1: transfer, 3: three-way invite
        if (mPurpose == 1) {
            DialoutManager.transferToEmpExtendedSys(mAct, mExtendedSysNode.getSubText(), mExtendedSysNode.getJid(), mVideoEnabled);
        } else if (mPurpose == 3) {
            DialoutManager.inviteToEmpExtendedSys(mAct, mExtendedSysNode.getSubText(), mExtendedSysNode.getJid(), mVideoEnabled);
        }
    }

    @Override
    public void reject() {
    }
}
