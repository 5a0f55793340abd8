/*
 * Carries the return code and fail reason of joining a conference; both can only be set here.
 */
package com.torbeto.mobile.ezuc.event;

public class JoinConfDoneEvent {
    private int returnCode;
    private String failReason;

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }
}
