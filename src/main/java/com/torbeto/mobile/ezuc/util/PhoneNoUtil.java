/*
 * Phone-number helpers: a validation pattern, trimming a number to its trailing digits, stripping
 * disallowed characters, and formatting a number for display with a site-name prefix when its site
 * differs from the user's PBX site.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.manager.SiteManager;

import org.apache.commons.lang3.StringUtils;

public class PhoneNoUtil {
    /**
     * Accepts 3–30 characters: either "+" then a digit then 1–28 digits or commas, or a digit then
     * 2–29 digits or commas.
     */
    public static final String PHONE_PATTERN = "^[+][0-9][0-9,]{1,28}$|^[0-9][0-9,]{2,29}$";

    private static final String NO_ALLOWED_PATTERN = "[^\\d+#*,]";

    public static final int DIGIT_TO_COMPARE = 8;

    /**
     * Returns the last `digit` characters. For example, "0912345678" with 8 gives "12345678". Null
     * input, or input no longer than `digit`, is returned unchanged.
     */
    public static String getLastDigit(String phoneNo, int digit) {
        if (phoneNo != null && phoneNo.length() > digit) {
            return phoneNo.substring(phoneNo.length()-digit);
        }
        return phoneNo;
    }

    // 僅保留數字、加號、星號、井字號與逗號
    public static String cleanPhoneNo(String no) {
        if (StringUtils.isNotBlank(no)) {
            no = no.replaceAll(NO_ALLOWED_PATTERN, "");
        }
        return no;
    }

    /**
     * 取得要顯示的電話號碼，若號碼所屬站台與目前使用的 PBX 站台不同，要加上站台名稱的前綴
     */
    public static String getPhoneNumDisp(Context context, String siteIdStr, String phoneNum) {
        // Null gives "", and a number starting with "+" is returned without any site prefix.
        if (phoneNum == null) {
            return "";
        }
        else if (phoneNum.startsWith("+")) {
            return phoneNum;
        }
        // An unparsable site id becomes -1. A -1 on either side skips the prefix, so, for example,
        // a PBX site of 2 and a site of "3" gives "<name of site 3> <number>".
        long siteId;
        try {
            siteId = Long.parseLong(siteIdStr);
        } catch (NumberFormatException e) {
            Log.e("PhoneNoUtil", "getPhoneNumDisp siteId:" + siteIdStr);
            siteId = -1;
        }
        long sipUsePbxSite = PreferencesUtil.getSipUsePbxSite(context);

        if (sipUsePbxSite != -1 && siteId != -1 && sipUsePbxSite != siteId) {

            return SiteManager.getSiteNameById(context, siteId) + " " + phoneNum;
        }
        return phoneNum;
    }
}
