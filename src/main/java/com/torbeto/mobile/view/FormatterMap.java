/*
 * Formats a Date with a pattern and locale. On API 26 and later it caches a DateTimeFormatter for
 * each pattern and locale pair in a static map. On older versions it builds a SimpleDateFormat on
 * every call.
 */
package com.torbeto.mobile.view;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class FormatterMap {
    private static final HashMap<FormatterKey, DateTimeFormatter> formatterMap = new HashMap<>();

    public static String format(String pattern, Locale locale, Date date) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FormatterKey key = new FormatterKey();
            key.setLocale(locale);
            key.setPattern(pattern);


            DateTimeFormatter formatter = null;

            // Reuse a cached formatter for this pattern and locale
            if (!formatterMap.containsKey(key)) {
                formatter = DateTimeFormatter.ofPattern(key.getPattern(), key.getLocale());
                formatterMap.put(key, formatter);
            } else {
                formatter = formatterMap.get(key);
            }

            // The Date is converted through the device's default time zone, so output follows that
            // zone.
            return date.toInstant()
                    .atZone(ZoneId.systemDefault())
                    .format(formatter);
        } else {
            // A new instance is made each call, so nothing is shared between callers here.
            SimpleDateFormat formatter = new SimpleDateFormat(pattern, locale);
            return formatter.format(date);
        }
    }
}
