// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class VideoWindowInfo {
    private final MediaSize size = new MediaSize(640, 480);

    public MediaSize getSize() {
        return size;
    }
}
