// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class OnIpChangeProgressParam {
    private int status;

    public int getStatus() {
        return status;
    }
}
