/*
 * Reports a mute change on a phone line by line number and mute flag; unset they read 0 and false.
 */
package com.torbeto.mobile.ezuc.event;

public class PhoneMuteEvent {
    private int line;
    private boolean mute;

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }
}
