// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class CallVidSetStreamParam {
    private int capDev;

    public void setCapDev(int capDev) {
        this.capDev = capDev;
    }
}
