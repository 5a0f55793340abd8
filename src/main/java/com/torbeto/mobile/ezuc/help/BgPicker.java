/*
 * Picks which of four background image sizes best fits the shape of the screen. It measures the
 * window bounds (API 30+) or the real display size in pixels and reduces them to a long-side over
 * short-side ratio, so portrait and landscape give the same result. It then returns the index of
 * the listed size whose ratio has the smallest relative error. GuideFragment passes that index to
 * GuideBg as the column of its drawable table.
 */
package com.torbeto.mobile.ezuc.help;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class BgPicker {
    public static int pickBgIndex(Activity activity) {
        int w, h;

        WindowManager wm = activity.getWindowManager();

        // ===== 取得目前螢幕面積 (無界線) =====
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11 (API 30)

            Rect bounds = wm.getCurrentWindowMetrics().getBounds();
            w = bounds.width();
            h = bounds.height();
        } else {
            // Android 11 以下
            @SuppressWarnings("deprecation")
            DisplayMetrics metrics = new DisplayMetrics();

            @SuppressWarnings("deprecation")
            Display d = wm.getDefaultDisplay();
            d.getRealMetrics(metrics);
            w = metrics.widthPixels;
            h = metrics.heightPixels;
        }

        // Example: a 1080x2340 screen gives 2340/1080 ≈ 2.167, whatever the orientation.
        final float ratio = aspectOf(w, h);

        // 放 4 張圖裡每張的「寬、高」（像素）
        final int[][] bgSizes = new int[][] {
                { 720, 1280 },
                { 768, 1280 },
                { 1080, 2400 },
                { 1536, 2048 },
        };

        // Ratios of the listed sizes are 1.778, 1.667, 2.222 and 1.333, and their order must match
        // GuideBg's columns. The strict comparison below keeps the earlier index on a tie.
        float bestErr = Float.MAX_VALUE;
        int bestIdx = 0;

        for (int i = 0; i < bgSizes.length; i++) {
            int bw = bgSizes[i][0];  // bg[i] 寬度 (px)
            int bh = bgSizes[i][1];  // bg[i] 高度 (px)
            float bgRatio = aspectOf(bw, bh);
            // For ratio 2.167 the errors are 0.219, 0.300, 0.025 and 0.625, so index 2 wins.
            float err = relErr(ratio, bgRatio);
            if (err < bestErr) {
                bestErr = err;
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    /**
     * Always at least 1 for positive sides; a zero side gives Infinity, or NaN if both are zero.
     */
    private static float aspectOf(int w, int h)
    {
        return (float)Math.max(w, h) / (float)Math.min(w, h);
    }

    /**
     * Error is relative to b, the image ratio, which is never zero here.
     */
    private static float relErr(float a, float b) {
        return Math.abs(a - b) / b;
    }
}
