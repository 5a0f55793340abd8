/*
 * Downloads a background image and a logo from the UC server and saves them as registration files,
 * but only when the stored time is -1 or the server reports a newer skin configuration. call()
 * reads the stored time, picks an image dimension from the screen ratio and asks
 * isUpdateRequired() if needed, then runs the two fetch methods in turn. Each fetch sets its own
 * saved flag on success, and call() records the current time only when both flags are set. Every
 * request is a blocking HTTPS GET, so the task must run off the main thread.
 */
package com.torbeto.mobile.ezuc.login;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The <code>CheckAppBackgroundTask</code> is a task to check and download the app background and logo.
 */
public class CheckAppBackgroundTask implements Callable<Void> {
    private static final String UC_NO_TENANT_APP_BACKGROUND_TIME ="/ucrm/skin/config?productType=%1$d";
    private static final String UC_TENANT_APP_BACKGROUND_TIME ="/ucrm/skin/config?enterpriseNo=%1$s&productType=%2$d";
    private static final String UC_NO_TENANT_APP_BACKGROUND_PHOTO = "/ucrm/skin/getBackground?productType=%1$d&deviceType=%2$d&dimension=%3$d";
    private static final String UC_TENANT_APP_BACKGROUND_PHOTO = "/ucrm/skin/getBackground?enterpriseNo=%1$s&productType=%2$d&deviceType=%3$d&dimension=%4$d";
    private static final String UC_NO_TENANT_APP_BACKGROUND_LOGO = "/ucrm/skin/getLogo?productType=%1$d&deviceType=%2$d&dimension=%3$d";
    private static final String UC_TENANT_APP_BACKGROUND_LOGO = "/ucrm/skin/getLogo?enterpriseNo=%1$s&productType=%2$d&deviceType=%3$d&dimension=%4$d";

    private final Context mCtx;
    /**
     * Success flags written by the two fetch methods and read by call(), which clears them before
     * each fetch pass.
     */
    private boolean mBackgroundSaved;
    private boolean mLogoSaved;

    /**
     * Creates a <code>CheckAppBackgroundTask</code> instance.
     *
     * @param ctx  Caller's context
     */
    public CheckAppBackgroundTask(Context ctx) {
        // Keeps the application context so the task does not hold on to an activity while it runs.
        mCtx = ctx.getApplicationContext();
    }

    @Override
    public Void call() {
        long timestamp =PreferencesUtil.getTenantAppBackgroundTime(mCtx);
        // A stored time of -1 forces a download without asking the server first.
        boolean needUpdate = ((timestamp  == -1));
        double ratio = getRatio();
        // dimension chosen by the screen's width/height ratio
        int dimension = 1;
        // For a 1080x1920 portrait screen the ratio is 0.5625, so dimension stays 1; a 1200x1600
        // screen gives 0.75 and selects 2.
        if (ratio > 0.65){
            dimension = 2;
        }
        if(!needUpdate){
            needUpdate = isUpdateRequired();
        }
        Log.i("CheckAppBackgroundTask", "Check timestamp updateNeeded:"+needUpdate);
        if(needUpdate){
            mBackgroundSaved = false;
            mLogoSaved = false;
            fetchAndSavePhotoBackgroundFromWeb(dimension);
            fetchAndSavePhotoLogoFromWeb(dimension);
            // The time is advanced only when both files were written; if either fetch failed the
            // old time stays, so the next run checks or downloads again.
            if (mBackgroundSaved && mLogoSaved) {
                // Stores the local clock time, which isUpdateRequired() later compares with the
                // server's lastUpdateTime.
                PreferencesUtil.setTenantAppBackgroundTime(mCtx, System.currentTimeMillis());
            }
        }
        return null;
    }

