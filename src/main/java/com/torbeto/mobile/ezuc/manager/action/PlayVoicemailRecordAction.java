/*
 * Plays a voice item in a VoiceDialog once its file is ready, then marks it as played. When the
 * activity implements VoicemailDialogHolder, the previous-button state carries over, the old
 * dialog is closed, and the new one is registered with the activity. The first play also updates
 * the played status in the database, posts message 8104, and marks the linked chat message read
 * and played.
 */
package com.torbeto.mobile.ezuc.manager.action;

import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBVoiceMsg;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.voicemail.VoiceDialog;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class PlayVoicemailRecordAction extends VoicemailRecordAction {

    private final VoiceDialog.VoiceDialogListener mVoiceDialogListener;

    public PlayVoicemailRecordAction(FragmentActivity activity, VoiceItem voiceItem, VoiceDialog.VoiceDialogListener voiceDialogListener) {
        super(activity, voiceItem, 0);
        mVoiceDialogListener = voiceDialogListener;
    }

    @Override
    public void readyToRun(VoiceItem voiceItem, File cacheFile) {
        // Stays 0 when the activity is not a holder.
        int ptr = 0;

        if (mActivity instanceof VoicemailDialogHolder) {
            // Read before the old dialog closes, so the new dialog starts with that dialog's
            // state.
            ptr = ((VoicemailDialogHolder) mActivity).getPrevBtnState();
            ((VoicemailDialogHolder) mActivity).closeVoiceDialog();
        }
        VoiceDialog voiceDialog = VoiceDialog.newInstance(cacheFile.getAbsolutePath(), ptr, voiceItem);
        if (mActivity instanceof VoicemailDialogHolder) {
            ((VoicemailDialogHolder) mActivity).setVoiceDialog(voiceDialog);
        }
        voiceDialog.setVoiceDialogListener(mVoiceDialogListener);
        voiceDialog.show(mActivity.getSupportFragmentManager(), Tag.VOICE_DIALOG);

        // Only the first play writes; an item already marked played skips the database and chat
        // updates.
        if (!mVoiceItem.isPlayed()) {
            UCDBVoiceMsg.updateVoiceMsgPlayedStatus(mActivity, mVoiceItem.getId(), mVoiceItem.getPacketId());
            EventBus.getDefault().post(new EventBusMessage(8104));

            // Without a packet id there is no chat message to look up, so only the voice table is
            // updated.
            if (StringUtils.isNotBlank(mVoiceItem.getPacketId())) {
                Message msg = UCDBMessage.findMsgByPacketId(mActivity, mVoiceItem.getPacketId());
                if (msg != null) {
                    ChatRoomManager.markMsgAsRead(mActivity, msg);
                    ChatRoomManager.markMsgAsPlayed(mActivity, msg);
                }
            }
        }
    }

    /**
     * Fragment tag under which the dialog is shown.
     */
    private static class Tag {
        static final String VOICE_DIALOG = "dialog";
    }

    /**
     * Lets the activity swap its current voice dialog: it reports the old dialog's button state,
     * closes it, and holds the new one.
     */
    public interface VoicemailDialogHolder {
        int getPrevBtnState();
        void setVoiceDialog(VoiceDialog voiceDialog);
        void closeVoiceDialog();
    }
}
