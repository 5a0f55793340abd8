/*
 * Calls back a party from a voice-record entry once permission is granted. The stored site id text
 * is turned into a number before all the fields are handed to DialoutManager.dialVoiceRecord.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;

import com.torbeto.mobile.ezuc.manager.DialoutManager;

public class DialVoiceRecord implements PermissionAction {

    private final Activity mAct;
    private final String mType;
    private final String mDBJid;
    private final String mName;
    private final String mPhoneNumber;
    private final String mSiteId;
    private final boolean mVideoEnabled;

    public DialVoiceRecord(Activity mAct, String mType, String mDBJid, String mName,
                           String mPhoneNumber, String mSiteId, boolean mVideoEnabled) {
        this.mAct = mAct;
        this.mSiteId = mSiteId;
        this.mPhoneNumber = mPhoneNumber;
        this.mType = mType;
        this.mDBJid = mDBJid;
        this.mName = mName;
        this.mVideoEnabled = mVideoEnabled;
    }

    @Override
    public void execute() {
        // -1 is passed on when parsing fails. "42" gives 42, while null, "" or "abc" all throw and
        // leave -1, so the dial still runs.
        long siteId = -1;
        try {
            siteId = Long.parseLong(mSiteId);
        } catch (Exception ignore) {
        }
        DialoutManager.dialVoiceRecord(mAct, mType, mDBJid, mName, mPhoneNumber, siteId, mVideoEnabled);
    }

    @Override
    public void reject() {
    }

}
