/*
 * Formats a coordinate pair as "(lat, lng)" with six decimals, so 31.2304 and 121.4737 become
 * "(31.230400, 121.473700)".
 */
package com.torbeto.mobile.ezuc.chat;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class LocationFormater {

    public static String formatCoordinate(double latitude, double longitude) {
        // The pattern #0 keeps at least one integer digit, so 0.5 prints as 0.500000.
        NumberFormat format = new DecimalFormat("#0.000000");
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append(format.format(latitude));
        sb.append(", ");
        sb.append(format.format(longitude));
        sb.append(")");
        return sb.toString();
    }
}
