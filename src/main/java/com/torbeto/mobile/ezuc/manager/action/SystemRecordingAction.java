/*
 * Plays a system recording for one contact log entry, downloading it first when no cached copy
 * exists. execute builds the cache path from the log id and plays straight from that file when it
 * is present. Otherwise it starts a DownloadFileTask shown in a DownloadDialog. Each callback runs
 * on the UI thread, closes the progress dialog, and then either shows a toast or hands the file to
 * readyToRun. mDownloadDialog and isCanceled are shared by execute, the callbacks and
 * closeProgressDialog, so each new execute resets both before it starts.
 */
package com.torbeto.mobile.ezuc.manager.action;

import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.SysRecordingItem;
import com.torbeto.mobile.ezuc.phone.SystemRecordingDialog;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.DownloadFileTask;
import com.torbeto.mobile.ezuc.util.DownloadFileTaskCallBack;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.voicemail.DownloadDialog;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;
import java.util.Locale;

public class SystemRecordingAction {

    private final FragmentActivity mActivity;
    private final SysRecordingItem mSysRecordingItem;
    /**
     * Names the cache file, so one log id maps to one cached recording.
     */
    private final Long mContactLogId;
    private final String mTitle;
    private final SystemRecordingDialog.VoiceDialogListener mVoiceDialogListener;
    /**
     * Progress dialog of the running download; null when none is shown.
     */
    private DownloadDialog mDownloadDialog;
    /**
     * Set through the callback's setCancel and checked on completion to tell a cancelled run from
     * a finished one.
     */
    private boolean isCanceled;

    public SystemRecordingAction(FragmentActivity activity, String titleName, Long logId, SysRecordingItem sysRecordingItem, SystemRecordingDialog.VoiceDialogListener voiceDialogListener) {
        mActivity = activity;
        mSysRecordingItem = sysRecordingItem;
        mContactLogId = logId;
        mTitle = titleName;
        mVoiceDialogListener = voiceDialogListener;
    }

