/*
 * Callback contract for a ChatUploadSendFileTask's upload: success, failure with an error text, or
 * progress as a percent.
 */
package com.torbeto.mobile.ezuc.callback;

import com.torbeto.mobile.ezuc.agent.ChatUploadSendFileTask;

public interface FileTransferCallBack {
    void notifyUploadFileSucceed(ChatUploadSendFileTask chatUploadSendFileTask);
    void notifyUploadFileFailed(ChatUploadSendFileTask chatUploadSendFileTask, String errorMsg);
    void notifyUploadFileProgress(ChatUploadSendFileTask chatUploadSendFileTask, int percent);
}
