/*
 * One-shot thread that downloads a bulletin's subject photo from the configured HTTPS server and
 * stores it through FileUtil. run builds the URL from the server's host and port plus the given
 * URL's path from "/ucrm" onward, then calls getPhotoFromWeb. It posts message 6105 with the
 * bulletin id only when the download succeeded. It then removes itself from TaskController,
 * whether or not the download worked.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;

public class GetBulletinSubjectPhotoTask extends ExThread {
    private final long mBulletinId;
    private final String mSubjectPhotoUrl;

    public GetBulletinSubjectPhotoTask(Context ctx, long bulletinId, String subjectPhotoUrl) {
        super(ctx, "GetBulletinSubjectPhotoTask");
        this.mBulletinId = bulletinId;
        this.mSubjectPhotoUrl = subjectPhotoUrl;
    }

    @Override
    public void run() {
        try {
            String ipPort = CommonUtil.getHttpsIpPort(mCtx);
            String urlString = "https://" + ipPort + mSubjectPhotoUrl.substring(mSubjectPhotoUrl.indexOf("/ucrm"));
            if (getPhotoFromWeb(urlString)) {
                EventBus.getDefault().post(new EventBusMessage(6105, Long.valueOf(mBulletinId)));
            }
        } catch (Exception e) {
            Log.e("GetBulletinSubjectPhotoTask", "GetLogoTask fail", e);
        }
        // Runs after both success and failure, because every exception is caught above.
        cleanUp();
    }

    /**
     * Returns true only for a 200 response whose stream reached writeBulletinSubjectPhoto without
     * throwing. Any error, including a 10-second connect or read timeout, is logged and gives
     * false.
     */
    private boolean getPhotoFromWeb(String urlString) {
        boolean result = false;
        HttpURLConnection conn = null;

        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();
            int responseCode = conn.getResponseCode();
            Log.i("CommonUtil", "responseCode:" + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = null;
                try {
                    is = conn.getInputStream();
                    FileUtil.writeBulletinSubjectPhoto(mCtx, mBulletinId, is);
                } finally {
                    // A failure to close the stream is only logged; the outer finally still
                    // disconnects.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                            Log.e("GetBulletinSubjectPhotoTask", "getPhotoFromWeb fail", e);
                        }
                    }
                }

                result = true;
            }
        } catch (Throwable e) {
            Log.e("GetBulletinSubjectPhotoTask", "getPhotoFromWeb fail:" + e.getLocalizedMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }

    @Override
    public String toString() {
        return "GetLogoTask - " + super.toString();
    }
}
