/*
 * Full reset: it clears connection preferences, then all user data through DataCleanUtil, and then
 * deletes the registration background and logo files.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;

public class DataFullCleanUtil {
    /*
     * Will clean preference, all data
     * */
    public static void cleanAllData(Context context) {
        PreferencesUtil.cleanConnectionData(context);
        DataCleanUtil.cleanUserData(context);
        FileUtil.deleteRegistrationBackgroundFile(context);
        FileUtil.deleteRegistrationLogoFile(context);
    }
}
