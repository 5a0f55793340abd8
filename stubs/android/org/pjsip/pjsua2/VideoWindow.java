// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class VideoWindow {
    public VideoWindow(int windowId) {
    }

    public VideoWindowInfo getInfo() {
        return new VideoWindowInfo();
    }

    public void setWindow(VideoWindowHandle handle) {
    }

    public void delete() {
    }
}
