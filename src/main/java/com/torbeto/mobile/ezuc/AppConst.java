package com.torbeto.mobile.ezuc;

import org.json.JSONObject;

public class AppConst {

    /**
     * This build sends no parameters beyond the common ones.
     */
    public static void applyExtraParamForVersionCheck(JSONObject json) {
    }
}
