/*
 * Wraps one CommonUtil.doHttpRequest call in a Callable that can be submitted to an executor,
 * passing the stored enterprise number, URL, JSON body and post parameters unchanged and returning
 * its result.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class HttpRequestUtil implements Callable<String> {

    private final Context mCtx;
    private final String mURL;
    private final JSONObject mJo;
    private final HashMap<String, String> mPostParam;
    private final String mEnterpriseNo;

    public HttpRequestUtil(final Context ctx, final String enterprise, final String url, final JSONObject jo, final HashMap<String, String> postParam) {
        // Only the application context is kept, so the task does not hold the caller's Context.
        mCtx = ctx.getApplicationContext();
        mEnterpriseNo = enterprise;
        mJo = jo;
        mPostParam = postParam;
        mURL = url;
    }

    @Override
    public String call() {
        return CommonUtil.doHttpRequest(mCtx, mEnterpriseNo, mURL, mJo, mPostParam);
    }

}
