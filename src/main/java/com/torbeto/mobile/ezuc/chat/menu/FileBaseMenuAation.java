/*
 * Shared base for chat menu actions that need a message's attachment on the device. execute runs
 * the subclass action at once when a stored file exists. Otherwise it downloads into the media
 * file path while showing a cancellable progress dialog. The download callbacks, posted to the UI
 * thread, then either run the subclass action or show an error toast. mTargetFile is set in
 * execute and read back when the download completes.
 */
package com.torbeto.mobile.ezuc.chat.menu;

import android.widget.Toast;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.DownloadFileTask;
import com.torbeto.mobile.ezuc.util.DownloadFileTaskCallBack;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.ProgressDialogFragment;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public abstract class FileBaseMenuAation implements DownloadFileTaskCallBack {
    protected final ChatRoomActivity mActivity;
    protected final Message mMessage;
    private ProgressDialogFragment mProgressDialog;
    private File mTargetFile;
    /**
     * Set by setCancel; while true, a completed download shows the aborted toast instead of
     * running the action.
     */
    private boolean isCanceled = false;
    public FileBaseMenuAation(ChatRoomActivity activity, Message message) {
        this.mActivity = activity;
        this.mMessage = message;
    }

    public void execute() {
        this.mTargetFile = getMessageFile();
        if (this.mTargetFile.exists()) {
            executeActionAfterDownload();
        } else {
            // The target is switched to the media file path before downloading, so the completion
            // check tests the file that was actually written.
            this.mTargetFile = getActualFile();
            runDownloadFileTask(this.mTargetFile);
        }
    }
    private File getMessageFile() {
        // Prefers the display file for this chat and message and falls back to the message's local
        // fetch path; the fallback is returned even when it is absent too, and execute then
        // downloads.
        File targetFile = MediaFileUtil.getFileToDisplay(mActivity, mActivity.getChatId(), mMessage.getMainType(), mMessage.getId(), mMessage.getFileDownloadURL(), mMessage.getFileNameForDisp());
        if (!targetFile.exists()) {
            targetFile = new File(mMessage.getFileLocalPathToFetch());
        }
        return targetFile;
    }

    private File getActualFile() {
        return MediaFileUtil.getActualMediaFile(mActivity, mActivity.getChatId(), mMessage.getMainType(), mMessage.getId());
    }

    public File getCopyFile() {
        return MediaFileUtil.duplicateMessageFile(mActivity, mActivity.getChatId(), mMessage);
    }

    public void runDownloadFileTask(File targetFile) {
        String url = mMessage.getFileDownloadURL();

        // Without a download URL there is nothing to fetch, so a short corrupted-path toast is
        // shown and no task or dialog is created.
        if (StringUtils.isBlank(url)){
            ToastUtil.show(mActivity, mActivity.getString(R.string.media_filepath_is_corrupted), Toast.LENGTH_SHORT);
            return;
        }

        String urlPrefix = "https://";
        String urlSurfix = url.substring(url.indexOf("/ucrm"));
        String serverUrl  = urlPrefix + CommonUtil.getHttpsIpPort(mActivity) + urlSurfix;

        DownloadFileTask task = new DownloadFileTask(mActivity, serverUrl, targetFile, this);
        // Dismisses any dialog left from an earlier run before a new one replaces the field.
        closeProgressDialog();
        // The anonymous listener captures the task through init so that cancelling the dialog
        // aborts that task; exceptions from abort are ignored.
        mProgressDialog = AppUtils.showDownloadingDialog(mActivity, new ProgressDialogFragment.OnCancelListener() {
            DownloadFileTask mytask;

            @Override
            public void onCancel() {
                try {
                    mytask.abort();
                } catch (Exception ex) {
                }
            }

            private ProgressDialogFragment.OnCancelListener init(DownloadFileTask _task) {
                this.mytask = _task;
                return this;
            }
        }.init(task), null);
        task.executeOnExecutor();
    }

    private void closeProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onFileLengthGot(int totalLength) {
    }

    @Override
    public void onProgressUpdated(final int progress) {
        mActivity.runOnUiThread(() -> {
            // Skipped when the dialog has already been closed.
            if (mProgressDialog != null) {
                mProgressDialog.updateProgress(progress);
            }
        });
    }

    @Override
    public void onDownloadFileCompleted() {
        mActivity.runOnUiThread(() -> {
            // The dialog is closed and the chat view refreshed in every completion outcome. The
            // action then runs only when the download was not cancelled and the target file now
            // exists.
            closeProgressDialog();
            mActivity.refreshView();

            if (isCanceled) {
                ToastUtil.show(mActivity, mActivity.getString(R.string.media_file_download_aborted), Toast.LENGTH_SHORT);
            } else if (!mTargetFile.exists()) {
                ToastUtil.show(mActivity, mActivity.getString(R.string.media_filepath_is_corrupted), Toast.LENGTH_SHORT);
            } else {
                executeActionAfterDownload();
            }
        });
    }

    @Override
    public void onDownloadFileFailed() {
        mActivity.runOnUiThread(() -> {
            closeProgressDialog();
            ToastUtil.show(mActivity, mActivity.getString(R.string.media_download_failed), Toast.LENGTH_LONG);
        });
    }

    @Override
    public void onDownloadFileCancel() {
        mActivity.runOnUiThread(() -> {
            closeProgressDialog();
            ToastUtil.show(mActivity, mActivity.getString(R.string.media_file_download_aborted), Toast.LENGTH_LONG);
        });
    }

    @Override
    public void onDownloadFileNotFound() {
        mActivity.runOnUiThread(() -> {
            closeProgressDialog();
            ToastUtil.show(mActivity, mActivity.getString(R.string.media_file_download_not_found), Toast.LENGTH_LONG);
        });
    }

    public abstract void executeActionAfterDownload();

    @Override
    public void setCancel() {
        isCanceled = true;
    }

}
