/*
 * Downloads an app package from a given URL. If the system download provider is neither enabled
 * nor in its default state, the URL goes to any activity that can view it and a failure toast is
 * shown. Otherwise DownloadManager is used. A stored download id is checked first so a pending
 * download is not repeated, then the old ezuc.apk is removed, a new request is enqueued, and its
 * id and expected size are saved in preferences. reject does nothing.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;

public class AppUpdateAction implements PermissionAction {
    private final Activity mAct;
    private final String mDownloadUrl;
    /**
     * Expected size as text. It must parse as a long, or Long.parseLong throws after the request
     * has already been enqueued and its id stored.
     */
    private final String mSize;

    public AppUpdateAction(Activity act, String downloadUrl, String size) {
        mAct = act;
        mDownloadUrl = downloadUrl;
        mSize = size;
    }

    @Override
    public void execute() {
        Log.i(getClass().getSimpleName(), "Download mDownloadUrl: " + mDownloadUrl);

        int downloadState = mAct.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        Log.i(getClass().getSimpleName(), "Download Manager Status: " + downloadState);

        // DEFAULT counts as enabled here, so only states such as DISABLED or DISABLED_USER take
        // the ACTION_VIEW path.
        if (downloadState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED &&
                downloadState != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            Uri downloadUri = Uri.parse(mDownloadUrl);
            Log.i(getClass().getSimpleName(), "try to download using uri: " + downloadUri);

            Intent downloadIntent = new Intent(Intent.ACTION_VIEW, downloadUri);
            mAct.startActivity(downloadIntent);
            ToastUtil.show(mAct, mAct.getString(R.string.version_download_fail_manager_disabled), Toast.LENGTH_LONG);
        } else {
            DownloadManager manager = (DownloadManager) mAct.getSystemService(Context.DOWNLOAD_SERVICE);
            if (isNeedStartDownload(manager)) {
                File downloadFolder = mAct.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                File versionFile = new File(downloadFolder, "ezuc.apk");
                // If an earlier ezuc.apk cannot be deleted, the method returns before enqueueing
                // and without showing the downloading toast.
                if (versionFile.exists() && !versionFile.delete()) {
                    Log.e(getClass().getSimpleName(), "File can't be delete");
                    return;
                }

                Uri downloadUri = Uri.parse(mDownloadUrl);
                DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                request.setDestinationInExternalFilesDir(mAct, Environment.DIRECTORY_DOWNLOADS, "ezuc.apk");

                if (manager != null) {
                    long downloadId = manager.enqueue(request);
                    // "downloadid" is read back by isNeedStartDownload on the next call, and
                    // "downloadsize" records mSize.
                    PreferencesUtil.putLong(mAct, "downloadid", downloadId);
                    PreferencesUtil.putLong(mAct, "downloadsize", Long.parseLong(mSize));

                    Log.i(getClass().getSimpleName(), "downloadId:" + downloadId + " mark download size :" + mSize);
                } else {
                    Log.d(getClass().getSimpleName(), "downloadManager is null");
                }
            }

            // Shown both after enqueueing and when an earlier download is still pending, so it
            // does not prove a new request was made.
            ToastUtil.show(mAct, mAct.getString(R.string.version_downloading), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Returns true when no id is stored (-1), when the query finds no row, or when the stored
     * download has ended. A FAILED status removes that entry and returns true, and SUCCESSFUL
     * returns true. PENDING, RUNNING or PAUSED return false, so no new download starts.
     */
    private boolean isNeedStartDownload(DownloadManager manager) {
        Long downloadId = PreferencesUtil.getLong(mAct, "downloadid", -1L);
        if (downloadId > -1) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            try (Cursor cursor = manager.query(query)) {
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    Log.i(getClass().getSimpleName(), " stauts:" + status);
                    boolean needStart = (status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_SUCCESSFUL);
                    if (status == DownloadManager.STATUS_FAILED) {
                        manager.remove(downloadId);
                    }

                    return needStart;
                } else {
                    return true;
                }
            }
        }

        return true;
    }

    @Override
    public void reject() {
    }
}
