package com.torbeto.mobile.ezuc.login;

import java.util.regex.Pattern;

/**
 * Tells a server address (IPv4, optionally ":port") from an enterprise number.
 */
public class IPValidator {
    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    private static final Pattern IP_PORT = Pattern.compile("(" + OCTET + "\\.){3}" + OCTET + "(:\\d{1,5})?");

    public static boolean isIpAddress(String text) {
        return IP_PORT.matcher(text).matches();
    }
}
