/*
 * Dials whatever a list node stands for once permission is granted. It checks the node's runtime
 * type and then the kind of jid, and sends the node to the matching DialoutManager call. Action
 * nodes dial an employee outbound number, exten nodes dial an employee extension or a location,
 * and extended-sys nodes dial through dialEmpExtendedSys. A node that fits none of these cases is
 * ignored.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.bean.ActionNode;
import com.torbeto.mobile.ezuc.bean.ExtenNode;
import com.torbeto.mobile.ezuc.bean.ExtendedSysNode;
import com.torbeto.mobile.ezuc.bean.Node;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.DialoutManager;
import com.torbeto.mobile.ezuc.util.JidUtil;

public class DialNode implements PermissionAction {

    private final Activity mAct;
    private final Node mNode;
    private final boolean mVideoEnabled;

    public DialNode(Activity mAct, Node mNode, boolean mVideoEnabled) {
        this.mAct = mAct;
        this.mNode = mNode;
        this.mVideoEnabled = mVideoEnabled;
    }

    @Override
    public void execute() {
        // The branches are tried in this order and the first instanceof match wins, so a node that
        // is an instance of more than one of these types takes the earliest branch.
        if (mNode instanceof ActionNode) {
            ActionNode actionNode = (ActionNode) mNode;
            if (JidUtil.isEmployeeJid(mNode.getJid())) {
                DialoutManager.dialEmpOutboundNumber(mAct, actionNode.getSubText(), actionNode.getJid(), mVideoEnabled);
            }
        } else if (mNode instanceof ExtenNode) {
            ExtenNode extenNode = (ExtenNode) mNode;
            String jid = mNode.getJid();
            if (JidUtil.isEmployeeJid(jid)) {
                DialoutManager.dialEmpExt(mAct, extenNode.getSubText(), extenNode.getSiteId(), extenNode.getJid(), mVideoEnabled);
            } else if (JidUtil.isLocationJid(jid)) {
                // A location jid with no matching stored contact places no call.
                LiteContact contact = ContactManager.getContact(mAct, extenNode.getJid());
                if (contact != null) {
                    DialoutManager.dialLocation(mAct, contact, mVideoEnabled);
                }
            }
        } else if (mNode instanceof ExtendedSysNode) {
            ExtendedSysNode extendedSysNode = (ExtendedSysNode) mNode;
            if (JidUtil.isEmployeeJid(mNode.getJid())) {
                DialoutManager.dialEmpExtendedSys(mAct, extendedSysNode.getSubText(), extendedSysNode.getJid(), mVideoEnabled);
            }
        }
    }

    @Override
    public void reject() {
    }

}
