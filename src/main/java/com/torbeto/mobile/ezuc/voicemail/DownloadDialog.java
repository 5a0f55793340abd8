/*
 * Shows a themed ExDialog with a progress bar while a download runs. The task's lifetime is tied
 * to the dialog: it starts when the dialog is built and is cancelled in onDismiss. Progress is
 * pushed in from outside through updateProgress.
 */
package com.torbeto.mobile.ezuc.voicemail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.util.DownloadFileTask;

/**
 * setDownloadTask must be called before the dialog is created. The task starts in onCreateDialog;
 * without a task nothing is downloaded.
 */
public class DownloadDialog extends DialogFragment {

    private DownloadFileTask mTask = null;
    /**
     * Null until onCreateDialog runs, so progress updates arriving earlier are dropped.
     */
    private ProgressBar mProgress = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ExDialog dialog = new ExDialog( getActivity(), R.style.voicemail_playback_dialog );
        dialog.setContentView(R.layout.download_dialog);

        mProgress = dialog.findViewById(R.id.progressbar);

        if (null != mTask) {
            mTask.executeOnExecutor();
        }

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (null != mTask) {
            // Cancelling on dismiss stops the download when the user leaves the dialog, whether by
            // back or by a programmatic dismiss.
            mTask.cancel();
        }

        super.onDismiss(dialog);
    }

    public void setDownloadTask( DownloadFileTask task ) {
        mTask = task;
    }

    public void updateProgress(int progress) {
        if ( null != mProgress ) {
            mProgress.setProgress( progress );
        }
    }
}
