// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class VideoPreviewOpParam {
    private VideoWindowHandle window;

    public void setWindow(VideoWindowHandle window) {
        this.window = window;
    }
}
