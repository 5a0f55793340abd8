/*
 * Exports the recording tied to a chat message by finding its voicemail item and handing it to the
 * voicemail export action; unlike the file-based actions, it has no download step of its own.
 */
package com.torbeto.mobile.ezuc.chat.menu;

import android.util.Log;
import android.widget.Toast;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.manager.action.ExportVoicemailRecordAction;
import com.torbeto.mobile.view.ToastUtil;

public class ExportRecordingFileMenuAction implements MenuAction {
    private final ChatRoomActivity mActivity;
    private final Message mMessage;

    public ExportRecordingFileMenuAction(ChatRoomActivity activity, Message message) {
        this.mActivity = activity;
        this.mMessage = message;
    }

    @Override
    public String getName() {
        return mActivity.getString(R.string.common_btn_export);
    }

    @Override
    public void execute() {
        VoiceItem v = VoicemailManager.getVoiceItemByMessage(mActivity, mMessage);
        // When no voice item matches the message, the content is logged and the user sees the long
        // download-failed toast instead of an export.
        if (v != null) {
            new ExportVoicemailRecordAction(mActivity, v).execute();
        } else {
            Log.i(getClass().getSimpleName(), "VoiceItem is null:" + mMessage.getContent());
            ToastUtil.show(mActivity,
                    mActivity.getString(R.string.media_download_failed),
                    Toast.LENGTH_LONG);
        }
    }
}
