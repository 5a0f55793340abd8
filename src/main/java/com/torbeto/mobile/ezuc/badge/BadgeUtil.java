package com.torbeto.mobile.ezuc.badge;

import android.content.Context;

/**
 * Plain Android has no launcher badge API: the count is kept here.
 */
public class BadgeUtil {
    private static volatile int badgeCount = 0;

    public static void setBadgeCount(Context ctx, int count) {
        badgeCount = count;
    }

    public static void resetBadgeCount(Context ctx) {
        badgeCount = 0;
    }

    public static int getBadgeCount() {
        return badgeCount;
    }
}
