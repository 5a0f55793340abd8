/*
 * Opens the fax form prefilled with a chat message's attached file once the base class has it
 * locally.
 */
package com.torbeto.mobile.ezuc.chat.menu;

import android.net.Uri;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.fax.FaxUtil;
import com.torbeto.mobile.ezuc.util.UriInfo;

import java.io.File;

public class FaxMenuAction extends FileBaseMenuAation implements MenuAction {
    public FaxMenuAction(ChatRoomActivity activity, Message message) {
        super(activity, message);
    }

    @Override
    public String getName() {
        return mActivity.getString(R.string.common_btn_fax);
    }

    private void doFax() {
        File targetFile = getCopyFile();
        // Uses the message's raw MIME type, not the display one used by the view and export
        // actions, and wraps the copied file's URI, name and byte length into the UriInfo the form
        // reads.
        String mimeType = mMessage.getMimeType();
        UriInfo uri = new UriInfo(Uri.fromFile(targetFile), targetFile.getName(), mimeType, -1, targetFile.length());
        FaxUtil.popupFaxForm(mActivity, uri, null);
    }

    @Override
    public void executeActionAfterDownload() {
        doFax();
    }
}
