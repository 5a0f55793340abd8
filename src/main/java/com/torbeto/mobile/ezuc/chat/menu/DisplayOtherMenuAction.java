/*
 * Opens a chat message's attached file in an outside viewer. The base class first makes sure the
 * file is on the device, downloading it when needed, and this action then hands a duplicated copy
 * of it to the viewer with the message's display MIME type.
 */
package com.torbeto.mobile.ezuc.chat.menu;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.util.AppUtils;

import java.io.File;

public class DisplayOtherMenuAction extends FileBaseMenuAation implements MenuAction {

    public DisplayOtherMenuAction(ChatRoomActivity activity, Message message) {
        super(activity, message);
    }

    @Override
    public String getName() {
        return mActivity.getString(R.string.common_btn_download);
    }


    private void doDisplay() {
        File fileToDisplay = getCopyFile();
        String mimeType = mMessage.getMimeTypeForDisp();
        AppUtils.startOpenFile(mActivity, fileToDisplay, mimeType);
    }

    @Override
    public void executeActionAfterDownload() {
        doDisplay();
    }
}
