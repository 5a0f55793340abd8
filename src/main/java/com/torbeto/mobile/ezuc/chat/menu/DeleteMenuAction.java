/*
 * Offers a Delete entry for a chat message that asks for confirmation first. execute shows a
 * dialog whose buttons carry the DELETE_CONFIRM tag and report to onClick. Only the OK button with
 * that tag runs doDelete, and both buttons close the dialog. doDelete removes the message locally
 * and drops it from the activity cache. For each real event ID it then records a remote mark and
 * asks the server to delete the events.
 */
package com.torbeto.mobile.ezuc.chat.menu;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.view.DialogUtil;

import java.util.HashSet;

/**
 * Handle message remove action
 *
 */
public class DeleteMenuAction implements MenuAction, View.OnClickListener {
    private final ChatRoomActivity mActivity;
    private final Message mMessage;
    /**
     * The open confirmation dialog, or null once it is closed; at most one is kept.
     */
    private Dialog mDeleteConfirmDialog;

    private static final String DELETE_CONFIRM = "deleteConfirm";

    public DeleteMenuAction(ChatRoomActivity act, Message msg) {
        mActivity = act;
        mMessage = msg;
    }

    @Override
    public String getName() {
        return mActivity.getString(R.string.common_btn_delete);
    }

    @Override
    public void execute() {
        // Dismisses any dialog left from an earlier execute, so repeated taps never stack two
        // dialogs and the field always points at the visible one.
        closeConfirmDialog();
        mDeleteConfirmDialog = DialogUtil.showSimpleDialog(mActivity,
                mActivity.getString(R.string.common_delete_confirm));
        TextView titleTextView = (TextView) mDeleteConfirmDialog.findViewById(R.id.title);
        titleTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, 0, 0);

        DialogUtil.setButton(DELETE_CONFIRM, mDeleteConfirmDialog,
                mActivity.getString(R.string.common_btn_cancel), this,
                mActivity.getString(R.string.common_btn_ok), this);
    }

    /**
     * Static, so it needs only the activity and the message and not a menu instance.
     */
    public static void doDelete(ChatRoomActivity activity, Message msg) {
        Log.i("ChatRoomActivity", "deleteMessage " + activity.getChatId() + "," + msg.getId());

        ChatRoomManager.clearSpecificChatMsg(activity, msg, false);
        activity.deleteMsgFromCache(msg.getId());

        // Event IDs of -1 or 0 need no delete on server side.
        HashSet<Long> eventIds = new HashSet<>();
        // The set merges equal IDs: if the chat event ID and the sync event ID are both 42, the
        // result is one remote mark and one ID sent to the server.
        if (msg.getChatEventId() != -1 && msg.getChatEventId() != 0) {
            eventIds.add(msg.getChatEventId());
        }
        if (msg.getSyncEventId() != -1 && msg.getSyncEventId() != 0) {
            eventIds.add(msg.getSyncEventId());
        }

        if (!eventIds.isEmpty()) {
            // Insert remote mark for retry
            for (long eventId : eventIds) {
                // All marks are written before the server request is made, one for each distinct
                // ID.
                UCDBRemoteMark.addRemoteMark(activity, UCDBRemoteMark.TYPE_DELETE_EVENT_ID_EVENT, eventId);
            }

            // Delete message from server with the eventIds
            WebAgent.getInstance(activity).deleteChatEvent(eventIds);
        }
    }

    @Override
    public void onClick(View v) {
        // The view ID and the tag must both match, so clicks from dialogs that carry other tags
        // are ignored.
        Object tag = v.getTag();
        int viewId = v.getId();
        if (viewId == R.id.positivebtn) {
            if (DELETE_CONFIRM.equals(tag)) {
                doDelete(mActivity, mMessage);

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
