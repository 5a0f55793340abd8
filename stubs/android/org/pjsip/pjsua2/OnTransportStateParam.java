// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class OnTransportStateParam {
    private int state;
    private int lastError;

    public int getState() {
        return state;
    }

    public int getLastError() {
        return lastError;
    }
}
