/*
 * Forwards a voicemail recording message as a file to contacts the user picks. execute looks up
 * the VoiceItem for the message and runs a VoicemailRecordAction. Its readyToRun callback stores
 * the local file and its MIME type and only then opens the contact-source dialog. A click there
 * sets the single request code and launches the contact picker. onActivityResult then uploads the
 * stored file to the returned recipients, opens the chat with the last one and shows a completion
 * toast.
 */
package com.torbeto.mobile.ezuc.chat.menu;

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
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.manager.action.VoicemailRecordAction;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ForwardVoicemailRecordMenuAction implements MenuAction, ChatMenuResultHandler {

    private final ChatRoomActivity mActivity;
    private final Message mMessage;
    private final ActivityResultLauncher<Intent> mLauncher;

    /**
     * Set to SELECT_CONTACTS_FOR_RECORD_FILE on each dialog click. Before that it is 0, which
     * matches no case in onActivityResult.
     */
    private int mRequestCode;
    private Dialog mPickerDialog;

    /**
     * These four fields are filled by execute and the readyToRun callback. onActivityResult relies
     * on mFile and mMimeType having been set before the picker was shown.
     */
    private VoiceItem mVoiceItem;
    private VoicemailRecordAction voicemailRecordAction;
    private String mMimeType;
    private File mFile;

    private static class DialogTag {
        private static final String RECORD_FILEPICKER = "recordfilepicker";
    }

    // Request code for the contact selection
    public static final int SELECT_CONTACTS_FOR_RECORD_FILE   = 406;
    
    public ForwardVoicemailRecordMenuAction(ChatRoomActivity activity, Message msg, ActivityResultLauncher<Intent> launcher) {
        mActivity = activity;
        mMessage = msg;
        mLauncher = launcher;
    }
    @Override
    public String getName() {
        return mActivity.getString(R.string.common_btn_forward);
    }

    @Override
    public void execute() {
        // Without a VoiceItem nothing else runs: the download-failed toast appears and no dialog
        // opens.
        VoiceItem voiceItem = VoicemailManager.getVoiceItemByMessage(mActivity, mMessage);
        if (voiceItem == null) {
            Log.i(getClass().getSimpleName(), "VoiceItem is null:" + mMessage.getContent());
            ToastUtil.show(mActivity, mActivity.getString(R.string.media_download_failed), Toast.LENGTH_LONG);
            return;
        }
        mVoiceItem = voiceItem;

        // The dialog opens from readyToRun, not from execute, so it only appears once the action
        // has handed over a file.
        voicemailRecordAction = new VoicemailRecordAction(mActivity, mVoiceItem, 1) {
            @Override
            public void readyToRun(VoiceItem voiceItem, File file) {
                mFile = file;
                mMimeType = mMessage.getMimeType();
                // The message's own MIME type is used when present; only a null value, not an
                // empty one, leads to a lookup from the file name.
                if (null == mMimeType) mMimeType = FileUtil.getFileMimeType(file.getName());
                readyForPick();
            }
        };
        voicemailRecordAction.execute();
    }

    /**
     * Offers the same five contact sources in the same row order as ForwardMenuAction, and
     * dismisses any earlier dialog first.
     */
    private void readyForPick() {
        if (mPickerDialog != null) {
            mPickerDialog.dismiss();
            mPickerDialog = null;
        }

        String[] types = mActivity.getResources().getStringArray(R.array.picker_options_chat_forward);
        PickerDialogListAdapter adapterListView = new PickerDialogListAdapter(R.layout.simpledialog_listitem, 1);
        List<String> imageList = new ArrayList<>(Arrays.asList(types));
        adapterListView.setContent(imageList);

        final String channelId = mActivity.getChatId();

        mPickerDialog = DialogUtil.createSimpleListViewDialog(mActivity,
            mActivity.getString(R.string.chat_contact_selection),
            (parent, view, position, id) -> {
                Object obj = parent.getTag();
                // Every click sets the same code before the picker launches, because
                // onActivityResult switches on it.
                mRequestCode = SELECT_CONTACTS_FOR_RECORD_FILE;
                // Positions past 4 launch nothing but still close the dialog.
                switch (position) {
                    case 0:
                        AppUtils.showContactsPicker(mActivity, channelId,
                                SelectContactsActivity.PickerMode.UCPlusList.name(), false, 1, mLauncher);
                        break;
                    case 1:
                        AppUtils.showContactsPicker(mActivity, channelId,
                                SelectContactsActivity.PickerMode.Favoirte.name(), false, 1, mLauncher);
                        break;
                    case 2:
                        AppUtils.showContactsPicker(mActivity, channelId,
                                SelectContactsActivity.PickerMode.MyChatRoom.name(), false, 1, mLauncher);
                        break;
                    case 3:
                        AppUtils.showContactsPicker(mActivity, channelId,
                                SelectContactsActivity.PickerMode.ConferenceRoom.name(), false, 1, mLauncher);
                        break;
                    case 4:
                        AppUtils.showContactsPicker(mActivity, channelId,
                                SelectContactsActivity.PickerMode.Empolyee.name(), false, 1, mLauncher);
                        break;
                }

                if (mPickerDialog != null) {
                    mPickerDialog.dismiss();
                    mPickerDialog = null;
                }
            },
            adapterListView,
            DialogTag.RECORD_FILEPICKER
        );
    }

    @Override
    public void onActivityResult(int resultCode, Intent data) {
        switch (mRequestCode) {
            case SELECT_CONTACTS_FOR_RECORD_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    ArrayList<String> recipients = null;
                    List<ChatReceiver> receivers = new ArrayList<>();
                    if (bundle != null) {
                        recipients = bundle.getStringArrayList("jidList");
                    }

                    // An absent or empty recipient list returns here, before the upload, so no
                    // toast is shown.
                    if (recipients == null || recipients.isEmpty()) return;

                    for (String channelId : recipients) {
                        ChatReceiver receiver = new ChatReceiver(channelId);
                        receivers.add(receiver);
                    }

                    // The whole receiver list is passed in a single call, along with the file and
                    // MIME type stored by readyToRun.
                    ChatActionUtil.uploadFile(mActivity, receivers, mFile, 11, mMimeType);

                    // Opens the chat of the last recipient, then shows the completion toast.
                    if (!receivers.isEmpty()) {
                        ChatReceiver receiver = receivers.get(receivers.size() - 1);
                        AppUtils.startChat(mActivity, receiver.getReceiverJid(), null);
                    }
                    ToastUtil.show(mActivity, mActivity.getString(R.string.chat_notice_msg_forward_completed), Toast.LENGTH_LONG);
                }
                break;
        }
    }
}
