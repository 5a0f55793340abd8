/*
 * Reports a hold change on a phone line by line number and hold flag; only the line can be read
 * back.
 */
package com.torbeto.mobile.ezuc.event;

public class PhoneHoldEvent {
    private int line;
    private boolean hold;

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public void setHold(boolean hold) {
        this.hold = hold;
    }
}
