/*
 * Requests and releases voice-call audio focus through AudioManager, and checks whether the
 * microphone can be opened by starting a short test recording in the cache directory. On Android O
 * and later it uses an AudioFocusRequest; on older versions it uses the stream-based calls. Each
 * request stores the current audio mode and the raw request code in the public mode and result
 * fields, so callers can read them afterwards. On O and later the AudioFocusRequest is built on
 * the first request and then reused, so abandoning focus has an effect only after a request has
 * been made.
 */
package com.torbeto.mobile.ezuc.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.io.File;

public class AudioFocusRequester {
    private final Context mCtx;
    private final AudioManager mAudioManager;
    private final Object mFocusLock = new Object();
    public int mode; // last value of AudioManager.getMode()
    public int result; //1 -- granted

    @SuppressLint("WrongConstant")
    private AudioFocusRequest mFocusRequest = null;

    public AudioFocusRequester(Context context){
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        mCtx = context;
    }

    /**
     * Returns true only when the system answers AUDIOFOCUS_REQUEST_GRANTED; a delayed or failed
     * answer gives false, while the code is still kept in result.
     */
    public boolean tryToRequestAudioFocus(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            return newRequestAudioFocus();
        } else {
            return oldRequestAudioFocus();
        }
    }

    /**
     * Uses the same SDK split as the request, so focus is released through the same API that
     * gained it.
     */
    public void tryToAbandonAudioFocus(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            newAbandonAudioFocus();
        } else {
            oldAbandonAudioFocus();
        }
    }

    private boolean oldRequestAudioFocus(){
        mode = mAudioManager.getMode();
        Log.i("AudioFocus", "Current Audio mode: " + mode);

        // The listener is null here, and abandonAudioFocus(null) below passes the same null;
        // AudioManager matches the request it releases by listener.
        result = mAudioManager.requestAudioFocus(null,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN);
        Log.i("AudioFocus", "Current Audio result: " + result);

        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    private void oldAbandonAudioFocus(){
        mAudioManager.abandonAudioFocus(null);
    }

    @SuppressLint("WrongConstant")
    private boolean newRequestAudioFocus(){
        // The request is built only once and the same object is kept, because
        // abandonAudioFocusRequest must receive the instance that was used to gain focus.
        if(mFocusRequest == null){
            // Real request to gain audio focus.
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(playbackAttributes)
                    .setOnAudioFocusChangeListener(focusChange -> Log.d("AudioFocus", "Focus changed: " + focusChange))
                    .build();
        }

        synchronized(mFocusLock){
            mode = mAudioManager.getMode();
            Log.i("AudioFocus", "Current Audio mode: " + mode);
            result = mAudioManager.requestAudioFocus(mFocusRequest);
            Log.i("AudioFocus", "Current Audio result: " + result);
            return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }
    }

    private void newAbandonAudioFocus(){
        // If focus was never requested on this path, there is no request object and nothing is
        // released.
        if(mFocusRequest != null) mAudioManager.abandonAudioFocusRequest(mFocusRequest);
    }

    // Checks whether the microphone can be opened by starting a test recording
    public boolean validateMicAvailability() {
        // Stays true unless prepare or start throws; any exception from either marks the
        // microphone as unavailable.
        boolean available = true;
        MediaRecorder mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        mRecorder.setOutputFile(new File(mCtx.getCacheDir(), "micAvailTestFile").getAbsolutePath());
        try {
            mRecorder.prepare();
            mRecorder.start();
        }catch (Exception e){
            Log.e("AudioFocusRequester", "ERROR:" + e.getLocalizedMessage());
            available = false;
        }
        // Release runs whether start succeeded or threw, so the test recorder's resources are
        // freed on both paths.
        mRecorder.release();
        return available;
    }
}
