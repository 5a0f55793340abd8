/*
 * Exports a voice item by handing its file to the system share flow, titled with the export label
 * and typed by the MIME type worked out from the file name.
 */
package com.torbeto.mobile.ezuc.manager.action;

import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.io.File;

public class ExportVoicemailRecordAction extends VoicemailRecordAction {

    public ExportVoicemailRecordAction(FragmentActivity activity, VoiceItem voiceItem) {
        // Passes 1 to the base action, where the play action passes 0.
        super(activity, voiceItem, 1);
    }

    @Override
    public void readyToRun(VoiceItem voiceItem, File cacheFile) {
        String mimeType = FileUtil.getFileMimeType(cacheFile.getName());
        String title = mActivity.getString(R.string.common_btn_export);

        AppUtils.startShareFile(mActivity, title, cacheFile, mimeType);
    }
}
