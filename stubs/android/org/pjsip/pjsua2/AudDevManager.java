// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class AudDevManager {
    private final AudioMedia captureDevMedia = new AudioMedia();
    private final AudioMedia playbackDevMedia = new AudioMedia();

    public AudioMedia getCaptureDevMedia() {
        return captureDevMedia;
    }

    public AudioMedia getPlaybackDevMedia() {
        return playbackDevMedia;
    }

    public void setOutputRoute(int route, boolean keep) {
    }
}
