/*
 * Downloads the tenant's two logo images from the server. It writes a rounded-corner copy of the
 * large one and the small one unchanged to files, then posts message 2019. Both URLs are built
 * from the configured HTTPS host and port plus the tenant id. The stored tenant photo time
 * advances only when the small image was fetched, so a failed fetch keeps the old time. A thrown
 * exception skips the message as well.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.BitmapUtil;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;

public class GetLogoTask extends ExThread {
    private final long mNewPhotoTime;

    public GetLogoTask(Context context, long newPhotoTime) {
        super(context, "GetLogoTask");

        mNewPhotoTime = newPhotoTime;
    }

    @Override
    public void run() {
        try {
            String address = "https://" + CommonUtil.getHttpsIpPort(mCtx) + "/ucrm/tenant/showBigPhoto?tenantId=" + PreferencesUtil.getTenantId(mCtx);
            Bitmap bitmap = getPhotoFromWeb(address);

            // The 48 dp size, converted to pixels, is passed as both width and height when the big
            // logo's corners are rounded.
            int previewDimension = CommonUtil.convertDpToPixel(mCtx, 48.0F);

            if (bitmap != null) {
                Bitmap cornerBitmap = BitmapUtil.getRoundedCornerBitmap(bitmap, previewDimension, previewDimension);
                FileUtil.writeLogoBigPhoto(mCtx, cornerBitmap);
            }

            address = "https://" + CommonUtil.getHttpsIpPort(mCtx) + "/ucrm/tenant/showPhoto?tenantId=" + PreferencesUtil.getTenantId(mCtx);
            bitmap = getPhotoFromWeb(address);
            if (bitmap != null) {
                FileUtil.writeLogoSmallPhoto(mCtx, bitmap);

                PreferencesUtil.setTenantPhotoTime(mCtx, mNewPhotoTime);
            }

            // Posted even when both downloads returned null, because getPhotoFromWeb reports
            // failure by returning null rather than by throwing.
            EventBus.getDefault().post(new EventBusMessage(2019));

        } catch (Exception e) {
            Log.e("GetLogoTask", "GetLogoTask fail", e);
        }

        cleanUp();
    }

    /**
     * Sends a GET with connect and read timeouts of 10 * 1000 = 10000 ms each and decodes the body
     * as a bitmap. It returns null for a non-200 status, for a body BitmapFactory cannot decode,
     * and for any Throwable, which is logged. The finally blocks close the stream and disconnect
     * the connection.
     */
    private Bitmap getPhotoFromWeb(String url) {
        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) (new URL(url).openConnection());
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.connect();

            int responseCode = conn.getResponseCode();
            Log.i("CommonUtil", "responseCode:" + responseCode);

            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            Bitmap bitmap = null;

            InputStream is = null;

            try {
                is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        Log.e("GetLogoTask", "getPhotoFromWebSite fail", e);
                    }
                }
            }

            return bitmap;
        } catch (Throwable e) {
            Log.e("GetLogoTask", "getPhotoFromWebSite fail", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return null;
    }

    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }

    @Override
    public String toString() {
        return "GetLogoTask" + " - " + super.toString();
    }
}
