/*
 * Callback contract for fax uploads: success, failure with a message id and error text, and
 * percent progress.
 */
package com.torbeto.mobile.ezuc.callback;

import com.torbeto.mobile.ezuc.bean.FaxTransferInfo;

public interface FaxTransferCallBack {
    void notifyUploadFileSucceed(FaxTransferInfo faxTransferInfo);

    void notifyUploadFileFailed(FaxTransferInfo faxTransferInfo, int msgId, String errorMsg);

    void notifyUploadFileProgress(FaxTransferInfo faxTransferInfo, int percent);
}
