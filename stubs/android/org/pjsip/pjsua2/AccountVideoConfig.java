// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

/**
 * No call reads these here; pjsua2 uses them to show, send and route video.
 */
public class AccountVideoConfig {
    private boolean autoShowIncoming;
    private boolean autoTransmitOutgoing;
    private int defaultCaptureDevice;
    private int defaultRenderDevice;

    public void setAutoShowIncoming(boolean autoShowIncoming) {
        this.autoShowIncoming = autoShowIncoming;
    }

    public void setAutoTransmitOutgoing(boolean autoTransmitOutgoing) {
        this.autoTransmitOutgoing = autoTransmitOutgoing;
    }

    public int getDefaultCaptureDevice() {
        return defaultCaptureDevice;
    }

    public void setDefaultCaptureDevice(int defaultCaptureDevice) {
        this.defaultCaptureDevice = defaultCaptureDevice;
    }

    public void setDefaultRenderDevice(int defaultRenderDevice) {
        this.defaultRenderDevice = defaultRenderDevice;
    }
}
