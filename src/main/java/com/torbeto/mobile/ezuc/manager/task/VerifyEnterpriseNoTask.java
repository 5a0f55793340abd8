/*
 * Resolves an enterprise number to its server settings by asking the directory servers listed by
 * UCDSUtil, one at a time in list order. The first server that gives a non-blank reply that can be
 * parsed settles the result. A nonzero returnCode gives 2. No usable reply, or a blank server IP,
 * gives 1. On success the task may wipe local data, then stores the number, host, external host
 * and port, and the refreshed server list, and returns 0. getEnterpriseInfo maps the reply's
 * returnData object onto an EnterpriseInfo.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;

import com.torbeto.mobile.ezuc.bean.EnterpriseInfo;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.DataFullCleanUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.UCDSUtil;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyEnterpriseNoTask implements Callable<Integer> {
    private final Context mCtx;
    private final String newEnterpriseNo;

    public VerifyEnterpriseNoTask(Context ctx, String newEnterpriseNo) {
        this.newEnterpriseNo = newEnterpriseNo;
        mCtx = ctx.getApplicationContext();
    }

    @Override
    public Integer call() {
        EnterpriseInfo enterpriseInfo = null;
        // With an empty list the loop is skipped and the method returns 1.
        List<String> serverIpList = UCDSUtil.getServerIpList(mCtx);
        for (int i = 0; i < serverIpList.size(); i++) {
            String ip = String.format("https://%s", serverIpList.get(i));
            String sctLinkUrl = ip + "/ucds/mobileTenant/verifyNo";
            String result = CommonUtil.doHttpRequest(mCtx, newEnterpriseNo, sctLinkUrl, new JSONObject(), null);
            // A blank reply moves on to the next server.
            if (StringUtils.isBlank(result)) {
                continue;
            }

            try {
                JSONObject json = new JSONObject(result);
                // A nonzero returnCode ends the whole search at once with 2; the remaining servers
                // are not asked.
                if (json.getInt("returnCode") != 0) {
                    return 2;
                }

                enterpriseInfo = getEnterpriseInfo(json);
                break;
            } catch (JSONException e) {
                // Malformed JSON, or a required field missing from returnData, also moves on to
                // the next server.
                continue;
            }
        }

        if (enterpriseInfo == null) {
            return 1;
        }

        String serverIp = enterpriseInfo.getServerIp();
        // The check happens before any preference is touched, so a failed lookup leaves the stored
        // settings unchanged.
        if (StringUtils.isBlank(serverIp)) {
            return 1;
        }

        String oldEnterpriseNo = PreferencesUtil.getEnterpriseNo(mCtx);
        // Local data is wiped when switching over from address mode, or when a different non-blank
        // number was stored before.
        if ("MODE_ENT_IP".equalsIgnoreCase(PreferencesUtil.getEnterpriseNoMode(mCtx)) ||
                (StringUtils.isNotBlank(oldEnterpriseNo) && !newEnterpriseNo.equals(oldEnterpriseNo))) {
            DataFullCleanUtil.cleanAllData(mCtx);
        }

        PreferencesUtil.setEnterpriseNoMode(mCtx, "MODE_ENT_NO");
        PreferencesUtil.setEnterpriseNo(mCtx, newEnterpriseNo);
        PreferencesUtil.setEnterpriseIp(mCtx, null);
        PreferencesUtil.setHost(mCtx, serverIp);
        PreferencesUtil.setExternalHost(mCtx, enterpriseInfo.getUcrmExternalIp());
        PreferencesUtil.setExternalPort(mCtx, enterpriseInfo.getUcrmExternalPort());
        // The server list from the reply is handed to UCDSUtil, so later lookups use the servers
        // that this tenant's reply named.
        UCDSUtil.updateServerIpList(mCtx, enterpriseInfo.getServerIpList());
        return 0;
    }

    /**
     * Every field except serverIpList is required; getString and getInt throw JSONException when
     * one is missing, and call() treats that as an unusable reply.
     */
    private EnterpriseInfo getEnterpriseInfo(JSONObject result) throws JSONException {
        EnterpriseInfo info;
        info = new EnterpriseInfo();
        JSONObject returnData = result.getJSONObject("returnData");
        info.setCreateTime(returnData.getString("createTime"));
        info.setId(returnData.getInt("id"));
        info.setLastUpdate(returnData.getString("lastUpdateTime"));
        info.setName(returnData.getString("name"));
        info.setNo(returnData.getString("no"));
        info.setServerIp(returnData.getString("ucrmServerIp"));
        info.setUcrmExternalIp(returnData.getString("ucrmServerExternalIp"));
        info.setUcrmExternalPort(returnData.getInt("ucrmServerExternalPort"));
        if (returnData.has("serverIpList")) {
            // The array is stored as its JSON text, for example ["a.example.com","b.example.com"].
            info.setServerIpList(returnData.getJSONArray("serverIpList").toString());
        }
        return info;
    }
}
