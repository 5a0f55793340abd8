/*
 * Menu action that deletes a contact history entry after the user confirms. execute shows a
 * confirm dialog whose two buttons call back into onClick on this object, and only the OK button
 * runs delete. delete removes the room's recorded voicemails, clears its messages locally, stores
 * remote marks and asks the server to drop the matching events. It then posts events so open chat
 * views and the history list refresh.
 */
package com.torbeto.mobile.ezuc.contacthistory.menu;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.contacthistory.FragmentContactHistory;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.event.ChatRoomMsgClearEvent;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.view.DialogUtil;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class DeleteOnMenuItem implements ContactHistoryMenuItem, View.OnClickListener {

    private static final String DELETECONFIRM = "deleteconfirm";

    private final FragmentContactHistory mFragment;
    private final ChatRoomInfo mChatRoomInfo;
    /**
     * The dialog now shown, or null; execute and onClick dismiss it and set it to null, so at most
     * one confirm dialog per item is open.
     */
    private Dialog mDeleteConfirmDialog;

    public DeleteOnMenuItem(FragmentContactHistory fragment, ChatRoomInfo chatInfo) {
        mFragment = fragment;
        mChatRoomInfo = chatInfo;
    }

    @Override
    public String getName() {
        return mFragment.getString(R.string.history_delete_one);
    }

    @Override
    public void execute() {
        // A dialog left open by an earlier call is dismissed first, so repeated taps replace the
        // dialog instead of stacking new ones.
        if (mDeleteConfirmDialog != null) {
            mDeleteConfirmDialog.dismiss();
            mDeleteConfirmDialog = null;
        }

        Activity activity = mFragment.getActivity();
        mDeleteConfirmDialog = DialogUtil.showSimpleDialog(activity, activity.getString(R.string.common_delete_confirm));
        View title = mDeleteConfirmDialog.findViewById(R.id.title);
        ((TextView) title).setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, 0, 0);
        // Both buttons get this object as listener and DELETECONFIRM as tag, and onClick checks
        // that tag before acting.
        DialogUtil.setButton(DELETECONFIRM, mDeleteConfirmDialog, activity.getString(R.string.common_btn_cancel), this,
                activity.getString(R.string.common_btn_ok), this);
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        int id = view.getId();
        if (id == R.id.positivebtn) {
            // A click acts only when the view tag is DELETECONFIRM; any other tag leaves the
            // dialog open.
            if (DELETECONFIRM.equals(tag)) {
                delete();
                if (mDeleteConfirmDialog != null) {
                    mDeleteConfirmDialog.dismiss();
                    mDeleteConfirmDialog = null;
                }
            }
        } else if (id == R.id.negativebtn) {
            if (DELETECONFIRM.equals(tag)) {
                if (mDeleteConfirmDialog != null) {
                    mDeleteConfirmDialog.dismiss();
                    mDeleteConfirmDialog = null;
                }
            }
        }
    }

    private void delete() {
        FragmentActivity context = mFragment.getActivity();
        // This runs before the messages are cleared below; a message with no matching voice item
        // is skipped.
        for (Message message : UCDBMessage.findRecordingVoicemail(context, mChatRoomInfo.getChatRoomId())) {
            VoiceItem voiceItem = VoicemailManager.getVoiceItemByMessage(mFragment.getContext(), message);
            if (voiceItem != null) {
                VoicemailManager.delete(mFragment.getContext(), voiceItem, true);
            }
        }

        // For a conference chat the room record is kept: mark 6 is stored for the room id, the
        // messages are cleared, and the server is asked to delete all events for that room jid.
        if (JidUtil.isChatConfJid(mChatRoomInfo.getChatRoomId())) {
            UCDBRemoteMark.addRemoteMark(context, 6, mChatRoomInfo.getChatRoomId());
            ChatRoomManager.clearChatMsg(context, mChatRoomInfo.getChatRoomId());
            WebAgent.getInstance(context).deleteChatEventsByRoomJid(mChatRoomInfo.getChatRoomId());
        } else {
            // Event ids are read before clearChatMsg and deleteChatRoom run; each then gets mark
            // 8, and the whole set goes to the server in one call, while an empty set skips both.
            Set<Long> eventIds = UCDBMessage.findMsgsEventIdList(context, mChatRoomInfo.getChatRoomId());
            ChatRoomManager.clearChatMsg(context, mChatRoomInfo.getChatRoomId());
            UCDBChatRoom.deleteChatRoom(context, mChatRoomInfo.getChatRoomId());
            if (!eventIds.isEmpty()) {
                for (Long id : eventIds) {
                    UCDBRemoteMark.addRemoteMark(context, 8, id.longValue());
                }

                WebAgent.getInstance(context).deleteChatEvent(eventIds);
            }
        }
        // The clear event carries the room jid so listeners can match it, and the history-changed
        // event follows so the list reloads.
        ChatRoomMsgClearEvent chatRoomMsgClearEvent = new ChatRoomMsgClearEvent();
        chatRoomMsgClearEvent.setRoomJid(mChatRoomInfo.getChatRoomId());
        EventBus.getDefault().post(chatRoomMsgClearEvent);
        EventBus.getDefault().post(new ContactHistoryChangedEvent());
    }

}
