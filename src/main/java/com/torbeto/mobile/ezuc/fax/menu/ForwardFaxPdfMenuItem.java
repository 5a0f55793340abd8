/*
 * Forwards a fax document's PDF file to chat contacts that the user picks. execute gives the
 * hosting FaxDocActivity a callback; when the activity calls it with a file, the callback stores
 * that file and its MIME type and opens a list dialog of picker modes. Choosing a mode starts the
 * contacts picker through the supplied launcher. When the picker's result reaches
 * onActivityResult, the stored file and MIME type are passed to ChatActionUtil.uploadFile with the
 * chosen receivers. The callback must therefore run before onActivityResult does.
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

public class ForwardFaxPdfMenuItem implements FaxDocMenuItem, FaxDocMenuResultHandler {

    /**
     * Tag passed as the last argument to createSimpleListViewDialog; the TIFF item passes the same
     * value.
     */
    private static final String FAX_FILEPICKER = "faxfilepicker";

    private final FaxDocFragment mFaxDocFragment;
    private final FaxDoc mFaxDoc;
    private final ActivityResultLauncher<Intent> mLauncher;

    /**
     * Dialog most recently built by timeToPick, or null once it has been dismissed.
     */
    private Dialog mPickerDialog;
    /**
     * Set only by the execute callback and read in onActivityResult; both this field and mMimeType
     * stay null until that callback runs.
     */
    private File mFile;
    private String mMimeType;

    public ForwardFaxPdfMenuItem(FaxDocFragment fragment, FaxDoc faxDoc, ActivityResultLauncher<Intent> launcher) {
        mFaxDocFragment = fragment;
        mFaxDoc = faxDoc;
        mLauncher = launcher;
    }

    @Override
    public String getName() {
        // The label is the forward-PDF string, a space, then the PDF size as formatted by
        // FileUtil, so the entry shows the size of the PDF rather than of the TIFF.
        String fileSize = FileUtil.convertFileSizeDisplay(mFaxDoc.getPdfFileSize());
        return mFaxDocFragment.getString(R.string.fax_btn_forward_pdf) + " " + fileSize;
    }

    @Override
    public void execute() {
        ((FaxDocActivity) mFaxDocFragment.getActivity())
                .downloadAndRunPdf(mFaxDoc, (doc, file) -> {
                    mFile = file;
                    // The MIME type is derived from the file name alone.
                    mMimeType = FileUtil.getFileMimeType(mFile.getName());
                    timeToPick();
                });
    }

    public void timeToPick() {
        Context context = mFaxDocFragment.getContext();
        // getContext returns null once the fragment is detached, so no dialog can be built and the
        // pick step is skipped without any message.
        if (context == null) {
            return;
        }

        // Dismiss any dialog left from an earlier call, so that repeated calls replace the picker
        // rather than stack a second one.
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
                    // List positions map to picker modes: position 2 gives MyChatRoom, while
                    // position 0 or any index outside 1 to 4 (for example 7) falls through to
                    // UCPlusList.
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

                    // The selected contacts come back through mLauncher; onActivityResult reads
                    // them from the "jidList" extra.
                    AppUtils.showContactsPicker(mFaxDocFragment, "__EXTERNAL_TRUNK_CALL_GROUP__",
                            mode, false, 1, mLauncher);

                    // Close the mode list after a choice and clear the field, so the next
                    // timeToPick does not dismiss it again.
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
        // Any other result code, for example a cancelled picker, does nothing.
        if (resultCode == Activity.RESULT_OK) {

            FaxDocActivity faxDocActivity = (FaxDocActivity) mFaxDocFragment.getActivity();

            Bundle arguments = data.getExtras();
            ArrayList<String> jidStrList = null;
            if (arguments != null) {
                jidStrList = arguments.getStringArrayList("jidList");
            }
            // A missing extras bundle, a missing list or an empty list ends here, with no upload,
            // chat or toast.
            if (jidStrList == null || jidStrList.isEmpty()) {
                return;
            }

            List<ChatReceiver> contactList = new ArrayList<>();

            // Each JID string becomes one ChatReceiver, kept in the picker's order, and duplicates
            // are not removed.
            for (String jidStr : jidStrList) {
                contactList.add(new ChatReceiver(jidStr));
            }

            ChatActionUtil.uploadFile(faxDocActivity, contactList, mFile, 11, mMimeType);

            if (!contactList.isEmpty()) {
                // The chat opens with the last receiver only; for jidList [a, b, c], the call gets
                // c's JID.
                AppUtils.startChat(faxDocActivity, contactList.get(contactList.size() - 1).getReceiverJid(), null);
            }
            // The toast is shown as soon as uploadFile returns.
            ToastUtil.show(faxDocActivity, faxDocActivity.getString(R.string.chat_notice_msg_forward_completed), 1);
        }
    }
}
