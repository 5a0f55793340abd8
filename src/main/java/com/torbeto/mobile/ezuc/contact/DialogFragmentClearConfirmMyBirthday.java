/*
 * Asks the user to confirm clearing their own birthday and, on OK, calls onDateClear on the
 * IBirthdaySetListener that DialogFragmentMyBirthday passes in, the same receiver that takes
 * picked dates.
 */
package com.torbeto.mobile.ezuc.contact;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.view.DialogUtil;

public class DialogFragmentClearConfirmMyBirthday extends DialogFragment implements View.OnClickListener {

    public static final String CONFIRMCLEAR = "CONFIRMCLEAR";
    /**
     * Held only in this field, assigned through newInstance; with no listener the OK button simply
     * closes the dialog.
     */
    private DialogFragmentMyBirthday.IBirthdaySetListener mListener;

    public static DialogFragmentClearConfirmMyBirthday newInstance(DialogFragmentMyBirthday.IBirthdaySetListener listener) {

        DialogFragmentClearConfirmMyBirthday frag = new DialogFragmentClearConfirmMyBirthday();
        frag.setListener(listener);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getString(R.string.abook_confirm_clear_birthday);
        Dialog dialog = DialogUtil.showSimpleDialog(getContext(), title);
        DialogUtil.setButton(dialog, getString(R.string.common_btn_cancel), this, getString(R.string.common_btn_ok), this);
        return dialog;
    }

    private void setListener(DialogFragmentMyBirthday.IBirthdaySetListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Cancel just dismisses, so the birthday is left as it was.
        if (id == R.id.negativebtn) {
            dismiss();
        } else if (id == R.id.positivebtn) {
            // The dialog is dismissed first and the listener notified after, so the clear runs
            // once this confirmation is closing.
            dismiss();
            if (mListener != null)
                mListener.onDateClear();
        }

    }
}
