package com.torbeto.mobile.ezuc.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * A message over a spinning wheel while work runs. Whether back closes it is set by the caller
 * through setCancelable.
 */
public class WaitDialogFragment extends DialogFragment {
    private String mMessage;

    /**
     * Used by the fragment manager when it re-creates the dialog after a restart or a restore. The
     * caller closes only the instance it showed, so a re-created one closes itself in onCreate
     * rather than stay up for good.
     */
    public WaitDialogFragment() {
        super();
    }

    public WaitDialogFragment(String message) {
        super();
        mMessage = message;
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
        return new AlertDialog.Builder(getActivity())
                .setMessage(mMessage)
                .setView(new ProgressBar(getActivity()))
                .create();
    }
}
