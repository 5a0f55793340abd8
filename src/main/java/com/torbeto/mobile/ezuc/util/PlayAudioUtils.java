/*
 * Plays a chat voice message by decoding its Base64 content into a temp file in the given folder
 * and handing that file to a MediaPlayer, while choosing an audio route: wired headset, Bluetooth
 * SCO, earpiece or speaker. play() first stops any current playback, then routes audio, writes the
 * file and prepares the player asynchronously. onPrepared starts sound and a one-second timer that
 * updates the duration TextView. onCompletion, onError and onDestroy all funnel into stop(), which
 * cancels the timers, ends Bluetooth, releases the player, lets the PlayerListener decide whether
 * to restore the route, and deletes the temp file. play, stop and the Bluetooth methods
 * synchronize on this instance, and after each routing pass a delayed check reports the resulting
 * route to the listener.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.chat.DurationViewUtil;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PlayAudioUtils implements OnPreparedListener, OnErrorListener, OnCompletionListener {

    /**
     * The names are fixed, so at most one temp file per format exists in the folder; each play
     * deletes and rewrites it, and stop() deletes it.
     */
    private static final String TEMPFILEAMR = "ucaudio.amr";
    private static final String TEMPFILEMP3 = "ucaudio.mp3";

    private final ChatRoomActivity mAct;
    private final AudioManager mAudioManager;
    /**
     * Speaker state is sampled once, at construction; resetAudio() restores this snapshot, not the
     * state at the moment play() began.
     */
    private final boolean mOriginalSpeaker;
    private final File mFolder;
    private boolean isStartBluetooth = false;
    private boolean isBluetoothFail = false;
    private AnimationDrawable mDrawable;
    private MediaPlayer mPlayer;
    private Message mMessage;
    private TextView mDurationView = null;
    private File mTempFile;
    /**
     * Bound to the main looper, so both timers run on the UI thread whichever thread calls play()
     * or stop().
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // for duration timeer

    private long playStartTime = 0;
    private final PlayerListener mPlayerListener;

    public PlayAudioUtils(ChatRoomActivity act, File folder, PlayerListener listener) {
        mAct = act;
        mAudioManager = (AudioManager) mAct.getSystemService(Context.AUDIO_SERVICE);
        mOriginalSpeaker = mAudioManager.isSpeakerphoneOn();
        mPlayerListener = listener;
        mFolder = folder;
    }

    /**
     * Does nothing if this instance already started SCO, and does nothing unless SCO is available
     * off-call and the activity reports Bluetooth. On any exception it returns the mode to NORMAL
     * and tries to turn SCO routing off, ignoring a second failure.
     */
    public synchronized void startBluetooth() {
        if (isStartBluetooth) {
            return;
        }

        if (mAudioManager.isBluetoothScoAvailableOffCall()
                && mAct.isBluetoothAvailable()) {
            try {
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                mAudioManager.setBluetoothScoOn(true); // route audio
                mAudioManager.startBluetoothSco();
                isStartBluetooth = true;

                mAudioManager.setSpeakerphoneOn(false);

            } catch (Exception ex) {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                isBluetoothFail = true;
                isStartBluetooth = false;
                try {
                    mAudioManager.setBluetoothScoOn(false);
                } catch (Exception ex2) {
                    // ado nothing.
                }
            }
        }
    }


    /**
     * Touches the AudioManager only if this instance started SCO and SCO is still on. The flag is
     * cleared in every case, so a later startBluetooth() can try again.
     */
    public synchronized void stopBluetooth() {
        if (isStartBluetooth && mAudioManager.isBluetoothScoOn()) {
            try {
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.stopBluetoothSco();
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
            } catch (Exception ex) {
                // do nothing
            }
        }
        isStartBluetooth = false;
    }

    /**
     * Errors are logged, not thrown, and play() continues with whatever is at mTempFile's path.
     */
    private void setData(byte[] data, int msgType) {

        // message type 6 is an mp3 voice message, anything else is amr
        if (msgType == ChatRoomDBConst.MSG_TYPE_AUDIO_MP3) {
            mTempFile = new File(mFolder, TEMPFILEMP3);
        } else {
            mTempFile = new File(mFolder, TEMPFILEAMR);
        }

        FileOutputStream fos = null;
        try {
            // createNewFile() returns false when the file already exists, so the old copy must be
            // deleted first or the write would be skipped.
            if (mTempFile.exists()) {
                mTempFile.delete();
            }

            if (!mTempFile.createNewFile()) {
                Log.e(getClass().getSimpleName(), "setData create file fail!");
                return;
            }

            fos = new FileOutputStream(mTempFile);
            fos.write(data);
            fos.flush();
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "setData:" + e.getMessage(), e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(getClass().getSimpleName(),
                            "setData:" + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Acts only while sound is playing: it pauses, reroutes and resumes. When idle or still
     * preparing, it does nothing.
     */
    public void adjustRoute() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            applyRoutingMode();
            mPlayer.start();
        }
    }

    /**
     * The priority is wired headset, then Bluetooth, then the earpiece or speaker preference.
     * Every pass schedules routeTimer to report the route that resulted.
     */
    private void applyRoutingMode() {

        if (AppUtils.isWiredHeadsetOn(mAudioManager)) {
            // stopBluetooth() will set audio mode to NORMAL,
            // a wired headset needs communication mode.
            this.stopBluetooth();
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.setSpeakerphoneOn(false);

        } else {
            if (mAudioManager.isBluetoothScoAvailableOffCall()
                    && mAct.isBluetoothAvailable()) {
                // OPEN BLUETOOTH
                this.startBluetooth();

            } else {
                // should stop bluetooth
                this.stopBluetooth();

                // If the preference is true, IN_COMMUNICATION mode is used with the speaker off
                // (earpiece). Otherwise NORMAL mode is used with the speaker on.
                if (PreferencesUtil.getVoiceMessageWithNotSpeaker(mAct)) {
                    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    mAudioManager.setSpeakerphoneOn(false);

                } else {
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    mAudioManager.setSpeakerphoneOn(true);
                }
            }
        }

        // routeTimer runs 500 ms later and reports only if mPlayer is still set; stop() cancels
        // it.
        mHandler.postDelayed(routeTimer, 500);
    }

    public void play(Message msg, AnimationDrawable drawable, int msgType,
            TextView durationText) {

        synchronized (this) {

            // The reference is compared before stop() clears mMessage. Tapping the message that is
            // playing therefore stops it and returns without restarting.
            boolean sameMessage = mMessage == msg;
            this.stop(false);
            if (sameMessage) {
                mMessage = null;
                return;
            }

            mDurationView = durationText;
            mMessage = msg;
            // This runs outside the try block, so a malformed Base64 string throws
            // IllegalArgumentException to the caller after the previous playback has already been
            // stopped.
            byte[] data = Base64.decode(msg.getContent(), Base64.DEFAULT);

            applyRoutingMode();

            // we should notice user our voice volume.
            int max = mAudioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int now = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Example: volume 4 of a maximum of 15 gives 26.7, which is at most 30, so the
            // low-volume toast shows that percent.
            double percent = now * 1.0 / max * 1.0 * 100.0;
            if (percent <= 30.0) {
                ToastUtil.show(
                        mAct,
                        mAct.getString(R.string.music_play_volume_too_low,
                                percent), Toast.LENGTH_LONG);
            }
            mDrawable = drawable;

            mPlayer = new MediaPlayer();
            this.setData(data, msgType);
            try {
                String path = mTempFile.getAbsolutePath();
                mPlayer.setDataSource(path);

                mPlayer.setOnPreparedListener(this);
                mPlayer.setOnErrorListener(this);

                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer.setOnCompletionListener(this);
                // prepareAsync returns at once and onPrepared starts the sound later, so
                // onPlayerStart fires before any audio is heard.
                mPlayer.prepareAsync();
                if (mDrawable != null) {
                    // Stopping before starting makes the animation run again from the start if it
                    // was already running.
                    mDrawable.stop();
                    mDrawable.start();
                }

                if (mPlayerListener != null) {
                    mPlayerListener.onPlayerStart();
                }

            } catch (IllegalArgumentException ex1) {
                Log.e(getClass().getSimpleName(), "play:" + ex1.getMessage(),
                        ex1);
                this.stop(false);
            } catch (IllegalStateException ex2) {
                Log.e(getClass().getSimpleName(), "play:" + ex2.getMessage(),
                        ex2);
                this.stop(false);
            } catch (IOException ex3) {
                Log.e(getClass().getSimpleName(), "play:" + ex3.getMessage(),
                        ex3);
                this.stop(false);
            } catch (Throwable ex4) {
                this.stop(false);
                throw ex4;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // Taken only once the sound has actually started, so the elapsed time shown excludes
        // preparation time.
        playStartTime = System.currentTimeMillis();
        mHandler.post(durationTimer);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Playback errors end with completed=false, so the listener can tell them apart from a
        // normal finish.
        stop(false);
        return false;
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    /**
     * Matches by packet id rather than by reference, unlike the toggle in play(). It is false when
     * nothing is loaded or the id is null.
     */
    public boolean isPlayingMsg(Message msg) {
        return mMessage != null && mMessage.getPacketId() != null
                && mMessage.getPacketId().equals(msg.getPacketId());
    }

    public void stop(boolean completed) {

        synchronized (this) {

            // The timers are removed first, so no later tick reads a player that is being
            // released.
            mHandler.removeCallbacks(durationTimer);
            mHandler.removeCallbacks(routeTimer);

            stopBluetooth();

            if (mPlayer != null) {

                try {
                    // stop() can throw IllegalStateException when the player never finished
                    // preparing. The exception is logged and release() still runs.
                    mPlayer.stop();
                } catch (IllegalStateException ex) {
                    Log.e(getClass().getSimpleName(), "stop:" + ex.getMessage(), ex);
                }
                mPlayer.release();
                mPlayer = null;

                boolean reset = true;
                if (mPlayerListener != null) {
                    // mMessage is still set at this point, so the listener receives the message
                    // that was playing. A return of true means the listener restores the route,
                    // and resetAudio() is skipped.
                    reset = !mPlayerListener.onPlayerStop(mMessage, completed);
                }

                if (reset) {
                    this.resetAudio();
                }
            }

            if (mDurationView != null && mMessage != null) {
                // Replaces the live elapsed count with the message's full duration.
                DurationViewUtil.setDuration(mDurationView,
                        mMessage.getDuration());
            }

            if (mTempFile != null) {
                mTempFile.delete();
            }

            if (mDrawable != null) {
                mDrawable.stop();
                // Frame 0 leaves the animation on its first (idle) frame.
                mDrawable.selectDrawable(0);
                mDrawable = null;
            }

            mMessage = null;
        }
    }

    public void resetAudio() {
        // A snapshot of speaker-on restores NORMAL mode with the speaker on. Otherwise the
        // earpiece route is restored.
        if (mOriginalSpeaker) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.setSpeakerphoneOn(true);
        } else {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.setSpeakerphoneOn(false);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        this.stop(true);
    }

    public void onDestroy() {
        this.stop(false);
    }

    /**
     * Reschedules itself every 1000 ms while mPlayer is set; for example, 3.5 s after onPrepared
     * it passes 3500 ms to the view.
     */
    private final Runnable durationTimer = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                if (mPlayer != null) {
                    if (mDurationView != null) {
                        DurationViewUtil.setDurationPlay(mDurationView,
                                System.currentTimeMillis() - playStartTime);
                    }
                    mHandler.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Speaker (1) and earpiece (3) are told apart only by the speakerphone state that
     * applyRoutingMode() left behind.
     */
    private final Runnable routeTimer = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                if (mPlayer != null) {

                    // route mode: 1 speaker, 2 bluetooth, 3 earpiece, 4 wired headset
                    int mode;
                    // Checks run in the same priority order as applyRoutingMode().
                    if (AppUtils.isWiredHeadsetOn(mAudioManager)) {
                        mode = 4;

                    } else if (mAudioManager.isBluetoothScoAvailableOffCall()
                            && mAct.isBluetoothAvailable()) {
                        mode = 2;

                    } else if (mAudioManager.isSpeakerphoneOn()) {
                        mode = 1;

                    } else {
                        mode = 3;
                    }

                    Log.i("PlayAudioUtils", "-------> adjustRoute, mode:"
                            + mode);

                    if (mPlayerListener != null) {
                        mPlayerListener.onRouteChanged(mode);
                    }
                }
            }
        }
    };

    public void volumeDown() {
        // Uses STREAM_MUSIC, the same stream the player uses, and shows the system volume UI.
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    public void volumeUp() {
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

}
