package com.torbeto.mobile.ezuc.sip;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AudioMediaPlayer;

public class PjsuaAudioPlayer extends AudioMediaPlayer {
    private final AudioMedia speaker;

    public PjsuaAudioPlayer(AudioMedia speaker) {
        this.speaker = speaker;
    }

    @Override
    public void onEof2() {
        // At end of file, unhooks the player from the speaker and frees it; errors are only
        // logged. Freeing the player inside the engine's own callback is unsafe, so both steps run
        // afterwards on the main thread, where the service makes its engine calls.
        super.onEof2();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                stopTransmit(speaker);
                delete();
            } catch (Exception e) {
                Log.e("PjsuaAudioPlayer", "ERROR:" + e.getMessage(), e);
            }
        });
    }
}
