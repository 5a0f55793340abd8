// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class AccountNatConfig {
    private boolean iceEnabled;
    private int mediaStunUse;
    private int sipStunUse;

    public void setIceEnabled(boolean iceEnabled) {
        this.iceEnabled = iceEnabled;
    }

    public void setMediaStunUse(int mediaStunUse) {
        this.mediaStunUse = mediaStunUse;
    }

    public void setSipStunUse(int sipStunUse) {
        this.sipStunUse = sipStunUse;
    }
}