    public void execute() {
        File root = MediaFileUtil.getSysRecordingRoot(mActivity);
        String path = String.format(Locale.getDefault(), "%d.mp3", mContactLogId);
        // For log id 7 this is <sys-recording-root>/7.mp3.
        final File cacheFile = new File(root, path);
        // A cached file is reused without any network request.
        if (cacheFile.exists()) {
            Log.i("VoicemailManager", "play file:" + cacheFile.getAbsolutePath());
            readyToRun(cacheFile);
            return;
        }

        // The download path carries the encoded record key, the site id and type=r.
        String fileUri = "/ucrm/file/downloadFile?k=" + mSysRecordingItem.getEncodedRecordKey() +
                "&s=" + mSysRecordingItem.getRecordSiteId() + "&type=r";
        // Get https Url
        String downLoadUrl = "https://" + CommonUtil.getHttpsIpPort(mActivity) + fileUri;
        // update url for in office case, should append &inOffice=true
        if (PreferencesUtil.isInOffice(mActivity)) {
            downLoadUrl = downLoadUrl + "&inOffice=true";
        } else {
            downLoadUrl = downLoadUrl + "&inOffice=false";
        }

        // Dismisses any dialog left from an earlier download before mDownloadDialog is replaced,
        // and clears the cancel flag so it cannot carry into this run.
        closeProgressDialog();
        isCanceled = false;

        final DownloadFileTask downloadFileTask = new DownloadFileTask(mActivity, downLoadUrl, cacheFile, new DownloadFileTaskCallBack() {

            @Override
            public void onFileLengthGot(int fileLength) {

            }

            @Override
            public void onProgressUpdated(final int percent) {
                // Runs on the UI thread; the null check skips updates once the dialog has been
                // closed.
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

                    // If setCancel was called, completion is reported as aborted and the file is
                    // not played.
                    if (isCanceled) {
                        ToastUtil.show(mActivity, mActivity.getString(R.string.media_file_download_aborted), Toast.LENGTH_SHORT);
                        return;
                    }

                    // A completion with no file on disk is reported as corrupted instead of being
                    // played.
                    if (!cacheFile.exists()) {
                        ToastUtil.show(mActivity, mActivity.getString(R.string.media_filepath_is_corrupted), Toast.LENGTH_SHORT);
                        return;
                    }

                    readyToRun(cacheFile);
                });
            }

            @Override
            public void onDownloadFileFailed() {
                // Failure, cancel and not-found all close the dialog and show a long toast; only
                // not-found uses a different message.
                mActivity.runOnUiThread(() -> {
                    closeProgressDialog();
                    ToastUtil.show(mActivity, mActivity.getString(R.string.media_file_download_aborted), Toast.LENGTH_LONG);
                });
            }

            @Override
            public void onDownloadFileCancel() {
                mActivity.runOnUiThread(() -> {
                    closeProgressDialog();
                    ToastUtil.show(mActivity, mActivity.getString(R.string.media_file_download_aborted),Toast.LENGTH_LONG);
                });
            }

            @Override
            public void onDownloadFileNotFound() {
                mActivity.runOnUiThread(() -> {
                    closeProgressDialog();
                    ToastUtil.show(mActivity, mActivity.getString(R.string.media_file_download_not_found), Toast.LENGTH_LONG);
                });

            }

            @Override
            public void setCancel() {
                // Reset when execute() starts a new download, so a cancel only affects the
                // download it was made for.
                isCanceled = true;
            }
        });

        // Created after the task so the dialog can hold it; until this assignment, mDownloadDialog
        // is null and progress callbacks are skipped.
        mDownloadDialog = new DownloadDialog();
        mDownloadDialog.setDownloadTask(downloadFileTask);
        mDownloadDialog.show(mActivity.getSupportFragmentManager(), Tag.DOWNLOAD_DIALOG);
    }

    /**
     * dismissAllowingStateLoss keeps dismissal from failing when the activity state is already
     * saved. Clearing the field makes later progress updates no-ops.
     */
    protected void closeProgressDialog() {
        if (mDownloadDialog != null) {
            mDownloadDialog.dismissAllowingStateLoss();
            mDownloadDialog = null;
        }
    }

    /**
     * Shows the player for cacheFile. When the activity is a SystemRecordingDialogHolder, its
     * previous-button state is read and its current dialog closed before the new one is built, and
     * the new dialog is then registered. Otherwise the state is 0.
     */
    public void readyToRun(File cacheFile) {
        int sysPrevBtn = 0;
        if (mActivity instanceof SystemRecordingDialogHolder) {
            sysPrevBtn = ((SystemRecordingDialogHolder) mActivity).getSysPrevBtnState();
            ((SystemRecordingDialogHolder) mActivity).closeSysVoiceDialog();
        }
        SystemRecordingDialog systemRecordingDialog = SystemRecordingDialog.newInstance(mTitle, sysPrevBtn, cacheFile.getAbsolutePath(), mSysRecordingItem);
        systemRecordingDialog.setVoiceDialogListener(mVoiceDialogListener);
        if (mActivity instanceof SystemRecordingDialogHolder) {
            ((SystemRecordingDialogHolder) mActivity).setSysRecordingDialog(systemRecordingDialog);
        }
        systemRecordingDialog.show(mActivity.getSupportFragmentManager(), Tag.VOICE_DIALOG);
    }

    public interface SystemRecordingDialogHolder {
        int getSysPrevBtnState();
        void setSysRecordingDialog(SystemRecordingDialog systemRecordingDialog);
        void closeSysVoiceDialog();
    }

    /**
     * Fragment tags; VOICE_DIALOG is the same "dialog" tag that PlayVoicemailRecordAction uses.
     */
    public static class Tag {
        static final String DOWNLOAD_DIALOG = "downloadDialog";
        static final String VOICE_DIALOG = "dialog";
    }
}
