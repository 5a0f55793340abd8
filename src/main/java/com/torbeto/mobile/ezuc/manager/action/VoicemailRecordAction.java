package com.torbeto.mobile.ezuc.manager.action;

import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.DownloadFileTask;
import com.torbeto.mobile.ezuc.util.DownloadFileTaskCallBack;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.voicemail.DownloadDialog;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;

/**
 * Gets the item's file (local recording, cache, or a download into the cache) and hands it to
 * readyToRun. Mode 0 hands the file itself, mode 1 a copy named for the user.
 */
public abstract class VoicemailRecordAction {

    protected final FragmentActivity mActivity;
    protected final VoiceItem mVoiceItem;
    private final int mMode;
    private DownloadDialog mDownloadDialog;
    private boolean isCanceled;

    public VoicemailRecordAction(FragmentActivity activity, VoiceItem voiceItem, int mode) {
        mActivity = activity;
        mVoiceItem = voiceItem;
        mMode = mode;
    }

    public abstract void readyToRun(VoiceItem voiceItem, File cacheFile);

    public void execute() {
        File localFile = VoicemailManager.getLocalVoiceItemFile(mVoiceItem);
        if (localFile != null) {
            fileReady(localFile);
            return;
        }
        final File cacheFile = VoicemailManager.getVoiceItemCacheFile(mActivity, mVoiceItem);
        if (cacheFile.exists()) {
            fileReady(cacheFile);
            return;
        }

        String url = mVoiceItem.getUrl();
        String downLoadUrl = "https://" + CommonUtil.getHttpsIpPort(mActivity) + url.substring(url.indexOf("/ucrm"));
        if (PreferencesUtil.isInOffice(mActivity)) {
            downLoadUrl = downLoadUrl + "&inOffice=true";
        } else {
            downLoadUrl = downLoadUrl + "&inOffice=false";
        }

        closeProgressDialog();

        final DownloadFileTask downloadFileTask = new DownloadFileTask(mActivity, downLoadUrl, cacheFile, new DownloadFileTaskCallBack() {

            @Override
            public void onFileLengthGot(int fileLength) {

            }

            @Override
            public void onProgressUpdated(final int percent) {
                mActivity.runOnUiThread(() -> {
                    if (mDownloadDialog != null) {
                        mDownloadDialog.updateProgress(percent);
                    }
                });
            }

            @Override
            public void onDownloadFileCompleted() {
                mActivity.runOnUiThread(() -> {
                    closeProgressDialog();
                    if (isCanceled) {
                        ToastUtil.show(mActivity, mActivity.getString(R.string.media_file_download_aborted), Toast.LENGTH_SHORT);
                        return;
                    }
                    if (!cacheFile.exists()) {
                        ToastUtil.show(mActivity, mActivity.getString(R.string.media_filepath_is_corrupted), Toast.LENGTH_SHORT);
                        return;
                    }
                    fileReady(cacheFile);
                });
            }

            @Override
            public void onDownloadFileFailed() {
                showFailure(R.string.media_file_download_aborted);
            }

            @Override
            public void onDownloadFileCancel() {
                showFailure(R.string.media_file_download_aborted);
            }

            @Override
            public void onDownloadFileNotFound() {
                showFailure(R.string.media_file_download_not_found);
            }

            @Override
            public void setCancel() {
                isCanceled = true;
            }
        });

        mDownloadDialog = new DownloadDialog();
        mDownloadDialog.setDownloadTask(downloadFileTask);
        mDownloadDialog.show(mActivity.getSupportFragmentManager(), "downloadDialog");
    }

    private void showFailure(int resId) {
        mActivity.runOnUiThread(() -> {
            closeProgressDialog();
            ToastUtil.show(mActivity, mActivity.getString(resId), Toast.LENGTH_LONG);
        });
    }

    private void fileReady(File file) {
        if (mMode == 1) {
            file = VoicemailManager.duplicateVoiceItemCacheForAction(mActivity, mVoiceItem, file);
        }
        readyToRun(mVoiceItem, file);
    }

    private void closeProgressDialog() {
        if (mDownloadDialog != null) {
            mDownloadDialog.dismissAllowingStateLoss();
            mDownloadDialog = null;
        }
    }
}
