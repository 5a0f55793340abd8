/*
 * Turns fax upload results into toasts on the given activity. Success and failure messages name
 * the uploaded file, and progress reports are ignored. Each toast is posted through runOnUiThread,
 * so these callbacks may arrive on any thread.
 */
package com.torbeto.mobile.ezuc.fax;

import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.FaxTransferInfo;
import com.torbeto.mobile.ezuc.callback.FaxTransferCallBack;
import com.torbeto.mobile.view.ToastUtil;

public class FaxSubmitListener implements FaxTransferCallBack {

    private final FragmentActivity mAct;

    public FaxSubmitListener(FragmentActivity act) {
        mAct = act;
    }

    @Override
    public void notifyUploadFileProgress(FaxTransferInfo transInfo, int percent) {

    }

    @Override
    public void notifyUploadFileSucceed(final FaxTransferInfo transInfo) {
        // The message is built inside the posted runnable, so the file name is read on the UI
        // thread.
        mAct.runOnUiThread(() -> {
            String msg = String.format(mAct.getString(R.string.fax_doc_label_submit_done), transInfo.getFile().getName());
            ToastUtil.show(mAct, msg, Toast.LENGTH_SHORT);
        });
    }

    @Override
    public void notifyUploadFileFailed(FaxTransferInfo transInfo, int code, final String msg) {
        // A null message is shown as "NA" so the format string still gets its second argument.
        String failMessage = (msg == null ? "NA" : msg);
        String errMsg = String.format(mAct.getString(R.string.fax_doc_label_submit_failed), transInfo.getFile().getName(), failMessage);
        mAct.runOnUiThread(() -> ToastUtil.show(mAct, errMsg, Toast.LENGTH_LONG));
    }
}
