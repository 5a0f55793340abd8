/*
 * Turns a remaining time in milliseconds into localized countdown strings, either with day, hour
 * and minute parts or with hours and minutes only. Also chooses a title for a customer, falling
 * back to the jid's name when no customer is given.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;

import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.mobile.ezuc.R;

public class CustomerUtils {
    /**
     * Seconds are dropped, not rounded. For example, 90,061,000 ms gives 1501 minutes, 25 hours
     * and 1 day, then 1 hour and 1 minute, so the text is "01:01" in the single-day string. Zero
     * or a negative value gives "00:00".
     */
    public static String getExpireTime(Context context, long expireTime) {
        if (expireTime <= 0) {
            return String.format(context.getString(R.string.wechat_remain), "00:00");
        }

        long minutes = expireTime / 1000 / 60;

        long hours = minutes / 60;
        long day = hours / 24;

        hours = hours % 24;
        minutes = minutes % 60;

        String time = twoDigit(hours) + ":" + twoDigit(minutes);

        if (day > 1) {
            return String.format(context.getString(R.string.wechat_remain_more_days), String.valueOf(day), time);
        } else if (day > 0) {
            return String.format(context.getString(R.string.wechat_remain_more_day), String.valueOf(day), time);
        } else {
            return String.format(context.getString(R.string.wechat_remain), time);
        }
    }

    /**
     * Hours and minutes arrive here below 24 and 60, so the result always has two digits.
     */
    private static String twoDigit(long value) {
        if (value < 10) {
            return "0" + value;
        } else {
            return String.valueOf(value);
        }
    }

    public static String getExpireTimeRemaining(Context context, long expireTime) {
        // Hours are not wrapped at 24: 5,400,000 ms gives 1 hour and 30 minutes, and 90,000,000 ms
        // gives 25 hours and 0 minutes.
        final long hrs = expireTime <= 0 ? 0 : expireTime / 1000 / 60 / 60;
        final long min = expireTime <= 0 ? 0 : expireTime / 1000 / 60 % 60;

        // Anything under one minute, including zero and negative input, reports the service as
        // closed.
        if (hrs == 0 && min == 0) {
            return context.getString(R.string.wechat_service_is_closed);
        }
        return context.getString(R.string.wechat_countdown_remaining, hrs + "", min + "");
    }

    public static String getCustomerTitleString(Context context, String jid, LiteCustomer customer) {
        String title;

        if (customer == null) {
            // Without a customer, the jid-derived name is used with a trailing space appended.
            title = JidUtil.getJidName(jid) + " ";
        } else {
            title = customer.getNickname();
        }
        return title;
    }
}
