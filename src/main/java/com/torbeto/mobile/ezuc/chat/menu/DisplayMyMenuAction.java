package com.torbeto.mobile.ezuc.chat.menu;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.util.AppUtils;

import java.io.File;

/**
 * Handle opening photo or file action in local device
 *
 */
public class DisplayMyMenuAction extends FileBaseMenuAation implements MenuAction {

    public DisplayMyMenuAction(ChatRoomActivity act, Message msg) {
        super(act, msg);
    }

    /**
     * Labelled as a download because the file is opened only after the download finishes.
     */
    @Override
    public String getName() {
        return mActivity.getString(R.string.common_btn_download);
    }

    /**
     * Opens the local copy using the message's display mime type, not a type taken from the file
     * itself.
     */
    private void doDisplay() {
        // Get downloaded file
        File file = getCopyFile();

        // Open with the message's display mime type.
        String mimeType = mMessage.getMimeTypeForDisp();
        AppUtils.startOpenFile(mActivity, file, mimeType);
    }

    /**
     * Start open file after file download complete.
     */
    @Override
    public void executeActionAfterDownload() {
        doDisplay();
    }
}
