/*
 * Reports a finished web logout with an int reason and a result string; unset they read 0 and
 * null.
 */
package com.torbeto.mobile.ezuc.event;

public class WebLogoutDoneEvent {
    private int reason;
    private String result;

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
