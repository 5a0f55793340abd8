/*
 * Reverse-geocodes one coordinate pair into the first address line of the first match, in the
 * user's preferred locale, as a Callable; it returns null when nothing matches or the lookup
 * throws.
 */
package com.torbeto.mobile.ezuc.chat;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.torbeto.mobile.ezuc.util.CommonUtil;

import java.util.List;
import java.util.concurrent.Callable;

public class GeocoderServiceAndroid implements Callable<String> {

    private final double mLatitude;
    private final double mLongitude;
    private final Context mCtx;

    public GeocoderServiceAndroid(Context ctx, double latitude, double longitude) {
        // Only the application context is kept, so a queued task holds no reference to an Activity
        // passed in.
        mCtx = ctx.getApplicationContext();
        mLatitude = latitude;
        mLongitude = longitude;
    }

    @Override
    public String call() {
        try {
            Geocoder geocoder = new Geocoder(mCtx, CommonUtil.getPreferredLocale(mCtx));
            // Asks for at most one result; getFromLocation blocks on I/O, so call() belongs on a
            // background thread.
            List<Address> addresses = geocoder.getFromLocation(mLatitude, mLongitude, 1);
            return (addresses != null && !addresses.isEmpty()) ? addresses.get(0).getAddressLine(0) : null;
        } catch (Exception e) {
            Log.e("ChatRoomActivity", "ERROR:" + e.getLocalizedMessage(), e);
        }
        return null;
    }
}
