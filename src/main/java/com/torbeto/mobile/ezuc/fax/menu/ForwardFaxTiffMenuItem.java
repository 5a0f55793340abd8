/*
 * Forwards a fax document's TIFF file to chat contacts. execute has FaxDocActivity supply the file
 * through a callback, which records the file and its MIME type and then calls timeToPick to show
 * the picker-mode dialog. A chosen mode opens the contacts picker via the launcher.
 * onActivityResult later hands the recorded file, its MIME type and the picked receivers to
 * ChatActionUtil.uploadFile and opens a chat. It relies on execute's callback having already
 * filled mFile and mMimeType.
 */
package com.torbeto.mobile.ezuc.fax.menu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.adapter.PickerDialogListAdapter;
import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity;
import com.torbeto.mobile.ezuc.fax.FaxDoc;
import com.torbeto.mobile.ezuc.fax.FaxDocActivity;
import com.torbeto.mobile.ezuc.fax.FaxDocFragment;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ForwardFaxTiffMenuItem implements FaxDocMenuItem, FaxDocMenuResultHandler {

    /**
     * Dialog tag, identical to the one the PDF forward item uses.
     */
    private static final String FAX_FILEPICKER = "faxfilepicker";

    private final FaxDocFragment mFaxDocFragment;
    private final FaxDoc mFaxDoc;
    private final ActivityResultLauncher<Intent> mLauncher;

    /**
     * Holds the open mode dialog so that a later call or a selection can dismiss it; null when no
     * dialog is tracked.
     */
    private Dialog mPickerDialog;
    /**
     * Filled by the callback in execute; onActivityResult uploads whatever is stored here,
     * together with mMimeType.
     */
    private File mFile;
    private String mMimeType;

    public ForwardFaxTiffMenuItem(FaxDocFragment fragment, FaxDoc faxDoc, ActivityResultLauncher<Intent> launcher) {
        mFaxDocFragment = fragment;
        mFaxDoc = faxDoc;
        mLauncher = launcher;
    }

    @Override
    public String getName() {
        // Uses getFileSize, not getPdfFileSize, so the size shown after the forward-TIFF label
        // belongs to the TIFF file.
        String fileSize = FileUtil.convertFileSizeDisplay(mFaxDoc.getFileSize());
        return mFaxDocFragment.getString(R.string.fax_btn_forward_tiff) + " " + fileSize;
    }

    @Override
    public void execute() {
        ((FaxDocActivity) mFaxDocFragment.getActivity())
                .downloadAndRunTiff(mFaxDoc, (doc, file) -> {
                    mFile = file;
                    // Only the file's name decides the MIME type.
                    mMimeType = FileUtil.getFileMimeType(mFile.getName());
                    timeToPick();
                });
    }

    public void timeToPick() {
        Context context = mFaxDocFragment.getContext();
        // A detached fragment has no context; the dialog is then not shown, and nothing reports
        // it.
        if (context == null) {
            return;
        }

        // An older dialog from a previous call is closed first, so at most one tracked picker is
        // open.
        if (mPickerDialog != null) {
            mPickerDialog.dismiss();
            mPickerDialog = null;
        }

        String[] items = context.getResources().getStringArray(R.array.picker_options_chat_forward);
        PickerDialogListAdapter pickerListAdapter = new PickerDialogListAdapter(R.layout.simpledialog_listitem, 1);
        pickerListAdapter.setContent(new ArrayList<>(Arrays.asList(items)));

        mPickerDialog = DialogUtil.createSimpleListViewDialog(context,
                context.getString(R.string.chat_contact_selection),
                (parent, view, position, id) -> {
                    String mode;
                    // Positions 1 to 4 select Favoirte, MyChatRoom, ConferenceRoom and Empolyee in
                    // that order; 0 and every other index use UCPlusList.
                    switch (position) {
                        case 1:
                            mode = SelectContactsActivity.PickerMode.Favoirte.name();
                            break;
                        case 2:
                            mode = SelectContactsActivity.PickerMode.MyChatRoom.name();
                            break;
                        case 3:
                            mode = SelectContactsActivity.PickerMode.ConferenceRoom.name();
                            break;
                        case 4:
                            mode = SelectContactsActivity.PickerMode.Empolyee.name();
                            break;
                        default:
                        case 0:
                            mode = SelectContactsActivity.PickerMode.UCPlusList.name();
                    }

                    // The picker result is delivered through mLauncher and read from the "jidList"
                    // extra in onActivityResult.
                    AppUtils.showContactsPicker(mFaxDocFragment, "__EXTERNAL_TRUNK_CALL_GROUP__",
                            mode, false, 1, mLauncher);

                    // Dismiss and forget the dialog once a mode is chosen, so timeToPick will not
                    // dismiss it a second time.
                    if (mPickerDialog != null) {
                        mPickerDialog.dismiss();
                        mPickerDialog = null;
                    }
                },
                pickerListAdapter,
                FAX_FILEPICKER);
    }

    @Override
    public void onActivityResult(int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored.
        if (resultCode == Activity.RESULT_OK) {

            FaxDocActivity faxDocActivity = (FaxDocActivity) mFaxDocFragment.getActivity();

            Bundle arguments = data.getExtras();
            ArrayList<String> jidStrList = null;
            if (arguments != null) {
                jidStrList = arguments.getStringArrayList("jidList");
            }
            // With no extras, no "jidList", or an empty list, the method returns before uploading.
            if (jidStrList == null || jidStrList.isEmpty()) {
                return;
            }

            List<ChatReceiver> contactList = new ArrayList<>();

            // One ChatReceiver per JID string, in list order.
            for (String jidStr : jidStrList) {
                contactList.add(new ChatReceiver(jidStr));
            }

            ChatActionUtil.uploadFile(faxDocActivity, contactList, mFile, 11, mMimeType);

            if (!contactList.isEmpty()) {
                // Only the final receiver's chat is opened; with two JIDs, the second one is used.
                AppUtils.startChat(faxDocActivity, contactList.get(contactList.size() - 1).getReceiverJid(), null);
            }
            // The completion toast follows the upload call directly.
            ToastUtil.show(faxDocActivity, faxDocActivity.getString(R.string.chat_notice_msg_forward_completed), 1);
        }
    }
}
