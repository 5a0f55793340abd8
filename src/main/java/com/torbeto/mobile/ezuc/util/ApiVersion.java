/*
 * Answers version checks by comparing the integer that PreferencesUtil.getApi returns for a
 * context against fixed thresholds. Each isApiNLater helper hands its own N to isApiLater, which
 * is an inclusive at-least test, while isApi3Earlier is the strict less-than test.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;

public class ApiVersion {

    /**
     * Inclusive comparison: with a stored value of 5, isApiLater(context, 5) is true and
     * isApiLater(context, 6) is false. PreferencesUtil.getApi is called on every check, and
     * nothing is cached here.
     */
    public static boolean isApiLater(Context context, int api){
        return (PreferencesUtil.getApi(context) >= api);
    }
    public static boolean isApi1Later(Context context){
        return isApiLater(context, 1);
    }
    /**
     * This is the exact complement of isApiLater(context, 3): a stored value of 2 gives true and 3
     * gives false.
     */
    public static boolean isApi3Earlier(Context context){
        return (PreferencesUtil.getApi(context) < 3);
    }
    public static boolean isApi4Later(Context context){
        return isApiLater(context, 4);
    }
    public static boolean isApi5Later(Context context){
        return isApiLater(context, 5);
    }
    public static boolean isApi6Later(Context context){
        return isApiLater(context, 6);
    }
    public static boolean isApi7Later(Context context){
        return isApiLater(context, 7);
    }
    public static boolean isApi9Later(Context context){
        return isApiLater(context, 9);
    }
    public static boolean isApi11Later(Context context){
        return isApiLater(context, 11);
    }
    public static boolean isApi14Later(Context context){
        return isApiLater(context, 14);
    }
    public static boolean isApi17Later(Context context){
        return isApiLater(context, 17);
    }
    public static boolean isApi20Later(Context context){
        return isApiLater(context, 20);
    }
    public static boolean isApi22Later(Context context){
        return isApiLater(context, 22);
    }
    public static boolean isApi25Later(Context context) {
        return isApiLater(context, 25);
    }
    public static boolean isApi28Later(Context context) {
        return isApiLater(context, 28);
    }

    public static boolean isApi29Later(Context context) {
        return isApiLater(context, 29);
    }
}
