/*
 * Callable that tries each server address from UCDSUtil in list order, appending the fixed URL
 * suffix to an https base, and returns the first non-blank response body, or null once every
 * address fails or the list is empty.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class GetDownloadUrlTask implements Callable<String> {
	
    private final Context mCtx;
    private final String mEnterpriseNo;
    private final String mUrlSuffix;

    public GetDownloadUrlTask(Context ctx, String enterprise, String urlSuffix) {
        mCtx = ctx.getApplicationContext();
        mEnterpriseNo = enterprise;
        mUrlSuffix = urlSuffix;
    }

    @Override
    public String call() {
    	
        List<String> ipList = UCDSUtil.getServerIpList(mCtx);

        for (int i = 0; i < ipList.size(); i++) {
            String url = String.format("https://%s", ipList.get(i)) + mUrlSuffix;

            final String strJsonResult = CommonUtil.doHttpRequest(mCtx, mEnterpriseNo, url, new JSONObject(), null);
            if (!StringUtils.isBlank(strJsonResult)) {
                return strJsonResult;
            }

        }
        return null;
    }
	
}
