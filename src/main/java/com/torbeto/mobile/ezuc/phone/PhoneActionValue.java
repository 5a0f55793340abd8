/*
 * Integer constants naming phone actions: none, transfer, hard phone and invite.
 */
package com.torbeto.mobile.ezuc.phone;

public class PhoneActionValue {

    public static final int NONE     = 0;
    public static final int TRANSFER = 1;
    public static final int HARDPHONE = 2;
    public static final int INVITE   = 3;


}
