/*
 * Codes KeypadActivity returns in its "result" extra: call ended or mode switch.
 */
package com.torbeto.mobile.ezuc.phone;

public class PhoneActivityReturnType {

    public static final int CALLEND = 1;
    public static final int SWITCHMODE = 2;

}
