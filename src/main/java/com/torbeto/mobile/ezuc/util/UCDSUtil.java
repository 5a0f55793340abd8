/*
 * Stores a JSON array of server addresses in preferences and reads it back as a list ordered by
 * region. Addresses that match the preferred domains for the device's region come first, and all
 * others follow in their stored order. When nothing has been stored, the built-in UCDS_SERVERLIST
 * array is used.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class UCDSUtil {
    public static final String UCDS_SERVERLIST = "[\"ucds-a.example:443\",\"ucds-b.example:443\",\"ucds-c.example:443\"]";
    private static final String TAIPEI_UCDS_1_DOMAIN = "ucds-a.example:443";
    private static final String TAIPEI_UCDS_2_DOMAIN = "ucds-b.example:443";
    private static final String CHINA_UCDS_DOMAIN = "ucds-c.example:443";

    public static void updateServerIpList(Context context, String serverIpList) {
        PreferencesUtil.putString(context, "SERVERIPLIST_20230414", serverIpList);
    }

    public static List<String> getServerIpList(Context context) {
        // If the stored text is blank or is not valid JSON, jsIpList stays null and the method
        // returns an empty list.
        String ipList = PreferencesUtil.getString(context, "SERVERIPLIST_20230414", UCDSUtil.UCDS_SERVERLIST);
        JSONArray jsIpList = null;
        try {
            if (StringUtils.isNotBlank(ipList)) {
                jsIpList = new JSONArray(ipList);
            }
        } catch (JSONException e) {
            Log.e("UCDSUtil", "CheckEnterpriseTask ip list is error:" + ipList);
        }

        List<String> ips = new ArrayList<String>();
        if (jsIpList != null) {
            for (int i = 0; i < jsIpList.length(); i++) {
                try {
                    // An element that cannot be read is logged and skipped, so the list can be
                    // shorter than the array.
                    ips.add((String) jsIpList.get(i));
                } catch (JSONException e) {
                    Log.e("UCDSUtil", "ERROR:" + e.getMessage(), e);
                }
            }
        }

        // 放置UCDS Domain
        List<String> domains = new ArrayList<String>();
        List<String> domains2 = new ArrayList<String>();
        // This is a stable partition with case-insensitive matching. With the default list, the
        // China branch puts the third entry first and then the first two, while the other branch
        // keeps the default order.
        if (CommonUtil.isChina(context)) {
            for (String ip : ips) {
                if (ip.equalsIgnoreCase(CHINA_UCDS_DOMAIN))
                    domains.add(ip);
                else
                    domains2.add(ip);
            }
        } else {
            for (String ip : ips) {
                if (ip.equalsIgnoreCase(TAIPEI_UCDS_1_DOMAIN) || ip.equalsIgnoreCase(TAIPEI_UCDS_2_DOMAIN))
                    domains.add(ip);
                else
                    domains2.add(ip);
            }
        }
        domains.addAll(domains2);
        return domains;

    }
}
