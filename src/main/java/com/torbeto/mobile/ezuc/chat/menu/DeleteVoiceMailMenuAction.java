/*
 * Offers a Delete entry for a voicemail message using the same confirm-dialog flow. execute shows
 * the dialog, and onClick reacts to its tagged OK and Cancel buttons; OK runs doDelete and then
 * closes the dialog. doDelete looks up the voicemail item for the message, deletes it through the
 * voicemail manager and then removes the message from the activity cache.
 */
package com.torbeto.mobile.ezuc.chat.menu;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.view.DialogUtil;

/**
 * Handle voice mail remove action
 *
 */
public class DeleteVoiceMailMenuAction implements MenuAction, View.OnClickListener {
    private final ChatRoomActivity mActivity;
    private final Message mMessage;
    private Dialog mDeleteConfirmDialog;

    private static final String DELETE_CONFIRM = "deleteConfirm";

    public DeleteVoiceMailMenuAction(ChatRoomActivity act, Message msg) {
        mActivity = act;
        mMessage = msg;
    }

    @Override
    public String getName() {
        return mActivity.getString(R.string.common_btn_delete);
    }

    @Override
    public void execute() {
        // Closing first keeps at most one confirmation dialog open and the field pointing at it.
        closeConfirmDialog();
        mDeleteConfirmDialog = DialogUtil.showSimpleDialog(mActivity,
                    mActivity.getString(R.string.common_delete_confirm));
        TextView titleTextView = (TextView) mDeleteConfirmDialog.findViewById(R.id.title);
        titleTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, 0, 0);

        DialogUtil.setButton(DELETE_CONFIRM, mDeleteConfirmDialog,
                mActivity.getString(R.string.common_btn_cancel), this,
                mActivity.getString(R.string.common_btn_ok), this);
    }

    public void doDelete() {
        // When no voicemail item matches the message, nothing is deleted and the message stays in
        // the cache, but the OK handler still closes the dialog.
        VoiceItem voiceItem = VoicemailManager.getVoiceItemByMessage(mActivity, mMessage);
        if (voiceItem != null) {
            // 1. Delete voice mail
            VoicemailManager.delete(mActivity, voiceItem, true);
            // 2. Delete from chat room cache
            mActivity.deleteMsgFromCache(mMessage.getId());
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        int viewId = v.getId();
        // Both the button ID and the DELETE_CONFIRM tag must match before anything runs.
        if (viewId == R.id.positivebtn) {
            if (DELETE_CONFIRM.equals(tag)) {
                doDelete();

                // Close dialog
                closeConfirmDialog();
            }
        } else if (viewId == R.id.negativebtn) {
            if (DELETE_CONFIRM.equals(tag)) {
                closeConfirmDialog();
            }
        }
    }

    /**
     * Once the field is null, further calls do nothing.
     */
    private void closeConfirmDialog() {
        if (mDeleteConfirmDialog != null) {
            mDeleteConfirmDialog.dismiss();
            mDeleteConfirmDialog = null;
        }
    }
}
