// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class MediaSize {
    private final long w;
    private final long h;

    MediaSize(long w, long h) {
        this.w = w;
        this.h = h;
    }

    public long getW() {
        return w;
    }

    public long getH() {
        return h;
    }
}
