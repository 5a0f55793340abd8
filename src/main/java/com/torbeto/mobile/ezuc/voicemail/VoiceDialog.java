/*
 * Plays a single recorded audio item in a dialog, with a seek bar, a play/pause button and an
 * audio-route button, plus actions to call back, delete or export it. onCreateDialog reads the
 * item's fields from its arguments or from saved state, builds the views and hands them to a
 * VoicePlayBack, which starts loading. The player answers through this class's onPrepared and
 * onError callbacks and posts handler messages with what 1, which refresh the time labels and the
 * seek bar. An optional VoiceDialogListener is told, by item id, when playback starts, when it
 * completes and when the dialog is dismissed. onSaveInstanceState writes the same keys that
 * newInstance uses, so a recreated dialog restores the same item and its current speaker button
 * state.
 */
package com.torbeto.mobile.ezuc.voicemail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.action.DialVoiceRecord;
import com.torbeto.mobile.ezuc.action.PermissionCheck;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.view.DateTimeUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;

/**
 * Acts as the listener for its own buttons, the seek bar, handler messages, playback events, the
 * delete confirmation buttons and ExDialog volume keys, so all of that state lives in the fields
 * below.
 */
public class VoiceDialog extends DialogFragment implements
        View.OnClickListener, Handler.Callback, SeekBar.OnSeekBarChangeListener,
        IPlaybackCallBack, DialogInterface.OnClickListener, ExDialog.VolumeCallback {
    private TextView mTitleView;
    private TextView mCallTimeView;
    private View mCloseBtn;
    private TextView mMediaTimeText, mDurationText;
    private SeekBar mSeekBar;
    private ImageButton mPlayBtn, mSpeakerBtn;
    /**
     * Copied from the argument or saved-state bundle in onCreateDialog and written back unchanged
     * in onSaveInstanceState.
     */
    private String mFilePath, mName, mPhoneNumber, mPacketId, mType, mDBId, mSite;
    private ProgressBar mProgress;
    private VoicePlayBack mPlayer;
    private View mPlaybackPanel;
    private Button mCallback, mDelete, mLocalRecExport;
    private long mId, mVoiceTime;
    /**
     * Read from the bundle key "type"; the code treats 0 as voicemail, 1 as personal recording and
     * 2 as call recording.
     */
    private int mGroup;
    private VoiceDialogListener mFinishListener;

    private Handler mHandler;
    /**
     * Last duration read from the player. It stays 0 until known, so the duration label is only
     * rewritten on a change and updateProgress never divides by zero.
     */
    private int mDuration;
    private int mPrevBtnState = 0;
    /**
     * Keeps completePlay to one call per dialog instance, even though later progress ticks can
     * still reach 100.
     */
    private boolean isPlayComplete = false;

    public interface VoiceDialogListener {
        void startPlay(long mId);

        void completePlay(long mId);

        void onDismiss(long id);
    }

    /**
     * Returns 0 while no player exists, the same value that onCreateDialog would otherwise
     * restore.
     */
    public int getCurrentBtnState() {
        if (mPlayer != null) {
            return mPlayer.getBtnState();
        }
        return 0;
    }

    /**
     * The bundle keys here must match the ones onCreateDialog reads and onSaveInstanceState
     * writes. Note that "type" holds the item's group, not its type string.
     */
    public static VoiceDialog newInstance(String uri, int btnState, final VoiceItem voiceItem) {
        VoiceDialog frag = new VoiceDialog();
        Bundle args = new Bundle();
        args.putString("callerIdName", voiceItem.getName());
        args.putString("callerIdNumber", voiceItem.getNumber());
        args.putLong("id", voiceItem.getId());
        args.putString("chatPocketId", voiceItem.getPacketId());
        args.putInt("type", voiceItem.getGroup());
        args.putString("callerType", voiceItem.getType());
        args.putString("callerSite", voiceItem.getSite());
        args.putString("callerDbId", voiceItem.getDBId());
        args.putString("url", uri);
        args.putLong("voiceTime", voiceItem.getBeginTime());
        args.putInt("prevBtnState", btnState);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the saved state replaces the arguments; both carry the same keys, so
        // one read path serves both.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        // Handler bound to this callback, so the player's progress messages reach handleMessage on
        // the thread that creates the dialog.
        mHandler = new Handler(this);
        mFilePath = savedInstanceState.getString("url");
        mName = savedInstanceState.getString("callerIdName");
        mPhoneNumber = savedInstanceState.getString("callerIdNumber");
        mId = savedInstanceState.getLong("id");
        mPacketId = savedInstanceState.getString("chatPocketId");
        mGroup = savedInstanceState.getInt("type");
        mType = savedInstanceState.getString("callerType");
        mDBId = savedInstanceState.getString("callerDbId");
        mSite = savedInstanceState.getString("callerSite");
        mVoiceTime = savedInstanceState.getLong("voiceTime");
        mPrevBtnState = savedInstanceState.getInt("prevBtnState");
        mDuration = 0;

        // Must stay an ExDialog, because the cast on the next lines relies on it to register for
        // volume and back-key callbacks.
        Dialog dialog = new ExDialog(getActivity(), R.style.voicemail_playback_dialog);
        dialog.setContentView(R.layout.voice_dialog);
        ((ExDialog) dialog).setVolumeCallback(this);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        mTitleView = (TextView) dialog.findViewById(R.id.title);
        mTitleView.setText(mName);
        mCallTimeView = (TextView) dialog.findViewById(R.id.callTime);
        String date = DateTimeUtil.getVoicemailTimeStr(getActivity(), mVoiceTime);
        mCallTimeView.setText(date);

        mCallback = (Button) dialog.findViewById(R.id.voicemail_callback);
        mCallback.setOnClickListener(this);
        mDelete = (Button) dialog.findViewById(R.id.voicemail_delete);
        mDelete.setOnClickListener(this);

        mLocalRecExport = (Button) dialog.findViewById(R.id.local_recording_export);
        mLocalRecExport.setOnClickListener(this);

        mMediaTimeText = (TextView) dialog.findViewById(R.id.begin);
        mSeekBar = (SeekBar) dialog.findViewById(R.id.seekbar);
        mCloseBtn = dialog.findViewById(R.id.close);
        mPlayBtn = (ImageButton) dialog.findViewById(R.id.icon_play);
        mSpeakerBtn = (ImageButton) dialog.findViewById(R.id.icon_speaker);
        mPlayBtn.setOnClickListener(this);
        mSpeakerBtn.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);

        mPlaybackPanel = dialog.findViewById(R.id.playbackpanel);
        mProgress = (ProgressBar) dialog.findViewById(R.id.progressbar);
        // Both time labels start at zero until updateProgress learns the real duration.
        String mediaStr = CommonUtil.getDurationSeconds(0L);
        mMediaTimeText.setText(mediaStr);
        mDurationText = (TextView) dialog.findViewById(R.id.end);
        mDurationText.setText(mediaStr);

        // The player gets the handler for progress ticks and this dialog as its callback target,
        // so onPrepared, onError and handleMessage all arrive here.
        mPlayer = new VoicePlayBack(getActivity(), mHandler, this, this, mFilePath);
        mPlayer.setViewRes(R.drawable.voice_pause, R.drawable.voice_play,
                R.drawable.audio_mode_speaker,
                R.drawable.audio_mode_handset,
                R.drawable.audio_mode_headset,
                R.drawable.audio_mode_bluetooth);
        mPlayer.setPlayBtn(mPlayBtn);
        mPlayer.setSpeakBtn(mSpeakerBtn);
        // Restores the audio-route button state carried over from a previous dialog or from saved
        // state.
        mPlayer.initialSpeaker(mPrevBtnState);


        mCloseBtn.setOnClickListener(this);

        // group 1: personal recording, group 2: call recording
        if (mGroup == 1) {
            mCallback.setVisibility(View.GONE);
            if (mFilePath != null && !mFilePath.contains("https")) {
                mLocalRecExport.setVisibility(View.VISIBLE);
            }

        } else if (mGroup == 2) {
            mCallback.setVisibility(View.GONE);
            mLocalRecExport.setVisibility(View.VISIBLE);
        }

        // The preparing view is shown whatever the result. On an invalid file a toast appears but
        // the dialog is still returned.
        boolean validFile = mPlayer.startPlay();
        showPreparingView();

        if (!validFile) {
            ToastUtil.show(getActivity(),
                    super.getString(R.string.voicemail_notice_data_incorrect),
                    Toast.LENGTH_SHORT);
        } else if (mFinishListener != null) {
            mFinishListener.startPlay(mId);
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        mPlayer.onDismiss();
        mCallback.setOnClickListener(null);
        mDelete.setOnClickListener(null);
        if (mFinishListener != null) {
            mFinishListener.onDismiss(mId);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.voicemail_delete) {
            showDeleteAlert();

        } else if (v.getId() == R.id.voicemail_callback) {
            doCallback();

        } else if (v.getId() == R.id.icon_play) {
            Log.i("VoiceDialog", "mPlayer.isPlaying() :" + mPlayer.isPlaying());
            // The button toggles on the player's live state rather than on a flag kept here.
            if (mPlayer.isPlaying()) {
                mPlayer.doAction(VoicePlayBack.State.PAUSE);
            } else {
                mPlayer.doAction(VoicePlayBack.State.PLAY);
            }

        } else if (v.getId() == R.id.icon_speaker) {
            mPlayer.switchSpeaker();

        } else if (v.getId() == R.id.close) {
            dismiss();
        } else if (v.getId() == R.id.local_recording_export) {
            // Treats mFilePath as a file path, shares it with the MIME type derived from its name,
            // then closes the dialog.
            File mediaFile = new File(mFilePath);
            String fileMimeType = FileUtil.getFileMimeType(mediaFile.getName());
            AppUtils.startShareFile(getActivity(), getString(R.string.common_btn_export), mediaFile, fileMimeType);
            dismiss();
        }
    }

    private void showDeleteAlert() {
        FragmentManager fm = getParentFragmentManager();
        // The confirmation is shown through the parent fragment manager under the tag
        // "deletedialog".
        DeleteConfirm deleteConfirm = DeleteConfirm.newInstance(mId, mPacketId, mGroup);
        deleteConfirm.show(fm, "deletedialog");
    }

    /**
     * Group 1 calls the personal-record delete and group 0 the voicemail delete. Any other group
     * sends no request, and the dialog is dismissed in every case.
     */
    private void doDelete() {
        Log.i("VoiceDialog", "doDelete : id " + mId + " mType :" + mGroup);
        // group 1: personal recording, group 0: voicemail
        if (mGroup == 1) {
            WebAgent.getInstance(getActivity()).deletePersonalRecord(String.valueOf(mId));

        } else if (mGroup == 0) {
            WebAgent.getInstance(getActivity()).deleteVoiceMessage(String.valueOf(mId));
        }
        dismiss();
    }

    private void doCallback() {
        FragmentActivity activity = getActivity();
        // The dial action is only queued when the hosting activity implements PermissionCheck; it
        // runs behind the microphone permission check. The dialog closes either way.
        if (activity instanceof PermissionCheck) {
            PermissionCheck permissionCheck = (PermissionCheck) activity;
            permissionCheck.setPermissionAction(new DialVoiceRecord(getActivity(), mType, mDBId, mName, mPhoneNumber, mSite, false));
            permissionCheck.checkMicPermission();
        }

        dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("callerIdName", mName);
        outState.putString("callerIdNumber", mPhoneNumber);
        outState.putLong("id", mId);
        outState.putString("chatPocketId", mPacketId);
        outState.putInt("type", mGroup);
        outState.putString("callerType", mType);
        outState.putString("callerSite", mSite);
        outState.putString("callerDbId", mDBId);
        outState.putString("url", mFilePath);
        outState.putLong("voiceTime", mVoiceTime);
        // Saves the player's live button state when a player exists, so an audio route switched
        // during playback survives recreation.
        outState.putInt("prevBtnState", mPlayer != null ? getCurrentBtnState() : mPrevBtnState);
    }

    /**
     * The position is clamped to the duration, so progress stays between 0 and 100. For example,
     * 10000 of 40000 ms gives 25. Because of integer division, 39999 of 40000 gives 99, so
     * completion fires only once the time equals the duration.
     */
    private void updateProgress() {
        Log.i("VoiceDialog", "updateProgress : ");
        if (mPlayer.isValidToUpdateProgress()) {
            int currentTime = mPlayer.getMediaTime();
            Log.i("VoiceDialog", "updateProgress : " + currentTime);
            String current = CommonUtil.getDurationMilliSeconds(currentTime);
            int progress = 0;
            // The duration can change after preparation, so it is re-read on each tick and the
            // label is refreshed only when it differs.
            if (mDuration != mPlayer.getDuration()) {
                mDuration = mPlayer.getDuration();
                mDurationText.setText(CommonUtil.getDurationMilliSeconds(mDuration));
                Log.i("VoiceDialog", "updateProgress : mDuration" + mDuration);
            }

            int time = Math.min(currentTime, mDuration);
            mMediaTimeText.setText(current);
            if (mDuration != 0) {
                progress = (time * 100) / mDuration;
                Log.i("VoiceDialog", "updateProgress :progress " + progress);
                mSeekBar.setProgress(progress);
            }

            Log.i("VoiceDialog", "updateProgress : mMediaTimeText:" + current);
            if (progress == 100) {
                onPlayComplete();
            }
        } else {
            Log.i("VoiceDialog", "skip update progress");
        }
    }


    @Override
    public boolean handleMessage(Message msg) {
        // what 1: progress update
        if (msg.what == 1) {
            // Returning false leaves the message to the handler's own handleMessage as well.
            updateProgress();
        }
        return false;
    }

    /**
     * The spinner replaces the controls until onPrepared calls showPlayingView.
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
        Log.i("VoiceDialog", "onError what:" + what + " extra :" + extra);
        String error = null;

        // A stream not valid for progressive playback has its own text; any other "what" than
        // MEDIA_ERROR_UNKNOWN is reported as a server failure. Only unknown errors are told apart
        // by "extra".
        if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            error = super.getString(R.string.media_error_invalid_progressive);
        } else if (what != MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            error = super.getString(R.string.media_error_server_died);
        } else {
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    error = super.getString(R.string.media_error_invalid_progressive);
                    break;

                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    error = super.getString(R.string.media_error_malformed);
                    break;

                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    error = super.getString(R.string.media_error_timeout);
                    break;

                case 100:
                    error = super.getString(R.string.media_error_server_died);
                    break;
                case MediaPlayer.MEDIA_ERROR_IO:
                    error = super.getString(R.string.media_error_io);
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    error = super.getString(R.string.media_error_unsupport);
                    break;

                case -2147483648:
                default:
                    error = super.getString(R.string.media_error_unknown);
                    break;
            }
        }

        ToastUtil.show(getActivity(), error, Toast.LENGTH_SHORT);

        dismiss();
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i("VoiceDialog", "onPrepared ");
        showPlayingView();
        mPlayer.play();
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        Log.i("VoiceDialog", "onProgressChanged progress:" + progress + " fromUser:" + fromUser);
        if (fromUser && mPlayer.isValidToUpdateProgress()) {
            int time = (progress * mPlayer.getDuration()) / 100;
            Log.i("VoiceDialog", "onProgressChanged time:" + time);
            mPlayer.seek(time);
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        Log.i("VoiceDialog", "onStartTrackingTouch");
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        Log.i("VoiceDialog", "onStopTrackingTouch");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            doDelete();

        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.dismiss();
        }
    }

    @Override
    public void volumeUp() {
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
        dismiss();
    }

    private void onPlayComplete() {
        if (!isPlayComplete) {
            Log.i("VoiceDialog", "onPlayComplete");
            isPlayComplete = true;
            if (mFinishListener != null) {
                mFinishListener.completePlay(mId);
            }
        }

    }

    /**
     * The listener is kept only in a field and is not part of saved state, so a recreated dialog
     * needs it set again.
     */
    public void setVoiceDialogListener(VoiceDialogListener listener) {
        this.mFinishListener = listener;
    }
}
