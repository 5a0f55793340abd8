/*
 * Callable that downloads the body at the given URL through DownloadService and returns it as a
 * string.
 */
package com.torbeto.mobile.ezuc.chat;

import android.util.Log;

import java.util.concurrent.Callable;

public class GetNearbyPlacesData implements Callable<String> {

    private final String TAG = "GetNearbyPlacesData";
    private final String mUrl;
    private String amapPlacesData;

    public GetNearbyPlacesData(String url) {
        mUrl = url;
    }

    @Override
    public String call() {
        try {
            DownloadService downloadService = new DownloadService();
            amapPlacesData = downloadService.readUrl(mUrl);
        } catch (Exception e) {
            Log.e(TAG, "ERROR:" + e.getLocalizedMessage(), e);
        }
        // After an exception the error is logged and the field's current value comes back, null
        // unless an earlier call on this instance stored a result.
        return amapPlacesData;
    }
}
