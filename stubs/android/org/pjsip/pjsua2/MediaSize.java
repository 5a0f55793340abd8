// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class MediaSize {
    public long getW() {
        return 0;
    }

    public long getH() {
        return 0;
    }
}
