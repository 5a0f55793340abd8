package com.torbeto.mobile.ezuc.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.torbeto.mobile.ezuc.R;

/**
 * Progress dialog with a title and a cancel button. It closes on cancel or when progress reaches
 * 100.
 */
public class ProgressDialogFragment extends DialogFragment {
    private ProgressBar progressBar;
    private TextView progressText;
    private boolean isCancelled = false;
    private String mTitle;

    private OnCancelListener cancelListener;

    public interface OnCancelListener {
        void onCancel();
    }

    /**
     * Used by the fragment manager when it re-creates the dialog after a restart or a restore. The
     * caller updates and closes only the instance it showed, and the cancel listener does not come
     * back, so a re-created one closes itself in onCreate.
     */
    public ProgressDialogFragment() {
        super();
    }

    public ProgressDialogFragment(String title) {
        super();
        mTitle = title;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_progress, null);
        progressBar = view.findViewById(R.id.progress_bar);
        progressText = view.findViewById(R.id.progress_text);
        TextView txtTitle = view.findViewById(R.id.dialog_title_line);
        Button mBtnCancel = view.findViewById(R.id.btn_cancel);

        txtTitle.setVisibility(View.VISIBLE);
        txtTitle.setText(mTitle);

        final String negBtnStr = activity.getString(R.string.common_btn_cancel);
        mBtnCancel.setVisibility(View.VISIBLE);
        mBtnCancel.setText(negBtnStr);
        // The flag is set before the listener runs, so the listener already sees isCancelled() as
        // true.
        mBtnCancel.setOnClickListener(v -> {
            isCancelled = true;
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
            dismiss();
        });

        builder.setView(view);
        // Back press and outside touches do not close it. Only the button or full progress does.
        builder.setCancelable(false);
        return builder.create();
    }

    public void setCancelListener(OnCancelListener listener) {
        this.cancelListener = listener;
    }

    /**
     * Calls made before onCreateDialog are ignored because progressBar is still null, and so are
     * calls once the dialog is gone (closed, or its screen re-created). Any value of 100 or more
     * dismisses the dialog.
     */
    public void updateProgress(int progress) {
        if (progressBar != null && isAdded()) {
            progressBar.setProgress(progress);
            if (progressText != null) {
                progressText.setText(getString(R.string.common_progress_percent, progress));
            }
            if (progress >= 100) {
                dismiss();
            }
        }
    }

    /**
     * Set only by the cancel button. Finishing at 100 leaves it false.
     */
    public boolean isCancelled() {
        return isCancelled;
    }
}
