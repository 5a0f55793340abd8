/*
 * Asks the user to confirm clearing a birthday and, on OK, calls onDateClear on the
 * IDateSetListener that DialogFragmentDate passes in, so the clear reaches the same receiver that
 * takes picked dates.
 */
package com.torbeto.mobile.ezuc.contact;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.view.DialogUtil;

public class DialogFragmentClearConfirm extends DialogFragment implements View.OnClickListener {

    public static final String CONFIRMCLEAR = "CONFIRMCLEAR";
    /**
     * Kept only in this field and set through newInstance; when it is null, OK just closes the
     * dialog.
     */
    private DialogFragmentDate.IDateSetListener mListener;

    public static DialogFragmentClearConfirm newInstance(DialogFragmentDate.IDateSetListener listener) {

        DialogFragmentClearConfirm frag = new DialogFragmentClearConfirm();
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

    private void setListener(DialogFragmentDate.IDateSetListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Cancel only dismisses, leaving the stored date untouched.
        if (id == R.id.negativebtn) {
            dismiss();
        } else if (id == R.id.positivebtn) {
            // Dismisses before notifying, so the listener runs with this dialog already closing.
            dismiss();
            if (mListener != null)
                mListener.onDateClear();
        }

    }
}
