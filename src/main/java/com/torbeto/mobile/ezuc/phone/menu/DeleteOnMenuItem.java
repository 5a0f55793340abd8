/*
 * Deletes a phone history message after the user confirms in a dialog. execute opens the
 * confirmation dialog and makes this object the listener for both of its buttons. onClick sends
 * the OK button to doDelete, and either button dismisses the dialog. doDelete removes the message
 * locally and from the activity's cache, records a remote mark for each usable event id, then asks
 * WebAgent to delete those events.
 */
package com.torbeto.mobile.ezuc.phone.menu;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryActivity;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryFragment;
import com.torbeto.mobile.view.DialogUtil;

import java.util.HashSet;
import java.util.Set;

public class DeleteOnMenuItem implements PhoneHistoryMenuItem, View.OnClickListener {
    /**
     * Tag handed to DialogUtil.setButton; onClick compares each clicked view's tag with it, so a
     * click from a button carrying another tag is ignored.
     */
    private static final String DELETECONFIRM = "deleteconfirm";
    private final PhoneHistoryFragment mFragment;
    private final Message mMsg;
    /**
     * The confirmation dialog currently shown, or null when none is open; execute and onClick set
     * it back to null after dismissing it.
     */
    private Dialog mDeleteConfirmDialog;

    public DeleteOnMenuItem(PhoneHistoryFragment fragment, Message msg) {
        mFragment = fragment;
        mMsg = msg;
    }

    @Override
    public String getName() {
        return mFragment.getString(R.string.common_btn_delete);
    }

    @Override
    public void execute() {
        // Dismisses a dialog left open by an earlier execute, so this item shows at most one
        // confirmation dialog at a time.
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
        if (mMsg == null) {
            return;
        }
        PhoneHistoryActivity mPhoneHistoryActivity = (PhoneHistoryActivity) mFragment.getActivity();
        ChatRoomManager.clearSpecificChatMsg(mPhoneHistoryActivity, mMsg, false);
        mPhoneHistoryActivity.deleteMsgFromCache(mMsg.getId());

        // A set is used so that when the chat and sync event ids are equal, that id is marked and
        // sent only once.
        final Set<Long> eventIds = new HashSet<>();
        // Both -1 and 0 count as "no event id"; for example, chat id 0 and sync id 57 give the set
        // {57}.
        if (mMsg.getChatEventId() != -1 && mMsg.getChatEventId() != 0) {
            eventIds.add(mMsg.getChatEventId());
        }
        if (mMsg.getSyncEventId() != -1 && mMsg.getSyncEventId() != 0) {
            eventIds.add(mMsg.getSyncEventId());
        }

        // When neither id is usable, the message is removed only locally and no server call is
        // made.
        if (!eventIds.isEmpty()) {
            for (Long eventId : eventIds) {
                UCDBRemoteMark.addRemoteMark(mPhoneHistoryActivity, 8, eventId);
            }

            WebAgent.getInstance(mPhoneHistoryActivity).deleteChatEvent(eventIds);
        }
    }

    public void onClick(View view) {
        Object eventTag = view.getTag();
        int id = view.getId();
        // OK deletes first and then dismisses the dialog; Cancel only dismisses it.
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
