/*
 * Shares a chat message's attached file with other apps under the export label, after the base
 * class has made sure the file is local; a duplicated copy is sent along with the message's
 * display MIME type.
 */
package com.torbeto.mobile.ezuc.chat.menu;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.util.AppUtils;

import java.io.File;

public class ExportMenuAction extends FileBaseMenuAation implements MenuAction {
    public ExportMenuAction(ChatRoomActivity activity, Message message) {
        super(activity, message);
    }

    @Override
    public String getName() {
        return mActivity.getString(R.string.common_btn_export);
    }

    private void doShare() {
        File targetFile = getCopyFile();
        String mimeType = mMessage.getMimeTypeForDisp();
        AppUtils.startShareFile(mActivity, mActivity.getString(R.string.common_btn_export), targetFile, mimeType);
    }

    @Override
    public void executeActionAfterDownload() {
        doShare();
    }
}
