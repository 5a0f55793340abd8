package com.torbeto.mobile.ezuc.util;

public class Mp3Converter {

    static {
        // Loads the native library when the class is first used. If it cannot be loaded, class
        // initialization fails and none of the native methods here can be called.
        System.loadLibrary("mp3_lame_util");
    }

    public static native void init(int inChannelNum, int outChannelNum, int outSampleRate, int outBitrate, int quality, int enableVbr);

    /**
     * 将PCM文件转换成MP3文件
     *
     * @param inPcmPath  待转换文件的存放路径
     * @param outMp3Path 将要输出文件的存放路径
     * @param bufferSize 用来设置缓存区大小
     */
    public static native void convertMp3(String inPcmPath, String outMp3Path, int bufferSize, int buffer_per_seconds);

    /**
     * 将WAV文件转换成MP3文件
     *
     * @param inWavPath  待转换文件的存放路径
     * @param outMp3Path 将要输出文件的存放路径
     */
    public static native void wavConvertMp3(String inWavPath, String outMp3Path);

    /**
     * 获取已转换的字节数目
     *
     * @return 已转换的字节数目
     */
    public static native long getConvertBytes();

    /**
     * 停止转换
     */
    public static native void close();

    public static native int encode(short[] buffer_l, short[] buffer_r, int samples, byte[] mp3buf);

    public static native String getLameVersion();

    public static native int flush(byte[] mp3buf);
}
