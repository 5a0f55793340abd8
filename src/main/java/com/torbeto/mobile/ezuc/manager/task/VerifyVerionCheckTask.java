/*
 * Asks the directory servers for the newest available app version and returns the answer as a
 * Bundle. Servers are tried in order only until one returns non-blank text, which is then parsed
 * whatever it contains. Each request carries a JSON description of the device and account from
 * getJOParam, plus a changeLogLanguage form parameter from getPostParam. The same language choice
 * decides which changelog field is read from the reply. Possible outcomes are null when no server
 * answered, a bundle flagged "inputerror" for a nonzero returnCode or bad JSON, a bundle of
 * version fields, or an empty bundle when no version is listed.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.torbeto.mobile.ezuc.AppConst;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.UCDSUtil;
import com.torbeto.mobile.ezuc.util.VersionCheckUtils;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyVerionCheckTask implements Callable<Bundle> {
    private final Context mCtx;
    private final String newEnterpriseNo;

    public VerifyVerionCheckTask(Context ctx, String newEnterpriseNo) {
        this.newEnterpriseNo = newEnterpriseNo;
        mCtx = ctx.getApplicationContext();
    }

    @Override
    public Bundle call() {
        // Unlike the enterprise-number lookup, a malformed or error reply from the first
        // responding server is not retried elsewhere; it comes back as an inputerror bundle.
        List<String> serverIpList = UCDSUtil.getServerIpList(mCtx);
        for (int i = 0; i < serverIpList.size(); i++) {
            String ip = String.format("https://%s", serverIpList.get(i));
            String url = ip + "/ucds/mobileAppVersion/getAvailableVersion";
            // Both parameter sets are rebuilt for every server that is tried.
            String result = CommonUtil.doHttpRequest(mCtx, newEnterpriseNo, url, getJOParam(mCtx), getPostParam(mCtx));
            if (StringUtils.isBlank(result)) {
                continue;
            }

            // The choice is checked for Traditional first, then Simplified, then falls back to
            // English, matching the tw/cn/en codes sent by getPostParam.
            String changeLogParamName = CommonUtil.isTraditionalChinese(mCtx) ?
                    "changeLogTw" : (CommonUtil.isSimpleChinese(mCtx) ? "changeLogCn" : "changeLogEn");
            return parseVersionCheckResult(result, changeLogParamName);
        }

        // Reached only when the list is empty or every server returned blank text.
        return null;
    }

    private Bundle parseVersionCheckResult(String parseResult, String changeLogParamName) {
        Bundle bundle = new Bundle();
        try {
            Log.i("VerifyVerionCheckTask", " parseResult " + parseResult);
            if (StringUtils.isBlank(parseResult)) {
                bundle.putBoolean("error", true);
                return bundle;
            }

            JSONObject jsonObject = new JSONObject(parseResult);
            int retCode = jsonObject.getInt("returnCode");
            if (retCode == 0) {
                JSONArray jsonarray = jsonObject.getJSONArray("returnData");
                // An empty returnData array gives a bundle with no keys and no error flag.
                if (jsonarray.length() > 0) {
                    // Only the first entry is read.
                    JSONObject jsonItem = (JSONObject) jsonarray.get(0);
                    String versionName = jsonItem.getString("versionName");
                    String downloadUrl = jsonItem.getString("downloadUrl");
                    String fileSize = jsonItem.getString("fileSize");
                    // A missing changelog in the chosen language gives empty details, but any
                    // other missing field throws. All reads happen before the first put, so such a
                    // failure leaves only the inputerror flag in the bundle.
                    String details = jsonItem.has(changeLogParamName) ? jsonItem.getString(changeLogParamName) : "";
                    String releaseDate = jsonItem.getString("releaseDate");
                    int versionCode = jsonItem.getInt("versionCode");
                    bundle.putString("versionName", versionName);
                    bundle.putString("downloadUrl", downloadUrl);
                    bundle.putString("fileSize", fileSize);
                    bundle.putString("details", details);
                    bundle.putString("releaseDate", releaseDate);
                    bundle.putInt("versionCode", versionCode);
                }
            } else {
                bundle.putBoolean("inputerror", true);
                Log.e("VerifyVerionCheckTask", " updateVoiceContent with invalid parameter!");
            }
        } catch (JSONException e) {
            Log.e("VerifyVerionCheckTask", " updateVoiceContent with invalid parameter!", e);
            bundle.putBoolean("inputerror", true);
        }

        return bundle;
    }

    /**
     * When a put throws, the error is logged and the partly filled object is still sent.
     */
    private static JSONObject getJOParam(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("appType", PreferencesUtil.getAppType(context));
            json.put("deviceName", PreferencesUtil.getDeviceName(context));
            json.put("deviceOs", PreferencesUtil.getDeviceOS(context));
            json.put("deviceUniqueId", PreferencesUtil.getDeviceId(context));
            json.put("macAddr", PreferencesUtil.getMacAddress(context));
            json.put("account", PreferencesUtil.getLoginID(context));
            json.put("appVersionCode", VersionCheckUtils.getVersionInfo(context).getVersionCode());
            AppConst.applyExtraParamForVersionCheck(json);
        } catch (JSONException e) {
            Log.e("VerifyVerionCheckTask", "getJOParam", e);
        }

        return json;
    }

    /**
     * Sends a single value, "tw", "cn" or "en", which corresponds to changeLogTw, changeLogCn or
     * changeLogEn in the reply.
     */
    private static HashMap<String, String> getPostParam(Context context) {
        String language = CommonUtil.isTraditionalChinese(context) ?
                "tw" : (CommonUtil.isSimpleChinese(context) ? "cn" : "en");
        HashMap<String, String> parameters = new HashMap<>(1);
        parameters.put("changeLogLanguage", language);
        return parameters;
    }
}
