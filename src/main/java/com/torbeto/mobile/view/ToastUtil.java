package com.torbeto.mobile.view;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts may be asked for from any thread; they are shown on the main thread.
 */
public class ToastUtil {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(Context ctx, int resId, int duration) {
        show(ctx, ctx.getString(resId), duration);
    }

    public static void show(Context ctx, CharSequence text, int duration) {
        final Context appCtx = ctx.getApplicationContext();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appCtx, text, duration).show();
        } else {
            mainHandler.post(() -> Toast.makeText(appCtx, text, duration).show());
        }
    }

    /**
     * Shown only in a debuggable build.
     */
    public static void debug(Context ctx, CharSequence text, int duration) {
        if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            show(ctx, text, duration);
        }
    }
}
