/*
 * Dials a location contact. execute proceeds only when JidUtil.isLocationJid accepts the jid and
 * ContactManager returns a contact for it; it then passes that contact and the video flag to
 * DialoutManager.dialLocation. If either check fails, execute ends silently, and reject does
 * nothing.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.DialoutManager;
import com.torbeto.mobile.ezuc.util.JidUtil;

public class DialLocation implements PermissionAction {
    private final Activity mAct;
    private final String mCallJid;
    private final boolean mVideoEnabled;

    public DialLocation(Activity act, String callJid, boolean videoEnabled) {
        mAct = act;
        mCallJid = callJid;
        mVideoEnabled = videoEnabled;
    }

    @Override
    public void execute() {
        if (JidUtil.isLocationJid(mCallJid)) {
            LiteContact remote = ContactManager.getContact(mAct, mCallJid);
            if (remote != null) {
                DialoutManager.dialLocation(mAct, remote, mVideoEnabled);
            }
        }
    }

    @Override
    public void reject() {
    }
}
