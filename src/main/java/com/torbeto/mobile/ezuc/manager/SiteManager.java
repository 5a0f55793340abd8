/*
 * Keeps site records in the database through UCDBSite and caches them in a static map keyed by
 * site id, with every cache access guarded by one lock. Name and prefix lookups load an unknown id
 * on first use and cache the result even when it is null, so a missing site is not queried again
 * until it is written. Server JSON arrives through parseSiteListResult, addSite or updateSite, and
 * all three parse it into LiteSite objects and store them through addOrUpdateSite, which writes
 * the database and refreshes the cache. Only parseSiteListResult reacts to a changed prefix, by
 * refetching all employee info. getSite and getSiteByPrefix read the database directly and bypass
 * the cache.
 */
package com.torbeto.mobile.ezuc.manager;

import android.content.Context;
import android.util.Log;

import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.mobile.ezuc.db.UCDBSite;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteManager {
    /**
     * Values may be null for ids that are not in the database; containsKey tells "looked up and
     * missing" apart from "never looked up".
     */
    private static final HashMap<Long, LiteSite> sitemap = new HashMap<>();

    private static final Object lock = new Object();

    public static String getSiteNameById(Context context, long siteId) {
        synchronized (lock) {
            if(!sitemap.containsKey(siteId)) {
                LiteSite site = UCDBSite.getSite(context, siteId);
                sitemap.put(siteId, site);
            }
            LiteSite site = sitemap.get(siteId);
            if(site != null) {
                return site.getName();
            } else {
                // Unknown or missing sites yield an empty string rather than null.
                return "";
            }
        }
    }

    public static String getSitePrefixById(Context context, long siteId) {
        synchronized (lock) {
            if(!sitemap.containsKey(siteId)) {
                LiteSite site = UCDBSite.getSite(context, siteId);
                sitemap.put(siteId, site);
            }
            LiteSite site = sitemap.get(siteId);
            if(site != null) {
                return site.getPrefix();
            } else {
                return "";
            }
        }
    }

    public static LiteSite getSite(Context context, long siteId) {
        return UCDBSite.getSite(context, siteId);
    }

    public static LiteSite getSiteByPrefix(Context context, String prefix) {
        return UCDBSite.getSiteByPrefix(context, prefix);
    }

    /**
     * A JSONException ends the loop, so entries before the bad one stay stored, and the employee
     * refetch still runs if any of them changed prefix.
     */
    public static void parseSiteListResult(Context context, JSONArray array) {
        boolean isSitePrefixUpdated = false;
        try {
            if (array != null) {
                for (int index = 0; index < array.length(); index++) {
                    JSONObject obj = array.getJSONObject(index);
                    LiteSite site = parseSiteResultObj(obj);
                    if (addOrUpdateSite(context, site)) {
                        isSitePrefixUpdated = true;
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("SiteManager", e.getLocalizedMessage(), e);
        }

        // Extension matching depends on site prefixes, so a prefix change forces every employee
        // record to be fetched again.
        if (isSitePrefixUpdated) {
            // if it is to update site prefix, fetch all contact information
            DataChangeEventManager.fetchEmployeeInfo(context, "ALL");
        }
    }

    // logs and rethrows parse errors
    private static LiteSite parseSiteResult(String site) throws JSONException {
        try {
            JSONObject obj = new JSONObject(site);
            return parseSiteResultObj(obj);
        } catch (JSONException e) {
            Log.e("SiteManager", e.getLocalizedMessage(), e);
            throw e;
        }
    }

    // logs and rethrows parse errors
    private static LiteSite parseSiteResultObj(JSONObject obj) throws JSONException {
        try {
            LiteSite site = new LiteSite();
            // The id is required, and getLong throws when it is missing; name, prefix and
            // outboundPrefix are optional and keep LiteSite's defaults when absent.
            site.setId(obj.getLong("id"));

            if(obj.has("name")) {
                site.setName(obj.getString("name"));
            }

            if(obj.has("prefix")) {
                site.setPrefix(obj.getString("prefix"));
            }

            if(obj.has("outboundPrefix")) {
                site.setOutboundPrefix(obj.getString("outboundPrefix"));
            }

            return site;
        } catch (JSONException e) {
            Log.e("SiteManager", e.getLocalizedMessage(), e);
            throw e;
        }
    }

    /**
     * The database row is removed before the cache entry, so a later lookup reloads from the
     * database and caches null.
     */
    public static void deleteSite(Context context, long siteId) {
        UCDBSite.deleteSite(context, siteId);
        synchronized (lock) {
            sitemap.remove(siteId);
        }
    }

    /**
     * Behaves exactly like addSite: both insert or update depending on whether the id already
     * exists, and both return false on a parse error.
     */
    public static boolean updateSite(Context context, String site) {
        try {
            LiteSite obj = parseSiteResult(site);
            return addOrUpdateSite(context, obj);
        } catch (JSONException e) {
            Log.e("SiteManager", e.getLocalizedMessage(), e);
            return false;
        }
    }

    public static boolean addSite(Context context, String site) {
        try {
            LiteSite obj = parseSiteResult(site);
            return addOrUpdateSite(context, obj);
        } catch (JSONException e) {
            Log.e("SiteManager", e.getLocalizedMessage(), e);
            return false;
        }
    }

    private static boolean addOrUpdateSite(Context context, LiteSite site) {
        synchronized (lock) {
            // The comparison uses the stored database row, not the cache, so a cached null does
            // not hide an existing site.
            LiteSite orgSite = UCDBSite.getSite(context, site.getId());
            boolean isPrefixChanged = false;
            if (orgSite != null) {
                // StringUtils.equals counts two null prefixes as equal; a new site always returns
                // false, since only an existing row can change its prefix.
                isPrefixChanged = !StringUtils.equals(orgSite.getPrefix(), site.getPrefix());
                UCDBSite.updateSite(context, site);
            } else {
                UCDBSite.addSite(context, site);
            }

            // Caches the parsed object itself, replacing any earlier entry, including a cached
            // null.
            sitemap.put(site.getId(), site);

            return isPrefixChanged;
        }
    }


}
