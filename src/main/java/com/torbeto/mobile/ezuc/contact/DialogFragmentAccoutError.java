/*
 * Shows a notice that the account is invalid, with an OK button whose click finishes the hosting
 * activity rather than only closing the dialog, so the user is sent out of the screen that raised
 * it.
 */
package com.torbeto.mobile.ezuc.contact;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.view.DialogUtil;

public class DialogFragmentAccoutError extends DialogFragment implements View.OnClickListener {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = DialogUtil.showSimpleDialog(getContext(), getString(R.string.abook_notice_account_invalid));
        DialogUtil.setButton(dialog, null, null, getString(R.string.common_btn_ok), this);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        getActivity().finish();
    }
}
