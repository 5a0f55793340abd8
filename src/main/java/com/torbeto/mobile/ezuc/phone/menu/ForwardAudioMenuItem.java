/*
 * Forwards a voicemail recording from the phone history to chat contacts. execute resolves the
 * VoiceItem for the message and runs a VoicemailRecordAction. Its readyToRun callback stores the
 * local file and its MIME type, then opens a list dialog for choosing a contact source. Picking an
 * entry starts the contacts picker through the given launcher. onActivityResult then uploads the
 * stored file to each chosen receiver and opens a chat with the last one. This order matters
 * because onActivityResult reads the file that readyToRun set.
 */
package com.torbeto.mobile.ezuc.phone.menu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.adapter.PickerDialogListAdapter;
import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.manager.action.VoicemailRecordAction;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryActivity;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryFragment;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ForwardAudioMenuItem implements PhoneHistoryMenuItem, PhoneHistoryMenuResultHandler {
    private static final String RECORD_FILEPICKER = "recordfilepicker";
    private final PhoneHistoryFragment mFragment;
    private final Message mMsg;
    /**
     * Launcher used to open the contacts picker; this class only reads the picker's result when
     * onActivityResult is called on it.
     */
    private final ActivityResultLauncher<Intent> mLauncher;
    private Dialog mPickerDialog;

    private VoicemailRecordAction voicemailRecordAction;

    /**
     * Set in readyToRun and read in onActivityResult; they stay null until the recording's file is
     * ready.
     */
    private File mFile;
    private String mMimeType;
    private VoiceItem mVoiceItem;

    public ForwardAudioMenuItem(PhoneHistoryFragment fragment, Message msg, ActivityResultLauncher<Intent> launcher) {
        mFragment = fragment;
        mMsg = msg;
        mLauncher = launcher;
    }

    @Override
    public String getName() {
        return mFragment.getString(R.string.common_btn_forward);
    }

    @Override
    public void execute() {
        PhoneHistoryActivity activity = (PhoneHistoryActivity) mFragment.getActivity();
        VoiceItem voiceItem = VoicemailManager.getVoiceItemByMessage(activity, mMsg);
        if (voiceItem == null) {
            Log.i(this.getClass().getSimpleName(), "VoiceItem is null:" + mMsg.getContent());
            ToastUtil.show(activity, activity.getString(R.string.media_download_failed), Toast.LENGTH_LONG);
            return;
        }

        mVoiceItem = voiceItem;
        // The anonymous subclass makes readyToRun the next step: it stores the file, derives the
        // MIME type from the file name, then shows the picker dialog.
        voicemailRecordAction = new VoicemailRecordAction(activity, mVoiceItem, 1) {
            @Override
            public void readyToRun(VoiceItem voiceItem, File file) {
                mFile = file;
                mMimeType = FileUtil.getFileMimeType(mFile.getName());
                readyForPick();
            }
        };
        voicemailRecordAction.execute();
    }

    private void readyForPick() {
        // Dismisses a picker dialog left open from an earlier run, so only one is shown at a time.
        if (mPickerDialog != null) {
            mPickerDialog.dismiss();
            mPickerDialog = null;
        }

        final PhoneHistoryActivity activity = (PhoneHistoryActivity) mFragment.getActivity();
        final String[] itemList = activity.getResources().getStringArray(R.array.picker_options_chat_forward);
        PickerDialogListAdapter adapter = new PickerDialogListAdapter(R.layout.simpledialog_listitem, 1);
        adapter.setContent(new ArrayList<>(Arrays.asList(itemList)));
        // The clicked position i picks the contacts picker mode, so these cases must stay in step
        // with the order of entries in the picker_options_chat_forward array.
        mPickerDialog = DialogUtil.createSimpleListViewDialog(activity, activity.getString(R.string.chat_contact_selection), (view, view1, i, l) -> {
            String pickerMode;
            switch (i) {
                case 1: // Favorite
                    pickerMode = SelectContactsActivity.PickerMode.Favoirte.name();
                    break;
                case 2: // My Chat Rooms List
                    pickerMode = SelectContactsActivity.PickerMode.MyChatRoom.name();
                    break;
                case 3: // Conference Rooms List
                    pickerMode = SelectContactsActivity.PickerMode.ConferenceRoom.name();
                    break;
                case 4: // Employees List
                    pickerMode = SelectContactsActivity.PickerMode.Empolyee.name();
                    break;
                // Position 0 and any position outside 1–4 fall back to the UCPlusList mode.
                case 0: // UCPlus list
                default:
                    pickerMode = SelectContactsActivity.PickerMode.UCPlusList.name();
                    break;
            }
            // Starts the contacts picker through mLauncher, then closes the source dialog.
            AppUtils.showContactsPicker(mFragment, "__EXTERNAL_TRUNK_CALL_GROUP__", pickerMode, false, 1, mLauncher);
            if (mPickerDialog != null) {
                mPickerDialog.dismiss();
                mPickerDialog = null;
            }
        }, adapter, RECORD_FILEPICKER);
    }

    @Override
    public void onActivityResult(int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as the user backing out, is ignored.
        if (resultCode == Activity.RESULT_OK) {
            PhoneHistoryActivity activity = (PhoneHistoryActivity) mFragment.getActivity();
            Bundle bnd = data.getExtras();
            // jidList stays null when the result has no extras; a null or empty list ends the
            // method with no upload and no toast.
            ArrayList<String> jidList = null;
            if (bnd != null) {
                jidList = bnd.getStringArrayList("jidList");
            }

            if (jidList != null && !jidList.isEmpty()) {
                List<ChatReceiver> mReceivers = new ArrayList<>();
                for (String jid : jidList) {
                    mReceivers.add(new ChatReceiver(jid));
                }

                // One upload call covers every receiver and uses the file and MIME type stored by
                // readyToRun.
                ChatActionUtil.uploadFile(activity, mReceivers, mFile, 11, mMimeType);

                if (!mReceivers.isEmpty()) {
                    // Opens the chat with the last receiver; for jids [a, b, c], the chat with c
                    // is opened.
                    AppUtils.startChat(activity, mReceivers.get(mReceivers.size() - 1).getReceiverJid(), null);
                }
                ToastUtil.show(activity, activity.getString(R.string.chat_notice_msg_forward_completed), Toast.LENGTH_LONG);
            }
        }
    }
}
