/*
 * Plain holder of video settings: encoding size and frame rate, average and maximum bitrate, and
 * decoding size. Every field starts as null or zero until it is set. Nothing here checks the
 * values or how they relate, for instance whether the average bitrate stays below the maximum.
 */
package com.torbeto.mobile.ezuc.util;

public class VideoConfig {

    private VideoSize encodingSize;
    private int encFps;

    private long avgBitrate;
    private long maxBitrate;

    private VideoSize decodingSize;

    public VideoSize getEncodingSize() {
        return encodingSize;
    }

    public void setEncodingSize(VideoSize encodingSize) {
        this.encodingSize = encodingSize;
    }

    public int getEncFps() {
        return encFps;
    }

    public void setEncFps(int encFps) {
        this.encFps = encFps;
    }

    public long getAvgBitrate() {
        return avgBitrate;
    }

    public void setAvgBitrate(long avgBitrate) {
        this.avgBitrate = avgBitrate;
    }

    public long getMaxBitrate() {
        return maxBitrate;
    }

    public void setMaxBitrate(long maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    public VideoSize getDecodingSize() {
        return decodingSize;
    }

    public void setDecodingSize(VideoSize decodingSize) {
        this.decodingSize = decodingSize;
    }
}
