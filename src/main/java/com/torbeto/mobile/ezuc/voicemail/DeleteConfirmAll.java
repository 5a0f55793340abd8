/*
 * Confirmation dialog for deleting the voicemails selected in the list. Both buttons share
 * onClick. OK asks the FragmentVoiceMail found in the fragmentcontent container to delete its
 * list, and any click then takes that fragment out of selection mode. If the container holds
 * another kind of fragment, nothing besides dismissing happens.
 */
package com.torbeto.mobile.ezuc.voicemail;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.view.DialogUtil;

public class DeleteConfirmAll extends DialogFragment implements View.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = DialogUtil.showSimpleDialog( getContext(), getString( R.string.voicemessage_deletemultirecord ) ) ;

        DialogUtil.setButton(dialog,
                getString(R.string.common_btn_cancel), this,
                getString(R.string.common_btn_ok), this);

        return dialog;
    }

    @Override
    public void onClick(View v) {

        FragmentManager fm = getParentFragmentManager();
        // The lookup runs before the button check, so the mode switch at the end can use it for
        // Cancel and OK alike.
        Fragment fragment = fm.findFragmentById(R.id.fragementcontent);

        int id = v.getId();
        if ( id == R.id.negativebtn ) {
            dismiss();
        }else if (id == R.id.positivebtn) {

            if (fragment instanceof FragmentVoiceMail ){
                ((FragmentVoiceMail)fragment).doDeleteList();
            }
            dismiss();
        }
        // Runs for every click, including ids other than the two buttons, so the selection mode
        // always ends once the dialog is used.
        if (fragment instanceof FragmentVoiceMail ){ // leave the selection mode
            ((FragmentVoiceMail)fragment).switchMode(false);
        }
    }
}
