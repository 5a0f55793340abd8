// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class MediaEvent {
    private final int type;

    MediaEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
