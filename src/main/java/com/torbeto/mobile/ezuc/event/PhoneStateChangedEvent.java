/*
 * Reports a state change on a phone line by line number, with a reason string.
 */
package com.torbeto.mobile.ezuc.event;

public class PhoneStateChangedEvent {
    private int line;
    private String reason;

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public String getReason() {
        return reason;
    }
}
