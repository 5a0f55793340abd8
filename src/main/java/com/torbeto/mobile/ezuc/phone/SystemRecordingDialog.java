/*
 * Plays one system recording file in a dialog with play/pause, speaker switching, a seek bar, and
 * elapsed and total times. onCreateDialog reads its settings from the arguments built by
 * newInstance or from saved state, builds the ExDialog and a VoicePlayBack, and starts playback
 * while a progress spinner shows; onPrepared then swaps in the playback panel and plays. The
 * Handler built on this dialog is also given to VoicePlayBack, and it routes MESSAGE_ID_UPDATE
 * messages to updateProgress, which refreshes the times and the seek bar. An optional
 * VoiceDialogListener is told, by contact record id, when playback starts, when progress first
 * reaches 100 percent and when the dialog is dismissed.
 */
package com.torbeto.mobile.ezuc.phone;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.SysRecordingItem;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.voicemail.ExDialog;
import com.torbeto.mobile.ezuc.voicemail.IPlaybackCallBack;
import com.torbeto.mobile.ezuc.voicemail.VoicePlayBack;
import com.torbeto.mobile.view.DateTimeUtil;
import com.torbeto.mobile.view.ToastUtil;

public class SystemRecordingDialog extends DialogFragment
        implements View.OnClickListener, Handler.Callback, SeekBar.OnSeekBarChangeListener, IPlaybackCallBack,
        DialogInterface.OnClickListener, ExDialog.VolumeCallback {

    private static final String TAG = "SystemRecordingDialog";

    // UI Controls
    private ProgressBar mProgress;
    private ImageButton mPlayBtn;                                               // current: PLAY/PAUSE button
    private ImageButton mSpeakerBtn;                                            // current: SPEAK/HEADSET/BLUETOOTH button
    private SeekBar mSeekBar;                                                   // seek bar
    private TextView mDurationText;                                             // duration
    private TextView mMediaTimeText;                                            // current time
    private TextView mCallTimeView;                                             // call time
    private TextView mTitleView;                                                // title
    private ImageView mCloseBtn;
    private View mPlaybackPanel;

    // UI Message
    private Handler mHandler;

    // Player Status
    private boolean isPlayComplete = false;
    /**
     * Total length in milliseconds as last read from the player; it stays 0 until known, which
     * keeps updateProgress from dividing by it.
     */
    private int mDuration;
    private String mFilePath;
    private String mTitle;
    private long mStartTime;

    /**
     * Button state passed to the player's initialSpeaker at start and saved for restore.
     */
    private int mPrevBtnState = 0;
    /**
     * Boxed so that onSaveInstanceState can skip it when unset; a missing key reads back as 0.
     */
    private Long mContactRecordId;

    // Player Object
    private VoicePlayBack mPlayer;

    /**
     * Must be set through setVoiceDialogListener before onCreateDialog runs, or the startPlay
     * notification is not sent.
     */
    private VoiceDialogListener mFinishListener;

    /**
     * Every callback receives the contact record id taken from the dialog's arguments or saved
     * state.
     */
    public interface VoiceDialogListener {
        void startPlay(long contactRecordId);
        void completePlay(long contactRecordId);
        void onDismiss(long contactRecordId);
    }

    /*
     *  UI Message
    */
    // Message Id : UI Update
    private static final int MESSAGE_ID_UPDATE = 1;

    /**
     * Reports the player's live button state, or 0 before the player exists.
     */
    public int getCurrentBtnState() {
        if (mPlayer != null) {
            return mPlayer.getBtnState();
        }
        else {
            return 0;
        }
    }

    /**
     * Packs everything the dialog needs into its arguments so the framework can recreate it:
     * playIDs becomes the title, and the item supplies the record id and the call start time.
     */
    public static SystemRecordingDialog newInstance(String playIDs, int prevBtnState, String filePath, SysRecordingItem item) {

        SystemRecordingDialog f = new SystemRecordingDialog();

        Bundle args = new Bundle();

        args.putLong("contactRecordId", item.getContactRecordId());

        args.putInt("prevBtnState", prevBtnState);

        //Save File Path
        args.putString("filePath", filePath);

        //Save Title
        args.putString("title", playIDs);

        //Save CallTime
        args.putLong("startTime", item.getStartTime());

        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //If Dailog was restored
        if (null == savedInstanceState) {
            // On first creation there is no saved state, so the newInstance arguments are read
            // instead; both bundles use the same keys.
            savedInstanceState = getArguments();
        }
        /*
         *  Init UI Message Handler
        */
        mHandler = new Handler(this);

        /*
         *  Get File Path
         */
        mFilePath = savedInstanceState.getString("filePath");

        /*
         *  Get Playback Title
         */
        //PlayData information
        mTitle = savedInstanceState.getString("title");

        /*
         *  Get CallTime
         */
        mStartTime = savedInstanceState.getLong("startTime");

        mPrevBtnState = savedInstanceState.getInt("prevBtnState");

        mContactRecordId = savedInstanceState.getLong("contactRecordId");

        /*
         *  Init Duration as 0
         */
        mDuration = 0;

        ExDialog dialog = new ExDialog(getActivity(), R.style.voicemail_playback_dialog);
        dialog.setContentView(R.layout.sys_recording_dialog);

        dialog.setVolumeCallback(this);

        // Back presses and outside taps both cancel the dialog, which ends in onDismiss and
        // reaches the player and the listener there.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        //Set Play Time
        mMediaTimeText = dialog.findViewById(R.id.begin);
        //Set Play bar
        mSeekBar = dialog.findViewById(R.id.seekbar);
        //Add Close action
        mCloseBtn = dialog.findViewById(R.id.close);
        //Add Play Title
        mTitleView = dialog.findViewById(R.id.title);
        mTitleView.setText(mTitle);
        //Add Call Time
        mCallTimeView = dialog.findViewById(R.id.callTime);
        String time = DateTimeUtil.getVoicemailTimeStr(getActivity(), mStartTime);
        mCallTimeView.setText(time);
        //Add Play button
        mPlayBtn = dialog.findViewById(R.id.icon_play);
        //Add Voice button
        mSpeakerBtn = dialog.findViewById(R.id.icon_speaker);
        //Register button event
        mPlayBtn.setOnClickListener(this);
        mSpeakerBtn.setOnClickListener(this);
        //Register Seekbar event

        mSeekBar.setOnSeekBarChangeListener(this);
        //Set Play Status(progressbar or playpanel)
        mPlaybackPanel = dialog.findViewById(R.id.playbackpanel);
        mProgress = dialog.findViewById(R.id.progressbar);

        //Set Play time as 00:00
        String fmtTime = CommonUtil.getDurationSeconds(0L);
        mMediaTimeText.setText(fmtTime);
        //Set Duration time as 00:00
        mDurationText = dialog.findViewById(R.id.end);
        mDurationText.setText(fmtTime);

        /*
         *  Init Media Player
         */
        mPlayer = new VoicePlayBack(getActivity(), mHandler, this, this, mFilePath);
        //Set the view of btn.

        mPlayer.setViewRes(
                R.drawable.voice_pause,
                R.drawable.voice_play,
                R.drawable.audio_mode_speaker,
                R.drawable.audio_mode_handset,
                R.drawable.audio_mode_headset,
                R.drawable.audio_mode_bluetooth
        );
        //Set the button for voice and play.
        mPlayer.setPlayBtn(mPlayBtn);
        mPlayer.setSpeakBtn(mSpeakerBtn);
        //Initial voice btn.

        mPlayer.initialSpeaker(mPrevBtnState);

        mCloseBtn.setOnClickListener(this);

        /*
         *  Start Play
         */
        boolean result = mPlayer.startPlay();

        // show display as : preparing ....
        showPreparingView();

        // A failed start only shows a toast: the dialog is still returned in its preparing view,
        // and the listener hears startPlay only on success.
        if (!result) {
            ToastUtil.show(getActivity(), super.getString(R.string.sys_recording_play_incorrect), Toast.LENGTH_SHORT);
        } else {
            if (null != mFinishListener) {
                mFinishListener.startPlay(mContactRecordId);
            }
        }

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The player handles the dismissal first, then the listener is told which record was
        // closed.
        mPlayer.onDismiss();

        if (null != mFinishListener) {
            mFinishListener.onDismiss(mContactRecordId);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.icon_play) {
            // The single play button toggles, pausing while playing and playing otherwise.
            if (mPlayer.isPlaying()) {
                mPlayer.doAction(VoicePlayBack.State.PAUSE);
            } else {
                mPlayer.doAction(VoicePlayBack.State.PLAY);
            }
        } else if (v.getId() == R.id.icon_speaker) {
            //switch button
            mPlayer.switchSpeaker();

        } else if (v.getId() == R.id.close) {
            dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        /*
         *  Save File Path for restore
         */
        bundle.putString("filePath", mFilePath);

        /*
         *  Save Title for restore
         */
        bundle.putString("title", mTitle);

        /*
         *  Save StartTime for restore
         */
        bundle.putLong("startTime", mStartTime);

        /*
         *  Save record id and speaker state for restore
         */
        if (mContactRecordId != null) {
            // Written only when set; on restore, onCreateDialog then reads 0 for the missing key.
            bundle.putLong("contactRecordId", mContactRecordId);
        }
        // Saves the speaker state the dialog was created with, not getCurrentBtnState().
        bundle.putInt("prevBtnState", mPrevBtnState);
    }

    /*
     *  Player Processing
     */
    private void updateProgress() {
        Log.i(TAG, "updateProgress : ");

        // Nothing on screen changes while the player reports that progress is not valid to update.
        if (!mPlayer.isValidToUpdateProgress()) {
            Log.i(TAG, "skip update progress");
            return;
        }

        // gets current playing progress
        int currentTime = mPlayer.getMediaTime();
        Log.i(TAG, "updateProgress : " + currentTime);

        // Initial mDuration, if not yet
        if (mDuration != mPlayer.getDuration()) {
            //单位为毫秒
            mDuration = mPlayer.getDuration();

            //show duration
            mDurationText.setText(CommonUtil.getDurationMilliSeconds(mDuration));

            Log.i(TAG, "updateProgress : mDuration" + mDuration);
        }

        // Force update mediaTime to mDuration
        currentTime = Math.min(currentTime, mDuration);
        String fmtTime = CommonUtil.getDurationMilliSeconds(currentTime);

        // Layout current time
        mMediaTimeText.setText(fmtTime);

        // The percentage is truncated to an integer: 15000 of 30000 ms gives 50, and 29999 of
        // 30000 ms gives 99, so 100 is reached only when the clamped time equals the duration.
        int progress = 0;

        if (mDuration != 0) {
            // Change progress bar progress
            progress = (currentTime * 100) / mDuration;

            Log.i(TAG, "updateProgress :progress " + progress);
            // A setProgress call from here reaches onProgressChanged with fromUser false, so it
            // never seeks the player.
            mSeekBar.setProgress(progress);
        }

        Log.i(TAG, "updateProgress : mMediaTimeText:" + fmtTime);

        // Completion is inferred from progress; onPlayComplete notifies the listener only once.
        if (progress == 100) {
            onPlayComplete();
        }

    }

    /*
     *  UI  Message Processing
     */
    @Override
    public boolean handleMessage(Message msg) {
        Log.i(TAG, "handleMessage what:" + msg.what);

        switch (msg.what) {
            case MESSAGE_ID_UPDATE:
                updateProgress();
                break;

            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage see the message as well.
        return false;
    }


    /**
     * INVISIBLE rather than GONE keeps the panel's layout space while the spinner shows, until
     * onPrepared swaps them.
     */
    private void showPreparingView() {
        mProgress.setVisibility(View.VISIBLE);
        mPlaybackPanel.setVisibility(View.INVISIBLE);
    }

    private void showPlayingView() {
        mProgress.setVisibility(View.GONE);
        mPlaybackPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, "onError what:" + what + " extra :" + extra);

        String msg;
        // Codes that arrive as MEDIA_ERROR_UNKNOWN are told apart by extra, and any unlisted what
        // is shown with the server-died text. Every error shows a toast, closes the dialog and
        // returns true.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        msg = getString(R.string.media_error_timeout);
                        break;
                    case MediaPlayer.MEDIA_ERROR_IO:
                        msg = getString(R.string.media_error_io);
                        break;
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        msg = getString(R.string.media_error_malformed);
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        msg = getString(R.string.media_error_unsupport);
                        break;
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        msg = getString(R.string.media_error_server_died);
                        break;
                    case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                        msg = getString(R.string.media_error_invalid_progressive);
                        break;
                    default:
                        msg = getString(R.string.media_error_unknown);
                        break;
                }
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                msg = getString(R.string.media_error_invalid_progressive);
                break;
            default:
                msg = getString(R.string.media_error_server_died);
                break;
        }

        ToastUtil.show(getActivity(), msg, Toast.LENGTH_SHORT);
        dismiss();
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i(TAG, "onPrepared ");
        showPlayingView();
        // The panel replaces the spinner before play starts.
        mPlayer.play();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.i(TAG, "onProgressChanged progress:" + progress + " fromUser:" + fromUser);


        // Only user drags seek. The percentage maps back to milliseconds: 25 on a 40000 ms
        // recording seeks to 10000.
        if (fromUser && mPlayer.isValidToUpdateProgress()) {
            int progresstime = progress * mPlayer.getDuration() / 100;

            Log.i(TAG, "onProgressChanged time:" + progresstime);

            mPlayer.seek(progresstime);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.i(TAG, "onStartTrackingTouch");

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.i(TAG, "onStopTrackingTouch");
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the negative button dismisses; any other button does nothing.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.dismiss();
        }
    }

    @Override
    public void volumeUp() {
        // Volume keys from ExDialog are passed on, and do nothing until the player exists.
        if (mPlayer != null) {
            mPlayer.volumeUp();
        }
    }

    @Override
    public void volumeDown() {
        if (mPlayer != null) {
            mPlayer.volumeDown();
        }
    }

    @Override
    public void keyback() {
        // The back key reported by ExDialog closes the dialog.
        dismiss();
    }


    private void onPlayComplete() {
        // isPlayComplete is never reset in this class, so a replay or a seek back does not call
        // completePlay again.
        if (!isPlayComplete) {
            Log.i(TAG, "onPlayComplete");

            isPlayComplete = true;
            if (null != mFinishListener) {
                mFinishListener.completePlay(mContactRecordId);
            }
        }

    }

    public void setVoiceDialogListener(VoiceDialogListener voiceDialogListener) {
        mFinishListener = voiceDialogListener;
    }
}
