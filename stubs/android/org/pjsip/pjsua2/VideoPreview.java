// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class VideoPreview {
    public VideoPreview(int devId) {
    }

    public void start(VideoPreviewOpParam param) {
    }

    public void stop() {
    }

    public void delete() {
    }
}
