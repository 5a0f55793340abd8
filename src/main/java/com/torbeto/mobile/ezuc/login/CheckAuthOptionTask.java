/*
 * Asks the UC server which authentication option applies, stores it in preferences and announces
 * the result on the default EventBus. call() takes an int from fetchAuthOption(), which returns -1
 * on any failure, and maps it through AuthOption.getValue. It stores UC_ONLY whenever that mapping
 * yields null. The request is a blocking HTTPS GET with a 5 second connect and read timeout, so
 * the task must run off the main thread.
 */
package com.torbeto.mobile.ezuc.login;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.agent.ConnectionAgent;
import com.torbeto.mobile.ezuc.bean.AuthOption;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * The <code>CheckAuthOptionTask</code> is a task to check the authentication option.
 */
public class CheckAuthOptionTask implements Callable<Void> {
    private static final String UC_NO_TENANT_AUTH_OPTION = "/ucrm/authOption/fetchAuthOption";
    /**
     * The tenant form is used when a non-blank enterprise number is stored, otherwise the plain
     * path.
     */
    private static final String UC_TENANT_AUTH_OPTION = "/ucrm/authOption/fetchAuthOption?enterpriseNo=%1$s";

    private final Context mCtx;

    /**
     * Creates a <code>CheckAuthOptionTask</code> instance.
     *
     * @param ctx  Caller's context
     */
    public CheckAuthOptionTask(Context ctx) {
        mCtx = ctx.getApplicationContext();
    }

    @Override
    public Void call() {
        Log.i("CheckAuthOptionTask", "fetchAuthOption check ... ");
        int option = fetchAuthOption();
        AuthOption authOption = AuthOption.getValue(option);
        // requireNonNullElse substitutes UC_ONLY when getValue returns null, so a preference is
        // written even after a failed fetch.
        PreferencesUtil.setAuthOption(mCtx, Objects.requireNonNullElse(authOption, AuthOption.UC_ONLY));
        // Posted after the preference is written, so a subscriber that reads the stored option on
        // this message sees the new value.
        EventBus.getDefault().post(new EventBusMessage(5004));
        Log.i("CheckAuthOptionTask", "fetchAuthOption check ... done!");
        return null;
    }

    /**
     * Fetch Auth Option value from Server
     * @return the auth option, or -1 on failure
     */
    private int fetchAuthOption() {
        HttpURLConnection conn = null;
        InputStream in = null;
        String url;
        try {
            // Runs before the URL is built and inside the try, so anything it throws is logged and
            // ends in -1.
            ConnectionAgent.getInstance(mCtx).checkInOfficeFlag("fetchAuthOption");
            String enterpriseNo = PreferencesUtil.getEnterpriseNo(mCtx);
            if(StringUtils.isNotBlank(enterpriseNo)) {
                url = new StringBuilder("https://").append(CommonUtil.getHttpsIpPort(mCtx))
                        .append(String.format(UC_TENANT_AUTH_OPTION, enterpriseNo)).toString();
            } else {
                url = new StringBuilder("https://").append(CommonUtil.getHttpsIpPort(mCtx))
                        .append(UC_NO_TENANT_AUTH_OPTION).toString();
            }
            URL obj = new URL(url);
            conn = (HttpURLConnection) obj.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            conn.connect();

            int status = conn.getResponseCode();
            Log.i("CommonUtil", "responseCode:"+status);
            // A non-200 status yields -1 before the stream is opened; the outer finally still
            // disconnects.
            if (status != HttpURLConnection.HTTP_OK) {
                return -1;
            }
            try {
                in = conn.getInputStream();
                String message = CommonUtil.convertStreamToString(in);
                if (!StringUtils.isBlank(message)) {
                    JSONObject jsonObj = new JSONObject(message);
                    // Parse auth option.
                    if (jsonObj.getInt("returnCode") == 0 && jsonObj.has("authOption")) {
                        return jsonObj.getInt("authOption");
                    }
                }
            } finally {
                // Runs before either return leaves the method, so the stream is closed on success
                // too.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                        Log.e("CheckAuthOptionTask", "fetchAuthOption fail", ex);
                    }
                }
            }
        } catch (Throwable t) {
            Log.e("CheckAuthOptionTask", "fetchAuthOption fail", t);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return -1;
    }
}
