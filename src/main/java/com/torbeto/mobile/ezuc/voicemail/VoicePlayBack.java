/*
 * Plays one audio file, given by path or URL, through an Android MediaPlayer, and shows the
 * playback state and the current audio route on two image buttons. A caller builds it with the
 * path, supplies icons and buttons, then calls startPlay() to begin asynchronous preparation and
 * play() to move it to PLAY. Every state change goes through the synchronized doAction table.
 * While playing, a background thread posts progress messages to the caller's Handler. Route
 * methods switch between wired headset, Bluetooth SCO, speaker and earpiece, and onDismiss
 * restores the audio mode and speaker setting captured at construction.
 */
package com.torbeto.mobile.ezuc.voicemail;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Each MediaPlayer it creates gets this object as its completion and seek listener, so the end of
 * playback and finished seeks feed back into doAction.
 */
public class VoicePlayBack implements OnCompletionListener, OnSeekCompleteListener {
    /**
     * Sleep in milliseconds between progress messages, so about ten messages per second while
     * playing.
     */
    public static final int         UPDATETIME                  = 100;
    
    private static final String     TAG                         = "VoicePlayBack";

    /**
     * Playback states; doAction decides which target is accepted from each one.
     */
    public enum State {
        INIT, PREPARING, PREPARED, PLAY, PAUSE, STOP, ENDOFPLAY
    }


    /**
     * Speaker state and audio mode read once in the constructor and put back by onDismiss.
     */
    private final boolean                mSpeakerStatus;
    private final int                    mAudioMode;
    private final Context                mCtx;
    private       State                  mState;
    private       MediaPlayer            mPlayer;
    private       AudioManager           mAudioManager;

    private       String                 mFilePath;
    /**
     * Set only after startBluetooth has started SCO itself, so stopBluetooth never tears down SCO
     * that this object did not start.
     */
    private       boolean                isStartBluetooth            = false;
    /**
     * Stays 0 until switchSpeaker toggles in its speaker/earpiece branch: 1 after switching to
     * speaker, 2 after switching to earpiece.
     */
    private       int                    mBtnState                   = 0;

    /**
     * The Message.what value posted by the progress thread.
     */
    public static final int              MES_UPDATEPROGRESS          = 1;
    private       ProgressUpdater        mProgressUpdater;
    private       Handler                mHandler;

    /**
     * Last position read from the player, kept so getMediaTime still returns it after reset has
     * released the player.
     */
    private       int                    mMediaTime;
    private       ImageButton            mSpeakBtn;                                                   //喇叭的按鈕
    private       ImageButton            mPlayBtn;                                                    //播出暫停的按鈕
    
    /**
     * Drawable ids from setViewRes; they are 0 until it is called.
     */
    private       int                    mResPause;
    private       int                    mResPlay;
    private       int                    mResSpeaker;
    private       int                    mResHandset;
    private       int                    mResHeadset;
    private       int                    mResBluetooth;
    private       BluetoothAdapter       mBluetoothAdapter;

    /**
     * Caller-supplied listeners, attached to each new player in startPlay and detached again in
     * reset.
     */
    private final OnErrorListener        mErrorListener;
    private final OnPreparedListener     mPreparedListener;




    public int getBtnState() {
        return mBtnState;
    }

    /**
     * Registers with EventBus, so onDismiss must be called to unregister. getDefaultAdapter can
     * return null on a device without Bluetooth, which isBluetoothAvailable checks.
     */
    private VoicePlayBack(final Context ctx, final Handler handler, final OnErrorListener errorListener, final OnPreparedListener preparedListener) {
    	
        mCtx = ctx;
        
        mState = State.INIT;
        mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        
        mErrorListener = errorListener;
        mPreparedListener = preparedListener;
        mSpeakerStatus = mAudioManager.isSpeakerphoneOn();
        mAudioMode = mAudioManager.getMode();
        
        mHandler = handler;
        
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        
        EventBus.getDefault().register(this);
    }
    
    @SuppressWarnings("deprecation")
    private boolean isBluetoothCallEnabled() {
    	// From Android 12 (S), profile state needs BLUETOOTH_CONNECT, so without it the answer is
    	// false and the adapter is not queried.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        int state = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        // A headset that is still connecting counts, but SCO must also be usable off-call and the
        // adapter switched on.
        return (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_CONNECTING) && mAudioManager.isBluetoothScoAvailableOffCall() && mBluetoothAdapter.isEnabled();
    }

