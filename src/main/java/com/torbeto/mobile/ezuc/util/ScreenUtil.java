/*
 * Reports whether the device is interactive through PowerManager.isInteractive, which is true
 * while the screen is on.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;
import android.os.PowerManager;

public class ScreenUtil {

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }
}
