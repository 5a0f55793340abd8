/*
 * Holds an incoming-call activity and a video flag so that answering can run later. execute
 * forwards the flag to doAnswerAfterPermissionCheck, and reject calls the cancel counterpart,
 * which takes no flag.
 */
package com.torbeto.mobile.ezuc.action;

import com.torbeto.mobile.ezuc.phone.PhoneIncomeActivity;

public class AnsweredPhoneAction implements PermissionAction {
    private final PhoneIncomeActivity mAct;
    private final boolean mVideoEnabled;

    public AnsweredPhoneAction(PhoneIncomeActivity act, boolean videoEnabled) {
        mAct = act;
        mVideoEnabled = videoEnabled;
    }

    @Override
    public void execute() {
        mAct.doAnswerAfterPermissionCheck(mVideoEnabled);
    }

    @Override
    public void reject() {
        mAct.doAnswerAfterPermissionCheckCancel();
    }
}
