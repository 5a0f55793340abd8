// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class AccountMediaConfig {
    private int srtpUse;

    public void setSrtpUse(int srtpUse) {
        this.srtpUse = srtpUse;
    }
}
