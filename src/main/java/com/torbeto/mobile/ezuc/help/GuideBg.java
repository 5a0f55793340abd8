/*
 * Maps a guide page and a background size variant to a drawable resource id. Rows are pages 1–5,
 * and columns are the four sizes indexed by BgPicker.
 */
package com.torbeto.mobile.ezuc.help;

import com.torbeto.mobile.ezuc.R;

public class GuideBg {
    private static final int[][] BG = { {
            R.drawable.user_guide_01_0, R.drawable.user_guide_01_1, R.drawable.user_guide_01_2, R.drawable.user_guide_01_3
    }, {
            R.drawable.user_guide_02_0, R.drawable.user_guide_02_1, R.drawable.user_guide_02_2, R.drawable.user_guide_02_3
    }, {
            R.drawable.user_guide_03_0, R.drawable.user_guide_03_1, R.drawable.user_guide_03_2, R.drawable.user_guide_03_3
    }, {
        R.drawable.user_guide_04_0, R.drawable.user_guide_04_1, R.drawable.user_guide_04_2, R.drawable.user_guide_04_3
    }, {
        R.drawable.user_guide_05_0, R.drawable.user_guide_05_1, R.drawable.user_guide_05_2, R.drawable.user_guide_05_3
    } };

    /**
     * page is 1-based, so resId(1, 2) gives user_guide_01_2; values outside 1–5 or 0–3 throw
     * ArrayIndexOutOfBoundsException.
     */
    public static int resId(int page, int bgIdx) {
        return BG[page-1][bgIdx];
    }
}
