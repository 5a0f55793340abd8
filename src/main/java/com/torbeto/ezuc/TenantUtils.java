/*
 * Builds tenant numbers from a random letter prefix, random digits and a trailing check digit, and
 * validates them by recomputing that digit with the same character-code sum that getChecksum uses;
 * also trims room numbers.
 */
package com.torbeto.ezuc;

public class TenantUtils {

    public static String DS_USER_NAME = "DS_USER_NAME_PLACEHOLDER";
    public static String DS_PASSWORD = "DS_PASSWORD_PLACEHOLDER";
    public static String USER_NAME = "USER_NAME_PLACEHOLDER";
    public static String PASSWORD = "PASSWORD_PLACEHOLDER";

    public static void main(String[] args) throws Exception {
    }

    // Random upper-case letter 'A'..'Z'
    public static String genTenantPrefix() {
        return String.valueOf((char)((Math.random()*26)+65));
    }

    // Prefix + random digits + one checksum digit
    public static String genTenantNo(String prefix, int digits) {
        // Takes digits-1 characters after "0.", so digits 5 gives four random digits, then the
        // check digit is appended.
        String no = prefix+String.valueOf(Math.random()).substring(2,digits+1);
        no += getChecksum(no);
        return no;
    }

    public static int getChecksum(String no) {
        int checksum = 0;
        for(int i = 0; i < no.length(); i++) {
            checksum += no.charAt(i);
        }
        // Sum of char codes mod 10: "A12" is 65+49+50=164, so the check digit is 4.
        checksum = checksum % 10;
        return checksum;
    }

    // The last character is the checksum of all characters before it
    public static boolean verifyChecksum(String no) {
        if (null == no) {
            return false;

        }
        int checksum = 0;
        for(int i = 0; i < no.length()-1; i++)
            checksum+=no.charAt(i);
        checksum = checksum%10;
        // An empty string throws here, and a non-digit last character throws
        // NumberFormatException.
        if (checksum == Integer.parseInt(String.valueOf(no.charAt(no.length()-1)))) {

            return true;
        }
        return false;

    }

    public static String stripRoomNo(String roomNo) {
        String newNo = roomNo;
        // Drops the first six characters; numbers of six or fewer characters are returned
        // unchanged.
        if (roomNo.length() > 6) {
            newNo = roomNo.substring(6);

        } else {
            System.err.println("TenantUtils:------roomNo is old format:" + roomNo);
        }
        return newNo;
    }
}
