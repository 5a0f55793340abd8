// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class CallSetting {
    private long audioCount = 1;
    long videoCount;
    long flag;

    public void setAudioCount(long audioCount) {
        this.audioCount = audioCount;
    }

    public void setVideoCount(long videoCount) {
        this.videoCount = videoCount;
    }

    public void setFlag(long flag) {
        this.flag = flag;
    }
}