    private double getRatio(){
        Display display = ((WindowManager) mCtx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // Width over height of the default display in pixels; the cast to double keeps the
        // fraction, since integer division would give 0 for any portrait screen.
        return (double)point.x/point.y;
    }
    private void fetchAndSavePhotoBackgroundFromWeb(int dimension) {
        int productType = PreferencesUtil.getProductType(mCtx);
        int deviceType = 0;
        String url;
        String enterpriseNo = PreferencesUtil.getEnterpriseNo(mCtx);
        if (StringUtils.isNotBlank(enterpriseNo)) {
            try {
                url = new StringBuilder("https://").append(CommonUtil.getHttpsIpPort(mCtx))
                        .append(String.format(Locale.US, UC_TENANT_APP_BACKGROUND_PHOTO, URLEncoder.encode(enterpriseNo, StandardCharsets.UTF_8.name()), productType, deviceType, dimension)).toString();
            } catch (UnsupportedEncodingException ex) {
                // UTF-8 is a charset every Java platform must support, so this is not expected to
                // run; it sits outside the request's try block and would leave call() rather than
                // be logged.
                throw new RuntimeException(ex);
            }
        } else {
            url = "https://" + CommonUtil.getHttpsIpPort(mCtx) + String.format(Locale.US, UC_NO_TENANT_APP_BACKGROUND_PHOTO, productType, deviceType, dimension);
        }
        Log.i("CheckAppBackgroundTask", url);

        HttpURLConnection conn = null;
        InputStream in = null;

        try {
            URL obj = new URL(url);
            conn = (HttpURLConnection) obj.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();

            int status = conn.getResponseCode();

            // Any status other than 200 returns without logging and leaves mBackgroundSaved false.
            if (status != 200) {
                return;
            }

            try {
                in = conn.getInputStream();
                FileUtil.writeRegistrationBackgtoundFile(mCtx, in);
                // Set only after FileUtil returns without throwing, so a failed write leaves the
                // flag false.
                mBackgroundSaved = true;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                        Log.e("CheckAppBackgroundTask", "getPhotoFromWeb fail", ex);
                    }
                }
            }
        } catch (Throwable t) {
            // Catching Throwable logs and swallows any network, I/O or write failure, so call()
            // still goes on to the logo fetch.
            Log.e("CheckAppBackgroundTask", "getPhotoFromWeb fail", t);
        } finally {
            if (conn != null) {
                // Releases the connection on every path, including the early return for a non-200
                // status.
                conn.disconnect();
            }
        }
    }

    /**
     * Same flow as the background fetch, but calls the getLogo endpoint, writes through
     * writeRegistrationLogoFile and sets mLogoSaved.
     */
    private void fetchAndSavePhotoLogoFromWeb(int dimension) {
        int productType = PreferencesUtil.getProductType(mCtx);
        int deviceType = 0;
        String url;
        String enterpriseNo = PreferencesUtil.getEnterpriseNo(mCtx);
        if (StringUtils.isNotBlank(enterpriseNo)) {
            try {
                url = new StringBuilder("https://").append(CommonUtil.getHttpsIpPort(mCtx))
                        .append(String.format(Locale.US, UC_TENANT_APP_BACKGROUND_LOGO, URLEncoder.encode(enterpriseNo, StandardCharsets.UTF_8.name()), productType, deviceType, dimension)).toString();
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            url = "https://" + CommonUtil.getHttpsIpPort(mCtx) + String.format(Locale.US, UC_NO_TENANT_APP_BACKGROUND_LOGO, productType, deviceType, dimension);
        }
        Log.i("CheckAppBackgroundTask", url);

        HttpURLConnection conn = null;
        InputStream in = null;

        try {
            URL obj = new URL(url);
            conn = (HttpURLConnection) obj.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();

            int status = conn.getResponseCode();

            if (status != 200) {
                return;
            }

            try {
                in = conn.getInputStream();
                FileUtil.writeRegistrationLogoFile(mCtx, in);
                mLogoSaved = true;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                        Log.e("CheckAppBackgroundTask", "getPhotoFromWeb fail", ex);
                    }
                }
            }
        } catch (Throwable t) {
            Log.e("CheckAppBackgroundTask", "getPhotoFromWeb fail", t);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Check if the update is required.
     *
     * @return true if it's required.
     *         false otherwise.
     */
    private boolean isUpdateRequired() {
        // Re-reads the stored time, which call() sets to the local time of the last download in
        // which both files were saved.
        long timestamp = PreferencesUtil.getTenantAppBackgroundTime(mCtx);
        int productType = PreferencesUtil.getProductType(mCtx);
        String url;
        String enterpriseNo = PreferencesUtil.getEnterpriseNo(mCtx);
        if (StringUtils.isNotBlank(enterpriseNo)) {
            try {
                url = new StringBuilder("https://").append(CommonUtil.getHttpsIpPort(mCtx))
                        .append(String.format(Locale.US, UC_TENANT_APP_BACKGROUND_TIME, URLEncoder.encode(enterpriseNo, StandardCharsets.UTF_8.name()), productType)).toString();
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            url = "https://" + CommonUtil.getHttpsIpPort(mCtx) + String.format(Locale.US, UC_NO_TENANT_APP_BACKGROUND_TIME, productType);
        }

        HttpURLConnection conn = null;

        try {
            URL obj = new URL(url);
            conn = (HttpURLConnection) obj.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();

            int status = conn.getResponseCode();

            // Both branches return true, so a 404 and any other non-200 status alike force a
            // download.
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                return true;
            } else if (status != HttpURLConnection.HTTP_OK) {
                return true;
            }

            String message = CommonUtil.convertStreamToString(conn.getInputStream());

            // An empty reply is treated as a change.
            if (StringUtils.isBlank(message)) {
                return true;
            }

            try {
                JSONObject jsonObj = new JSONObject(message);

                // Up to date only when the server reports success and no newer update.
                if (jsonObj.getInt("returnCode") == 0 && jsonObj.getLong("lastUpdateTime") <= timestamp) {
                    return false;
                } else {
                    return true;
                }
            } catch (JSONException ex2) {
                return true;
            }
        } catch (Exception ex) {
            // Connection and read failures also count as needing an update, so an unreachable
            // server sends call() straight on to the two fetches.
            Log.e("CheckAppBackgroundTask", "ERROR:" + ex.getMessage(), ex);
            return true;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
