// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class MediaConfig {
    private boolean noVad;
    private long ecOptions;
    private long ecTailLen;

    public void setNoVad(boolean noVad) {
        this.noVad = noVad;
    }

    public void setEcOptions(long ecOptions) {
        this.ecOptions = ecOptions;
    }

    public void setEcTailLen(long ecTailLen) {
        this.ecTailLen = ecTailLen;
    }
}
