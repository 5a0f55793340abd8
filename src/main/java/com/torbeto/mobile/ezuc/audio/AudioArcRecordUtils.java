/*
 * Records microphone audio as AMR narrowband into one fixed temp file, then hands the recorded
 * bytes to a callback. startRecordAudio creates and starts a MediaRecorder capped at 60 seconds.
 * stopRecordAudio, called by the user or by onInfo when the cap is hit, stops and releases it,
 * reads the file into memory, reports bytes and elapsed time, and deletes the file. The mStartTime
 * and mMediaRecorder fields tie these calls together, and both methods are synchronized so a limit
 * stop and a manual stop cannot interleave.
 */
package com.torbeto.mobile.ezuc.audio;

import android.media.MediaRecorder;
import android.util.Log;

import com.torbeto.mobile.ezuc.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioArcRecordUtils implements MediaRecorder.OnInfoListener {
    private static final String FILENAME = "ucrecordtemp.amr";

    /**
     * Wall-clock start of the current recording, or -1 when idle; used to compute the reported
     * duration.
     */
    private long mStartTime;
    public static final int maxDuration = 60*1000;
    private final IAudioRecordCallback mCallback;
    private final File mFolder;
    private File mRecFile;
    private MediaRecorder mMediaRecorder;

    public AudioArcRecordUtils(IAudioRecordCallback iCallback, File folder) {
        mCallback = iCallback;
        mFolder = folder;
        mStartTime = -1;
    }

    /**
     * Each call builds a new recorder writing to the same file name, so a second start before
     * stopping overwrites the earlier file. On any prepare or start failure the recorder is
     * released and false is returned.
     */
    public synchronized boolean startRecordAudio() {
        mRecFile = new File(mFolder, FILENAME);
        boolean b = false;
        mMediaRecorder = new MediaRecorder();

        // MediaRecorder requires this order: source, then output format, then encoder and output
        // file, before prepare.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mMediaRecorder.setOutputFile(mRecFile.getAbsolutePath());
        mMediaRecorder.setMaxDuration(maxDuration);
        mMediaRecorder.setOnInfoListener(this);

        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            b = true;
            mStartTime = System.currentTimeMillis();
        } catch (IllegalStateException | IOException error) {
            Log.e(getClass().getSimpleName(), "startRecord", error);
        } finally {
            if (!b && mMediaRecorder != null) {
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
        }
        return b;
    }

    /**
     * Only a successfully stopped, non-cancelled recording is reported. stop() throws when no
     * valid audio was captured, and that case skips the callback. The temp file is deleted either
     * way, and repeated calls do nothing but reset the start time because the recorder is already
     * null.
     */
    public synchronized void stopRecordAudio(boolean isCancelled, boolean isTimeOut) {
        if(mMediaRecorder != null) {
            boolean stopped = true;
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException error) {
                stopped = false;
                Log.e(getClass().getSimpleName(), "stopRecord", error);
            }
            mMediaRecorder.release();
            mMediaRecorder = null;
            if(mCallback != null && !isCancelled && stopped) {
                byte[] ba = getBytes(mRecFile);
                mCallback.endRecordAudio(ba, System.currentTimeMillis() - mStartTime, isTimeOut);
            }
            mRecFile.delete();
        }
        mStartTime = -1;
    }

    /**
     * Reads the file in 1024-byte chunks; returns null if reading fails, and that null is passed
     * to the callback as is.
     */
    private byte[] getBytes(File folder) {
        byte[] bArray = null;
        ByteArrayOutputStream baos = null;
        FileInputStream fis = null;
        try {
            byte[] buf = new byte[1024];
            baos = new ByteArrayOutputStream();
            fis =new FileInputStream(folder);

            int readNum;
            while((readNum = fis.read(buf)) !=-1) {
                baos.write(buf, 0, readNum);
            }
            baos.flush();
            bArray = baos.toByteArray();

        } catch (IOException error) {
            Log.e("AudioArcRecordUtils", "ERROR:" + error.getMessage(),error);
        } finally {
            AppUtils.closeStream(fis);
            AppUtils.closeStream(baos);
        }
        return bArray;
    }

    @SuppressWarnings("unused")
    public interface IAudioRecordCallback {
        void endRecordAudio(byte[] audioData, long timeUsed, boolean isTimeOut);
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            Log.i(getClass().getSimpleName(), "stop record!Because of reach time limit");
            stopRecordAudio(false, true);
        }

    }

    public long getStartTime() {
        return this.mStartTime;
    }
}
