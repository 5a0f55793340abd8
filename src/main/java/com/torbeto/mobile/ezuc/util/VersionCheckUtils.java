/*
 * Reads the installed app's version into a UCPackageInfo and compares a version code from a Bundle
 * with the current one. It also builds the dialog that tells the user no update is needed.
 */
package com.torbeto.mobile.ezuc.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.view.DialogUtil;

public class VersionCheckUtils {


    /**
     * If the package lookup fails, the returned object keeps its defaults of 1 and "1.0" instead
     * of being null.
     */
    public static UCPackageInfo getVersionInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        UCPackageInfo packageInfoDetail = new UCPackageInfo();
        try {
            PackageInfo pi = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            packageInfoDetail.setVersionCode(pi.versionCode);
            packageInfoDetail.setVersionInfo(pi.versionName);
            Log.i("VersionCheckUtils", "PackageInfo:" + pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("VersionCheckUtils", "getVersionInfo", e);
        }
        return packageInfoDetail;
    }

    public static Dialog showSameVersionDialog(Activity activity, String positiveLabel, View.OnClickListener positiveListener) {
        String msg = activity.getString(R.string.version_no_needupdate);
        Dialog dialog = DialogUtil.showSimpleDialog(activity, msg);
        // The caller's positive label and listener, plus the OK text, go to DialogUtil.setButton,
        // which decides how they map onto buttons.
        DialogUtil.setButton(positiveLabel, dialog, null, null, activity.getString(R.string.common_btn_ok), positiveListener);
        return dialog;
    }

    /**
     * Returns true only when the Bundle's versionCode is greater than currentVersionCode. For
     * example, current 5 with bundle 7 gives true, 7 with 7 gives false, and a Bundle without the
     * key also gives false.
     */
    public static boolean isSameVersion(Bundle data, int currentVersionCode) {
        if (!data.containsKey("versionCode")) {
            return false;
        }

        int recentVersionCode = data.getInt("versionCode");
        if (currentVersionCode < recentVersionCode) {
            return true;
        } else {
            return false;
        }
    }
}