    @SuppressWarnings("deprecation")
    private boolean isBluetoothMediaAudioEnabled() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        int state = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
        // The A2DP media profile needs no SCO check, so a media-only headset also counts as
        // connected.
        return (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_CONNECTING);
    }

    private boolean isBluetoothDeviceConnected() {
        return isBluetoothCallEnabled() || isBluetoothMediaAudioEnabled();
    }

    /**
     * True when an adapter exists, is on, and has a headset or A2DP profile connected or
     * connecting.
     */
    private boolean isBluetoothAvailable() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && isBluetoothDeviceConnected();
    }
    
    /**
     * Requests not listed for the current state are dropped. For example, PAUSE while PLAY calls
     * pause(), but PAUSE while PREPARED does nothing. The helpers change mState only when a player
     * exists.
     */
    public synchronized void doAction(final State state) {
        Log.i(TAG, "do action : before state " + mState + " target :" + state);
        boolean isSkip = false;

        switch ( mState ) {
            case INIT:
                if ( state == State.STOP ) {
                    stop();
                } else if ( state == State.PREPARING ) {
                    prepare();
                }
                break;
            case PREPARING:
                if ( state == State.STOP ) {
                    stop();
                } else if ( state == State.PREPARED ) {
                    prepared();
                }
                break;
            case PREPARED:
            case PAUSE:
                if ( state == State.STOP ) {
                    stop();
                } else if ( state == State.PLAY ) {
                    start();
                }
                break;
            case PLAY:
                if ( state == State.STOP ) {
                    stop();
                } else if ( state == State.PAUSE ) {
                    pause();
                } else if ( state == State.ENDOFPLAY ) {
                    endOfPlay();
                }
                break;

            // From STOP only PREPARING is accepted, because a stopped MediaPlayer must be prepared
            // again before it can start.
            case STOP:
                if ( state == State.PREPARING ) {
                    prepare();
                }
                break;
            // Allows restarting a finished clip with PLAY or releasing it with STOP.
            case ENDOFPLAY:
                if ( state == State.STOP ) {
                    stop();
                } else if ( state == State.PLAY ) {
                    start();
                }
                isSkip = true;
                break;
            default:
                isSkip = true;
                break;
        }

        if ( isSkip )
            Log.i(TAG, "skip state " + mState);
        Log.i(TAG, "do action : after state " + mState);
    }

    /**
     * Switches to communication mode, turns SCO on and the speaker off. On any exception it falls
     * back to MODE_NORMAL and clears the flag so a later call can try again.
     */
    public synchronized void startBluetooth() {
        if ( !isStartBluetooth && mAudioManager.isBluetoothScoAvailableOffCall() && isBluetoothAvailable() ) {
            try {
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                mAudioManager.setBluetoothScoOn(true);
                mAudioManager.startBluetoothSco();
                isStartBluetooth = true;
                mAudioManager.setSpeakerphoneOn(false);
            } catch ( Exception e ) {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                isStartBluetooth = false;
                try {
                    mAudioManager.setBluetoothScoOn(false);
                } catch ( Exception e1 ) {}
            }
        }
    }

    @SuppressWarnings("deprecation")
    public synchronized void stopBluetooth() {
        if ( isStartBluetooth && mAudioManager.isBluetoothScoOn() ) {
            try {
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.stopBluetoothSco();
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
            } catch ( Exception e ) {}
        }
        isStartBluetooth = false;
    }    
    
    /**
     * Runs on the main thread because it touches the speaker button. Tags 901 to 903 only refresh
     * the route icon, and any other tag is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(final EventBusMessage event) {
        switch ( event.getTag() ) {
            case 901:
            case 902:
            case 903:
                adjustRoute();
                break;
        }
    }
    
    /**
     * A blank path is accepted here, but startPlay then creates no player and returns false.
     */
    public VoicePlayBack(final Context ctx, final Handler handler, final OnErrorListener errorListener, final OnPreparedListener preparedListener, final String filePath) {
        this(ctx, handler, errorListener, preparedListener);

        mFilePath = filePath;
        Log.i(TAG, "play url:" + filePath);
    }
    
    public void setViewRes(final int resPause, final int resPlay,
                           final int resSpeaker, final int resHandset, final int resHeadset, final int resBluetooth) {
    	mResPause = resPause;
    	mResPlay = resPlay;
    	mResSpeaker = resSpeaker;
        mResHandset = resHandset;
        mResHeadset = resHeadset;
        mResBluetooth = resBluetooth;
    }
    
    /**
     * True once playback has started at least once, meaning PLAY, PAUSE, STOP or ENDOFPLAY.
     */
    public boolean isValidToUpdateProgress() {
        final boolean valid = mState != State.INIT && mState != State.PREPARING && mState != State.PREPARED;
        Log.i(TAG, "this.mState :" + mState + " valid:" + valid);
        return valid;
    }
    
    /**
     * Duration in milliseconds from the player, or 0 when no player exists.
     */
    public int getDuration() {
        if ( mPlayer != null ) {
        	Log.i(TAG, "getDuration state :" + mState);
        	return mPlayer.getDuration();
        }
        
        return 0;
    }
    
    public int getMediaTime() {
        if ( mPlayer != null ) {
            mMediaTime = mPlayer.getCurrentPosition();
        }
        return mMediaTime;
    }        
    
    public boolean isPlaying() {
    	if ( mPlayer != null ) {
    		return mPlayer.isPlaying();
    	} else {
    		return false;
    	}
    }      
    
    /**
     * Must be the last call on this object. Afterwards mAudioManager is null, and route and volume
     * methods dereference it.
     */
    public void onDismiss() {
        Log.i(TAG, "onDismiss");
        EventBus.getDefault().unregister(this);
        reset();
        mAudioManager.setMode(mAudioMode);
        mAudioManager.setSpeakerphoneOn(mSpeakerStatus);
        mAudioManager = null;
        mHandler = null;
    }
    
    /**
     * Any earlier player is released first, so repeated calls always start from INIT.
     */
    public boolean startPlay() {
        if ( mState != State.INIT ) {
            reset();
        }
        
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        double currentVolume = (double) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Current volume as a percentage of the music stream maximum; for example, 4 of 15 gives
        // 26.7, which is at most 30 and shows the low-volume toast.
        double audioVolume = (currentVolume * (double) 1) / (maxVolume * (double) 1) * 100f;
        if( audioVolume <= 30 )
        	ToastUtil.show(mCtx, mCtx.getString(R.string.music_play_volume_too_low, audioVolume), Toast.LENGTH_LONG);

        boolean isOk = false;
        
        try {
            // With a blank path isOk stays false, so the finally block resets and the method
            // returns false.
            if ( StringUtils.isNotBlank(mFilePath) ) {
            	mPlayer = new android.media.MediaPlayer();
                mPlayer.setDataSource(mFilePath);
                mPlayer.setOnErrorListener(mErrorListener);
                mPlayer.setOnPreparedListener(mPreparedListener);
                mPlayer.setOnCompletionListener(this);
                mPlayer.setOnSeekCompleteListener(this);
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // From INIT this calls prepareAsync. The PREPARED state is entered only through
                // play(), which walks PREPARING to PREPARED to PLAY.
                doAction(State.PREPARING);
                isOk = true;
            }
        } catch ( IllegalArgumentException | SecurityException | IllegalStateException | IOException e ) {
            Log.e(TAG, "play", e);
        } finally {
            // Releases a partly built player when setDataSource or a setter threw.
            if ( !isOk )
                reset();
        }

        return isOk;
    }
    
    private synchronized void start() {
        if ( mPlayer != null ) {
            // State is set before starting, and the button switches to the pause icon. The updater
            // restart leaves exactly one progress thread.
            mState = State.PLAY;
            mPlayer.start();
            if(mPlayBtn != null)
            	mPlayBtn.setBackgroundResource( mResPause);
            
            startUpdater();
        }
    }

    private synchronized void prepare() {
        if ( mPlayer != null ) {
            mState = State.PREPARING;
            mPlayer.prepareAsync();
        }
    }
    
    private synchronized void pause() {
        if ( mPlayer != null ) {
            mState = State.PAUSE;
            mPlayer.pause();
            
            if(mPlayBtn != null)
            	mPlayBtn.setBackgroundResource( mResPlay);
            
            stopUpdater();
        }
    }
    
    private synchronized void prepared() {
        if ( mPlayer != null ) {
            mState = State.PREPARED;
        }
    }
    
    private synchronized void stop() {
    	// SCO is dropped on every stop request. MediaPlayer.stop is skipped in INIT and PREPARING,
    	// leaving the state unchanged there.
    	stopBluetooth();
        if ( mPlayer != null && mState != State.INIT && mState != State.PREPARING ) {
            mState = State.STOP;
            mPlayer.stop();
            stopUpdater();
        }
    }
    
    private synchronized void reset() {
        Log.i(TAG, "release");
        // Goes through doAction, so stop runs only from states that accept STOP. Listeners are
        // then detached so no callback from the discarded player reaches this object.
        doAction(State.STOP);
        if ( mPlayer != null ) {
            mState = State.INIT;
            mPlayer.setOnCompletionListener(null);
            mPlayer.setOnPreparedListener(null);
            mPlayer.setOnErrorListener(null);
            mPlayer.setOnSeekCompleteListener(null);
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
    }
    
    public synchronized void seek(final int msec) {
        if ( mPlayer != null ) {
            // Ignored in INIT, PREPARING and STOP. A seek while in ENDOFPLAY ends in
            // onSeekComplete, which resumes playback from the new position.
            if (mState == State.ENDOFPLAY || mState == State.PAUSE || mState == State.PLAY || mState == State.PREPARED) {
                mPlayer.seekTo(msec);
            }
        }
    }
    
    public synchronized void endOfPlay() {
        // Takes effect only once the player has really stopped playing. doAction routes ENDOFPLAY
        // here only from PLAY.
        if ( mPlayer != null && !mPlayer.isPlaying() ) {
            mState = State.ENDOFPLAY;
            if(mPlayBtn != null)
            	mPlayBtn.setBackgroundResource( mResPlay);
            stopUpdater();
        }
    }
    
    /**
     * From PREPARING both steps run. From PREPARED, PAUSE or ENDOFPLAY the first request is
     * dropped and the second starts playback.
     */
    public void play() {
        doAction(State.PREPARED);
        doAction(State.PLAY);
    }
    
    /**
     * Polls a volatile flag, so after terminate() it can post at most one more message. An
     * interrupt is only logged and does not end the loop.
     */
    private class ProgressUpdater extends Thread {
        private volatile boolean mTerminated = false;

        public void terminate() {
            Log.i(TAG, "terminate updater thread");
            mTerminated = true;
        }

        public void run() {
            while ( !mTerminated ) {
                try {
                    Thread.sleep(UPDATETIME);
                } catch ( InterruptedException e ) {
                    Log.e(TAG, "ERROR:" + e.getMessage(), e);
                }
                Log.i(TAG, "send update message!");
                Message msg = new Message();
                msg.what = MES_UPDATEPROGRESS;
                // Read again on each pass, so posting stops once onDismiss has cleared the
                // handler.
                final Handler handler = mHandler;
                if ( handler != null )
                    handler.sendMessage(msg);
            }
        }
    }

    private void startUpdater() {
        Log.i(TAG, "startUpdater");
        // Stops any earlier thread so a single updater runs at a time. No thread is started
        // without a handler.
        stopUpdater();
        
        if ( mHandler != null ) {
            mProgressUpdater = new ProgressUpdater();
            mProgressUpdater.start();
        }
    }

    private void stopUpdater() {
        Log.i(TAG, "stopUpdater");
        // Only signals the thread and does not join it. The thread exits after its current sleep.
        if ( mProgressUpdater != null ) {
            mProgressUpdater.terminate();
            mProgressUpdater = null;
        }
    }
    
    /**
     * Only changes the icon, never the routing, with priority speaker, wired headset, Bluetooth,
     * then earpiece. mSpeakBtn must already be set.
     */
    private void adjustRoute() {
        if ( mAudioManager.isSpeakerphoneOn() ) {
        	mSpeakBtn.setBackgroundResource(mResSpeaker);
        } else if ( AppUtils.isWiredHeadsetOn(mAudioManager)) {
        	mSpeakBtn.setBackgroundResource(mResHeadset);
        } else if ( mAudioManager.isBluetoothScoAvailableOffCall() && isBluetoothAvailable()) {
        	mSpeakBtn.setBackgroundResource(mResBluetooth);
        } else {
        	mSpeakBtn.setBackgroundResource(mResHandset);
        }
    }
    
    public void initialSpeaker(final int speakerStatus) {
        Log.i(TAG, "initialSpeaker ");
        // Priority is wired headset, then Bluetooth, then speakerStatus. A speakerStatus other
        // than 0 to 2 only stops Bluetooth.
        if ( AppUtils.isWiredHeadsetOn(mAudioManager) ) {
            stopBluetooth();
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mSpeakBtn.setBackgroundResource(mResHeadset);
        } else if ( mAudioManager.isBluetoothScoAvailableOffCall() && isBluetoothAvailable() ) {
            startBluetooth();
            mSpeakBtn.setBackgroundResource(mResBluetooth);
        } else {
            stopBluetooth();
            // 0: follow the voice message speaker preference, 1: speaker on, 2: speaker off
            if ( speakerStatus == 0 ) {
                if ( PreferencesUtil.getVoiceMessageWithNotSpeaker(mCtx) ) {
                	turnOffSpeaker();
                } else {
                    turnOnSpeaker();
                }
            } else if ( speakerStatus == 1 ) {
            	turnOnSpeaker();
            } else if ( speakerStatus == 2 ) {
                turnOffSpeaker();
            }
        }
    }
    
    private void turnOffSpeaker() {
        // Earpiece uses communication mode with the speaker off, while turnOnSpeaker uses
        // MODE_NORMAL with it on.
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.setSpeakerphoneOn(false);
        mSpeakBtn.setBackgroundResource(mResHandset);
    }

    private void turnOnSpeaker() {
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudioManager.setSpeakerphoneOn(true);
        mSpeakBtn.setBackgroundResource(mResSpeaker);
    }
    
    public void switchSpeaker() {
        // Pauses around the route change. Afterwards, state PAUSE leads to playing again, so a
        // clip that was already paused before the call also starts.
        doAction(State.PAUSE);
        if ( AppUtils.isWiredHeadsetOn(mAudioManager) ) {
            stopBluetooth();
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.setSpeakerphoneOn(false);
            // From Android 10 (Q) the icon is not changed here.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ) {
            	mSpeakBtn.setBackgroundResource(mResHeadset);
            }
        } else if ( mAudioManager.isBluetoothScoAvailableOffCall() && isBluetoothAvailable() ) {
            startBluetooth();
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ) {
            	mSpeakBtn.setBackgroundResource(mResBluetooth);
            }
        } else {
            stopBluetooth();
            // Toggles between speaker and earpiece and records the result in mBtnState. The wired
            // and Bluetooth branches leave mBtnState alone.
            if ( mAudioManager.isSpeakerphoneOn() ) {
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                mAudioManager.setSpeakerphoneOn(false);
                if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ) {
                	mSpeakBtn.setBackgroundResource(mResHandset);
                }
                mBtnState = 2;
            } else {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioManager.setSpeakerphoneOn(true);
                if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q )
                	mSpeakBtn.setBackgroundResource(mResSpeaker);
                mBtnState = 1;
            }
        }
        Log.i(TAG, "switchSpeaker mState :" + mState);
        if ( mState == State.PAUSE )
            doAction(State.PLAY);
    }

    public Handler getHandler() {
        return mHandler;
    }

    public ImageButton getPlayBtn() {
        return mPlayBtn;
    }

    public void setPlayBtn(final ImageButton playBtn) {
        this.mPlayBtn = playBtn;
    }

    public ImageButton getSpeakBtn() {
        return mSpeakBtn;
    }

    public void setSpeakBtn(final ImageButton speakBtn) {
        this.mSpeakBtn = speakBtn;
    }
    
    public void volumeUp() {    	
        // Steps the music stream volume, the stream the player uses, and shows the system volume
        // panel.
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }
    
    public void volumeDown() {
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }
    
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.i(TAG, "onCompletion");
		 // Takes effect only from PLAY, where it moves to ENDOFPLAY.
		 doAction(State.ENDOFPLAY);
	}
	
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // A seek after the clip ended restarts playback from the new position.
        if (mState == State.ENDOFPLAY) {
            doAction(State.PLAY);
        }
    }
    
}
