/*
 * Reports whether Google Play services are usable on the device, treating any result other than
 * ConnectionResult.SUCCESS, such as missing or outdated services, as false.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GoogleServiceChecker {

    public static boolean hasGoogleService(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int availableCode = googleAPI.isGooglePlayServicesAvailable(context);
        return availableCode == ConnectionResult.SUCCESS;
    }

}
