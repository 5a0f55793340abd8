/*
 * Records microphone audio as 16 kHz, 16-bit stereo PCM on a background thread, then turns it into
 * an MP3 and passes its bytes to a callback. startRecordAudio resets the shared volatile flags and
 * starts the thread, which writes each read into a temporary PCM file. It stops when
 * stopRecordAudio or cancelRecordAudio clears recording, or when the 60-second limit passes. The
 * thread then releases the recorder and calls handleStopRecordAudio, which wraps the PCM in a WAV
 * header, runs it through Mp3Converter, reads the result and tries to delete the temporary files.
 * The callback runs on the recording thread.
 */
package com.torbeto.mobile.ezuc.audio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.Mp3Converter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioWavRecordUtils {

    /**
     * Called from the recording thread, and only when a recording ends without being cancelled;
     * timeout is true only when the length limit ended it.
     */
    public interface IAudioWavRecordCallback {
        void endRecordAudio(byte[] bytes, long durationMillis, boolean timeout);
    }

    private static final String FILENAME_PCM = "ucrecordtemp.pcm";
    private static final String FILENAME_WAV = "ucrecordtemp.wav";
    private static final String FILENAME_MP3 = "ucrecordtemp.mp3";

    /**
     * Length limit in milliseconds, checked after each read; the loop ends once more than 60000 ms
     * have passed since the start time.
     */
    public static final int maxDuration = 60 * 1000;

    private final File mFolder;
    private final IAudioWavRecordCallback mCallback;

    /**
     * Comes from the platform minimum for this rate and format, and is used both as the recorder's
     * buffer size and as the read chunk, so one read returns at most this many bytes.
     */
    private final int mMinBufferSize;
    private final byte[] buffer;
    private final int sampleRateInHz = 16000;

    private long mStartTime = 0L;
    private File mPcmFile;
    private AudioRecord audioRecord;

    /**
     * Set by the public methods and read by the recording thread, hence volatile; startRecordAudio
     * resets all three before each recording.
     */
    private volatile boolean recording = true;
    private volatile boolean cancel = false;
    private volatile boolean timeout = false;

    public AudioWavRecordUtils(IAudioWavRecordCallback callback, File folder) {
        mCallback = callback;
        mFolder = folder;
        mStartTime = System.currentTimeMillis();

        mMinBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        Log.i("AudioChannel", "minBufferSize: " + mMinBufferSize);
        buffer = new byte[mMinBufferSize];
    }

    public synchronized void startRecordAudio(Context context) {
        mStartTime = System.currentTimeMillis();
        // The PCM file name is fixed, so each new recording first removes the previous file.
        mPcmFile = new File(mFolder, FILENAME_PCM);
        if (mPcmFile.exists() && !mPcmFile.delete()) {
            Log.e("AudioWavRecordUtils", "exist cannot delete " + mPcmFile.getAbsolutePath());
        }

        recording = true;
        cancel = false;
        timeout = false;
        new Thread("RECORDING") {
            @Override
            public void run() {
                // Without the permission the thread returns before recording, so no recorder is
                // created and the callback is not called.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    Log.i("AudioWavRecordUtils", "no record audio permission");
                    return;
                }
                // Set again here so that duration and timeout count from when the recorder opens,
                // not from when the thread was requested.
                mStartTime = System.currentTimeMillis();
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, AudioFormat.CHANNEL_IN_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, mMinBufferSize);
                audioRecord.startRecording();
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(mPcmFile, true);
                    while (!currentThread().isInterrupted() && recording) {
                        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            int len = audioRecord.read(buffer, 0, buffer.length);
                            Log.i("AudioChannel", "len: " + len);
                            // A negative result is an error code and zero means no data, so only
                            // positive counts are written.
                            if (len > 0) {
                                fos.write(buffer, 0, len);
                            }
                        }
                        // check timeout
                        if (System.currentTimeMillis() - mStartTime > maxDuration) {
                            // Example: with a start time of t, the first check after t + 60000 ms
                            // ends the loop with timeout set.
                            recording = false;
                            timeout = true;
                            break;
                        }
                    }
                } catch (IOException e) {
                    Log.e("AudioWavRecordUtils", "ERROR:" + e.getMessage(), e);
                } finally {
                    // Runs even if writing failed, so the microphone is released before conversion
                    // begins.
                    audioRecord.stop();
                    audioRecord.release();
                    audioRecord = null;
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        Log.e("AudioWavRecordUtils", "ERROR:" + e.getMessage(), e);
                    }
                }
                // Runs only after the recorder is released and the file is closed, so the PCM data
                // is complete when it is converted.
                handleStopRecordAudio();
            }
        }.start();
    }

    public synchronized void stopRecordAudio() {
        recording = false;
    }

    public synchronized void cancelRecordAudio() {
        recording = false;
        cancel = true;
    }

    public void handleStopRecordAudio() {
        // Example: a start time of 1000 ms and arrival here at 13500 ms give a duration of 12500
        // ms.
        long durationMillis = System.currentTimeMillis() - mStartTime;
        // On cancel, or with no callback, nothing is converted and the PCM file stays until the
        // next start deletes it.
        if (mCallback != null && !cancel) {
            File wavFile = new File(mFolder, FILENAME_WAV);
            // Passing true makes PcmToWav delete the PCM file after writing; if the PCM file is
            // missing, no WAV is written.
            PcmToWav.makePCMFileToWAVFile(mPcmFile.getAbsolutePath(), wavFile.getAbsolutePath(), true);

            File mp3File = new File(mFolder, FILENAME_MP3);
            if (mp3File.exists() && !mp3File.delete()) {
                Log.e("AudioWavRecordUtils", "exist cannot delete " + mp3File.getAbsolutePath());
            }
            Mp3Converter.init(sampleRateInHz, 2, 0, sampleRateInHz, 48, 5);
            Mp3Converter.convertMp3(wavFile.getAbsolutePath(), mp3File.getAbsolutePath(), sampleRateInHz, 2);
            Mp3Converter.close();

            if (!wavFile.delete()) {
                Log.e("AudioWavRecordUtils", "exist cannot delete " + wavFile.getAbsolutePath());
            }

            byte[] voice = getBytes(mp3File);
            if (!mp3File.delete()) {
                Log.e("AudioWavRecordUtils", "exist cannot delete " + mp3File.getAbsolutePath());
            }
            // Duration is measured when recording ends, before conversion. voice is null if the
            // MP3 could not be read.
            mCallback.endRecordAudio(voice, durationMillis, timeout);
        }
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks; any IOException, including a missing
     * file, gives null, and both streams are closed either way.
     */
    private byte[] getBytes(File file) {
        byte[] content;
        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;
        try {
            byte[] buffer = new byte[1024];
            int count;
            baos = new ByteArrayOutputStream();
            fis = new FileInputStream(file);
            while ((count = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, count);
            }
            baos.flush();
            content = baos.toByteArray();
        } catch (IOException e) {
            Log.e("AudioWavRecordUtils", "ERROR:" + e.getMessage(), e);
            content = null;
        } finally {
            AppUtils.closeStream(fis);
            AppUtils.closeStream(baos);
        }
        return content;
    }

    /**
     * Returns the latest start time, which is set in the constructor, again on each start, and
     * again when the thread opens the recorder.
     */
    public long getStartTime() {
        return mStartTime;
    }
}
