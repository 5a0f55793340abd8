// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class OnCallMediaEventParam {
    private final MediaEvent ev;

    OnCallMediaEventParam(MediaEvent ev) {
        this.ev = ev;
    }

    public MediaEvent getEv() {
        return ev;
    }
}
