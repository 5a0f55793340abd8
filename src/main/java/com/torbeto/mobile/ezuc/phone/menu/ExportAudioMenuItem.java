/*
 * Exports the voicemail audio of a phone history message. execute looks up the VoiceItem for the
 * message and hands it to an ExportVoicemailRecordAction. When no item is found, it logs the
 * message content and shows a download-failed toast instead.
 */
package com.torbeto.mobile.ezuc.phone.menu;

import android.util.Log;
import android.widget.Toast;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.manager.action.ExportVoicemailRecordAction;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryActivity;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryFragment;
import com.torbeto.mobile.view.ToastUtil;

public class ExportAudioMenuItem implements PhoneHistoryMenuItem {
    private final PhoneHistoryFragment mFragment;
    private final Message mMsg;

    public ExportAudioMenuItem(PhoneHistoryFragment fragment, Message msg) {
        mFragment = fragment;
        mMsg = msg;
    }

    @Override
    public String getName() {
        return mFragment.getString(R.string.common_btn_export);
    }

    @Override
    public void execute() {
        PhoneHistoryActivity activity = (PhoneHistoryActivity) mFragment.getActivity();
        VoiceItem voiceItem = VoicemailManager.getVoiceItemByMessage(activity, mMsg);
        // A missing item is reported to the user as a failed download and ends the action, so the
        // export action is only ever built with a non-null item.
        if (voiceItem == null) {
            Log.i(this.getClass().getSimpleName(), "VoiceItem is null:" + mMsg.getContent());
            ToastUtil.show(activity, activity.getString(R.string.media_download_failed), Toast.LENGTH_LONG);
            return;
        }

        new ExportVoicemailRecordAction(activity, voiceItem).execute();
    }
}
