/*
 * Checks a user-entered enterprise server address of the form host or host:port and, if it
 * responds like the expected server, switches the stored settings to address mode. call() splits
 * the address, probes it through officeCheckConnection, and only writes preferences when that
 * probe returns a status. The probe sends a POST to /index.jsp over HTTPS and accepts only an HTTP
 * 200 reply whose body mentions /ucrm or /ucpbx. Results are 0 for success, 1 for a blank address
 * or bad port, and 3 when the probe fails.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.DataFullCleanUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public class VerifyEnterpriseIpTask implements Callable<Integer> {
    private final Context mCtx;
    private final String newEnterpriseIp;

    public VerifyEnterpriseIpTask(Context ctx, String newEnterpriseIp) {
        this.newEnterpriseIp = newEnterpriseIp;
        // Only the application context is kept, so the task never holds a shorter-lived context
        // that was passed in.
        mCtx = ctx.getApplicationContext();
    }

    /**
     * Returns 200 when the server answers with the expected page; any other status, page content
     * or exception gives null.
     */
    private Integer officeCheckConnection(String host, int port) {
        Integer ret = null;
        String link = "https://" + host + ":" + port + "/index.jsp";
        Log.i("VerifyEnterpriseIpTask", "checkInOffice start ..... link:" + link);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(link).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Connect and read each have a 10-second limit, so an unreachable host fails within
            // about 20 seconds.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();

            int responseCode = conn.getResponseCode();
            Log.i("CommonUtil", "responseCode:" + responseCode);
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return ret;
            }

            // The status is stored only provisionally; the body check below either returns it or
            // resets ret to null.
            ret = Integer.valueOf(responseCode);
            InputStream in = null;
            try {
                in = conn.getInputStream();
                String s = CommonUtil.convertStreamToString(in);
                // only accept servers whose index page links to the UC web apps
                if (s.contains("/ucrm") || s.contains("/ucpbx")) {
                    return responseCode;
                } else {
                    ret = null;
                }
            } finally {
                if (null != in) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        Log.e("VerifyEnterpriseIpTask", "getCustomerPhotoFromWeb fail", e);
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure, such as a network error, a malformed link or a stream error, collapses
            // to null so call() reports 3.
            Log.e("VerifyEnterpriseIpTask", "getCustomerPhotoFromWeb fail", e);
            ret = null;
        } finally {
            if (null != conn) {
                // Runs on every path, including the early returns above.
                conn.disconnect();
            }
        }

        return ret;
    }

    @Override
    public Integer call() {
        if (StringUtils.isBlank(newEnterpriseIp)) {
            return 1;
        }
        String host;
        int port = 8443;
        // The last colon separates the port, so "srv.example.com:9443" gives host srv.example.com
        // and port 9443, while an address without a colon keeps the default 8443.
        int idx = newEnterpriseIp.lastIndexOf(":");
        if (idx == -1) {
            host = newEnterpriseIp;
        } else {
            host = newEnterpriseIp.substring(0, idx);
            try {
                // A non-numeric or empty port, as in "host:abc" or "host:", returns 1 before any
                // network call.
                port = Integer.parseInt(newEnterpriseIp.substring(idx + 1));
            } catch (Throwable ignored) {
                return 1;
            }
        }

        // When the probe fails, nothing stored is changed.
        if (officeCheckConnection(host, port) == null) {
            return 3;
        }

        String oldEnterpriseIp = PreferencesUtil.getEnterpriseIp(mCtx);
        // Local data is wiped when switching over from enterprise-number mode, or when a different
        // non-blank address was saved before; re-entering the same address keeps the data.
        if ("MODE_ENT_NO".equalsIgnoreCase(PreferencesUtil.getEnterpriseNoMode(mCtx)) ||
                (StringUtils.isNotBlank(oldEnterpriseIp) && !newEnterpriseIp.equals(oldEnterpriseIp))) {
            DataFullCleanUtil.cleanAllData(mCtx);
        }

        PreferencesUtil.setEnterpriseNoMode(mCtx, "MODE_ENT_IP");
        PreferencesUtil.setEnterpriseIp(mCtx, newEnterpriseIp);
        // Clearing the enterprise number leaves the address as the only stored identifier for this
        // mode.
        PreferencesUtil.setEnterpriseNo(mCtx, null);
        PreferencesUtil.setHost(mCtx, host);
        PreferencesUtil.setExternalHost(mCtx, host);
        // The external port is written only when an explicit port was given; otherwise the
        // previously stored external port stays unchanged.
        if (idx != -1) {
            PreferencesUtil.setExternalPort(mCtx, port);
        }

        return 0;
    }
}
