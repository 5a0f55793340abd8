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
    private final String mMessage;

    public WaitDialogFragment(String message) {
        super();
        mMessage = message;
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
