// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class MediaEvent {
    private int type;

    public int getType() {
        return type;
    }
}
