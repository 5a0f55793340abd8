/*
 * Carries one flag, now, about a password expiry; it defaults to false.
 */
package com.torbeto.mobile.ezuc.event;

public class PasswordExpiredEvent {
    private boolean now;

    public boolean isNow() {
        return now;
    }

    public void setNow(boolean now) {
        this.now = now;
    }
}
