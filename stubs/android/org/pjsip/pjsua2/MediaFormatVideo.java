// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

/**
 * Write-only here; pjsua2's MediaFormatVideo also has a getter per field.
 */
public class MediaFormatVideo {
    private long width;
    private long height;
    private long fpsNum;
    private long fpsDenum;
    private long avgBps;
    private long maxBps;

    public void setWidth(long width) {
        this.width = width;
    }

    public void setHeight(long height) {
        this.height = height;
    }

    public void setFpsNum(long fpsNum) {
        this.fpsNum = fpsNum;
    }

    public void setFpsDenum(long fpsDenum) {
        this.fpsDenum = fpsDenum;
    }

    public void setAvgBps(long avgBps) {
        this.avgBps = avgBps;
    }

    public void setMaxBps(long maxBps) {
        this.maxBps = maxBps;
    }
}
