/*
 * Deletes the voicemail record behind a phone history message after the user confirms. execute
 * shows a confirmation dialog whose buttons both call back into this object's onClick. The OK
 * button runs doDelete, which looks up the VoiceItem for the message and passes it to
 * VoicemailManager.delete. Either button dismisses the dialog and clears the field that holds it.
 */
package com.torbeto.mobile.ezuc.phone.menu;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryActivity;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryFragment;
import com.torbeto.mobile.view.DialogUtil;

public class DeleteVoiceMailMenuAction implements PhoneHistoryMenuItem, View.OnClickListener {
    /**
     * Tag given to the dialog buttons and checked in onClick, so only clicks from this item's own
     * dialog are acted on.
     */
    private static final String DELETECONFIRM = "deleteconfirm";
    private final PhoneHistoryFragment mFragment;
    private final Message mMessage;
    private Dialog mDeleteConfirmDialog;

    public DeleteVoiceMailMenuAction(PhoneHistoryFragment fragment, Message message) {
        mFragment = fragment;
        mMessage = message;
    }

    @Override
    public String getName() {
        return mFragment.getString(R.string.common_btn_delete);
    }

    @Override
    public void execute() {
        // Closes any dialog still open from an earlier execute before a new one is shown.
        if (mDeleteConfirmDialog != null) {
            mDeleteConfirmDialog.dismiss();
            mDeleteConfirmDialog = null;
        }

        PhoneHistoryActivity activity = (PhoneHistoryActivity) mFragment.getActivity();
        mDeleteConfirmDialog = DialogUtil.showSimpleDialog(activity, activity.getString(R.string.common_delete_confirm));
        TextView title = mDeleteConfirmDialog.findViewById(R.id.title);
        title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, 0, 0);
        DialogUtil.setButton(DELETECONFIRM, mDeleteConfirmDialog, activity.getString(R.string.common_btn_cancel), this,
                activity.getString(R.string.common_btn_ok), this);
    }

    public void doDelete() {
        if (mMessage == null) {
            return;
        }
        // The message is mapped to its voicemail item through VoicemailManager; when no item is
        // found, nothing is deleted and the user is not told.
        final VoiceItem voiceItem = VoicemailManager.getVoiceItemByMessage(mFragment.getContext(), mMessage);
        if (voiceItem != null) {
            VoicemailManager.delete(mFragment.getContext(), voiceItem, true);
        }
    }

    @Override
    public void onClick(View view) {
        Object eventTag = view.getTag();
        int id = view.getId();
        // OK deletes and then dismisses; Cancel only dismisses.
        if (id == R.id.positivebtn) {
            if (DELETECONFIRM.equals(eventTag)) {
                doDelete();
                if (mDeleteConfirmDialog != null) {
                    mDeleteConfirmDialog.dismiss();
                    mDeleteConfirmDialog = null;
                }
            }
        } else if (id == R.id.negativebtn) {
            if (DELETECONFIRM.equals(eventTag)) {
                if (mDeleteConfirmDialog != null) {
                    mDeleteConfirmDialog.dismiss();
                    mDeleteConfirmDialog = null;
                }
            }
        }
    }
}
