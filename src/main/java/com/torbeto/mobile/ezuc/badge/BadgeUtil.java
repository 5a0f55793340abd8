/*
 * Broadcasts the app's badge count, naming the package and its launcher activity class so a
 * listening launcher can match the number to the icon; reset sends a count of zero.
 */
package com.torbeto.mobile.ezuc.badge;

import android.content.Context;
import android.content.Intent;

/**
 * The launcher icon's count, through the badge broadcast that launchers with number badges listen to.
 */
public class BadgeUtil {

    public static void setBadgeCount(Context ctx, int count) {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // Without a launch intent there is no launcher activity class to name, so nothing is sent.
        if (launch == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", ctx.getPackageName());
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        ctx.sendBroadcast(intent);
    }

    public static void resetBadgeCount(Context ctx) {
        setBadgeCount(ctx, 0);
    }
}
