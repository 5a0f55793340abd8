/*
 * Starts, stops and checks the app's two background services, MainService and SipPhoneService, and
 * reports whether the app is in the foreground. checkServiceStatus and isTwoServiceRunning both
 * rely on isServiceRunning, which asks ActivityManager for running services and matches them by
 * class name.
 */
package com.torbeto.mobile.ezuc;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torbeto.mobile.ezuc.sip.SipPhoneService;

import java.util.List;

public class ServiceHelper {
    private static final String TAG = "ServiceHelper";

    /**
     * Starts MainService when it is not running.
     */
    public static void checkServiceStatus(Context ctx, String caller) {
        // This path always passes screenOn false.
        if (!isServiceRunning(ctx, MainService.class)) {
            startService(ctx, caller, false);
        }
    }

    /**
     * screenOn is passed to MainService as the "screenOn" extra.
     */
    public static void startService(Context ctx, String caller, boolean screenOn) {
        Log.i(TAG, "startService by " + caller + ", screenOn:" + screenOn);
        // Each call sends a start intent, so calling it while the service is already running
        // delivers the intent to the running service again.
        Intent intent = new Intent(ctx, MainService.class);
        intent.putExtra("screenOn", screenOn);
        ctx.startService(intent);
    }

    public static void stopAllService(Context ctx) {
        // SipPhoneService is stopped before MainService.
        ctx.stopService(new Intent(ctx, SipPhoneService.class));
        ctx.stopService(new Intent(ctx, MainService.class));
    }

    /**
     * [0] MainService, [1] SipPhoneService.
     */
    public static boolean[] isTwoServiceRunning(Context ctx, String caller) {
        // For example, [true, false] means MainService is running and SipPhoneService is not.
        boolean[] running = {isServiceRunning(ctx, MainService.class), isServiceRunning(ctx, SipPhoneService.class)};
        Log.i(TAG, caller + " MainService:" + running[0] + ", SipPhoneService:" + running[1]);
        return running;
    }

    private static boolean isServiceRunning(Context ctx, Class<?> service) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE removes the limit on the list size. The match uses the fully qualified
        // class name, so a class with the same simple name in another package does not count.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAppOnForeground(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A null process list counts as not in the foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only a process named exactly as the package, which is the default main process name,
            // counts, and it must have foreground importance.
            if (process.processName.equals(ctx.getPackageName())
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs the current call stack, to show who created a singleton again.
     */
    public static void callerFinder() {
        // The Throwable is only logged and never thrown, so execution continues after the stack
        // trace is written.
        Log.w(TAG, "caller", new Throwable());
    }
}
