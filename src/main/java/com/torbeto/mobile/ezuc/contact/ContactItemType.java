/*
 * Integer codes for the kind of a contact detail, such as email, phone numbers or birthday, with 0
 * meaning unknown.
 */
package com.torbeto.mobile.ezuc.contact;

public class ContactItemType {
    public static final int UNKNOWN = 0;
    public static final int EMAIL = 1;
    public static final int OFFICE = 2;
    public static final int MOBILE = 3;
    public static final int HOME = 4;
    public static final int BIRTHDAY = 5;
    public static final int CUSTOM = 6;
}
