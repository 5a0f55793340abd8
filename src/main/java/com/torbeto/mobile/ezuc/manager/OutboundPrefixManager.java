/*
 * Keeps outbound dialing prefixes in the site database in step with server data, mirrors them in a
 * static map keyed by prefix id, and answers which prefix or meetme prefix to dial. A full server
 * list goes through parseOutboundPrefixListResult, which reloads the map from the database,
 * deletes ids missing from the new list, then adds or updates each parsed entry. Single JSON
 * strings go through updateOutboundPrefix or addOutboundPrefix, which share that add-or-update
 * step. Which dial prefix is returned depends on ApiVersion.isApi14Later: newer servers use the
 * current user's prefix for the selected site, older ones the site record or a stored preference.
 */
package com.torbeto.mobile.ezuc.manager;

import android.content.Context;
import android.util.Log;

import com.torbeto.ezuc.bean.web.LiteOutboundPrefix;
import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutboundPrefixManager {
	/**
	 * Holds the last known prefix for each id; during a list sync it is reloaded from the database
	 * and supplies the ids that may be deleted.
	 */
	private final static HashMap<Long, LiteOutboundPrefix> outboundprefixmap = new HashMap<Long, LiteOutboundPrefix>();
	private static final Object lock = new Object();

	public static LiteOutboundPrefix getOutboundPrefix(Context ctx, long outboundpId) {
		return UCDBSite.getOutboundPrefix(ctx, outboundpId);
	}

	public static LiteOutboundPrefix getDefaultOutboundPrefix(Context ctx, long siteId) {
		return UCDBSite.getDefaultOutboundPrefix(ctx, siteId);
	}

	/**
	 * Example: the database holds ids 1, 2 and 3 and the server sends 2 and 4, so 1 and 3 are
	 * deleted, 2 is updated and 4 is added. A null array parses to an empty list, which deletes
	 * every id in the map. One bad element throws before any delete or write, so nothing changes.
	 */
	public static void parseOutboundPrefixListResult(Context ctx, JSONArray jdataArray) {
		try {
			List<LiteOutboundPrefix> nList = new ArrayList<LiteOutboundPrefix>();
			for (int i = 0; jdataArray != null && i < jdataArray.length(); i++) { 
				JSONObject jo = jdataArray.getJSONObject(i);
				LiteOutboundPrefix prefix = parseOutboundPrefixResultObj(jo);
				nList.add(prefix);
			}
			
			List<LiteOutboundPrefix> oList = UCDBSite.getAllOutboundPrefixs(ctx);
			// An empty database result leaves the map as it was, so ids cached by earlier
			// add-or-update calls can still be deleted below.
			if(!oList.isEmpty()) {
				outboundprefixmap.clear();
				for(LiteOutboundPrefix prefix : oList) {
					outboundprefixmap.put(prefix.getId(), prefix);
				}
			}

			// delete known prefixes that are missing from the new list
			Set<Long> toRemoveIdList = new HashSet<Long>(outboundprefixmap.keySet());
			// The loop walks a copy of the key set because deleteOutboundPrefix removes entries
			// from the map during the loop.
			for (Long idp : toRemoveIdList) {
				boolean willRemovePrefix = true;
				for (LiteOutboundPrefix nprefix : nList) {
					// Comparing the long values avoids comparing boxed Long references.
					if (nprefix.getId().longValue() == idp.longValue()) {
						willRemovePrefix = false;
					}
				}
				if (willRemovePrefix) {
					deleteOutboundPrefix(ctx, idp);
				}
			}

			// add or update each parsed prefix in db
			for (LiteOutboundPrefix prefix : nList) {
				addOrUpdateOutboundPrefix(ctx, prefix);
			}

		} catch (JSONException e) {
			Log.e("OutboundPrefixManager", e.getLocalizedMessage(), e);
		} 

	}

	// parse JSON
	private static LiteOutboundPrefix parseOutboundPrefixResult(String jmsg) throws JSONException {
		// Malformed text is logged and the JSONException is rethrown, so the public callers skip
		// the write.
		try {
			JSONObject json = new JSONObject(jmsg);
			return parseOutboundPrefixResultObj(json);

		} catch (JSONException e) {
			Log.e("OutboundPrefixManager", e.getLocalizedMessage(), e);
			throw e;
		}
	}

	/**
	 * Only "id" is required: getLong throws when it is missing or not numeric, and the exception
	 * is logged and rethrown. Every other field is set only when its key is present and otherwise
	 * keeps the bean's default.
	 */
	private static LiteOutboundPrefix parseOutboundPrefixResultObj(JSONObject jobj) throws JSONException {
		try {
			LiteOutboundPrefix outboundPrefix = new LiteOutboundPrefix();
			outboundPrefix.setId(jobj.getLong("id"));
			if (jobj.has("name")) {
				outboundPrefix.setName(jobj.getString("name"));
			}
			if (jobj.has("siteId")) {
				outboundPrefix.setSiteId(jobj.getLong("siteId"));
			}
			if (jobj.has("prefix")) {
				outboundPrefix.setPrefix(jobj.getString("prefix"));
			}

			if (jobj.has("meetmePrefix")) {
				outboundPrefix.setMeetmePrefix(jobj.getString("meetmePrefix"));
			}

			if (jobj.has("order")) {
				outboundPrefix.setOrder(jobj.getInt("order"));
			}
			if (jobj.has("defaultRule")) {
				outboundPrefix.setDefaultRule(jobj.getBoolean("defaultRule"));
			}
			if (jobj.has("nameEn")) {
				outboundPrefix.setNameEn(jobj.getString("nameEn"));
			}
			if (jobj.has("nameTw")) {
				outboundPrefix.setNameTw(jobj.getString("nameTw"));
			}
			if (jobj.has("nameCn")) {
				outboundPrefix.setNameCn(jobj.getString("nameCn"));
			}
			if (jobj.has("countryNameEn")) {
				outboundPrefix.setCountryNameEn(jobj.getString("countryNameEn"));
			}
			if (jobj.has("countryNameTw")) {
				outboundPrefix.setCountryNameTw(jobj.getString("countryNameTw"));
			}
			if (jobj.has("countryNameCn")) {
				outboundPrefix.setCountryNameCn(jobj.getString("countryNameCn"));
			}
			if (jobj.has("countryCode")) {
				outboundPrefix.setCountryCode(jobj.getString("countryCode"));
			}
			if (jobj.has("cityCode")) {
				outboundPrefix.setCityCode(jobj.getString("cityCode"));
			}
			return outboundPrefix;
		} catch (JSONException e) {
			Log.e("OutboundPrefixManager", e.getLocalizedMessage(), e);
			throw e;
		}
	}

	/**
	 * Clears both the stored row and the cached entry, so a later list sync does not try to delete
	 * this id again.
	 */
	public static void deleteOutboundPrefix(Context ctx, long oid) {
		UCDBSite.deleteOutboundPrefix(ctx, oid);
		outboundprefixmap.remove(oid);
	}

	public static void updateOutboundPrefix(Context ctx, String jobj) {
		try {
			// parse json
			LiteOutboundPrefix outbound = parseOutboundPrefixResult(jobj);
			addOrUpdateOutboundPrefix(ctx, outbound);
		} catch (JSONException e) {
			Log.e("OutboundPrefixManager", e.getLocalizedMessage(), e);
		} 
	}

	public static void addOutboundPrefix(Context ctx, String jobj) {
		try {
			// parse json
			LiteOutboundPrefix outbound = parseOutboundPrefixResult(jobj);
			addOrUpdateOutboundPrefix(ctx, outbound);
		} catch (JSONException e) {
			Log.e("OutboundPrefixManager", e.getLocalizedMessage(), e);
		} 

	}

	/**
	 * The exists-check and the write run under the lock so two calls for the same id cannot both
	 * insert; either way the map entry is replaced by this object.
	 */
	private static void addOrUpdateOutboundPrefix(Context ctx, LiteOutboundPrefix prefix) {
		synchronized (lock) {
			if (UCDBSite.existOutboundPrefixById(ctx, prefix.getId())) {
				UCDBSite.updateOutboundPrefix(ctx, prefix);
			} else {
				UCDBSite.addOutboundPrefix(ctx, prefix);
			}
			outboundprefixmap.put(prefix.getId(), prefix);
		}
	}

	/**
	 * Returns true as soon as one of the user's PBX sites, read as "id" values from a stored JSON
	 * list, exists in the database with more than one prefix. Example: site 5 with one prefix and
	 * site 9 with two gives true at site 9. A non-numeric id throws NumberFormatException, which
	 * is not caught here.
	 */
	public static boolean prefixSelectionEnabled(Context ctx) {
		String sip_pbx_sites = PreferencesUtil.getSipMyPbxSiteList(ctx);
		String[] siteIds = CommonUtil.getJsonDataArray(sip_pbx_sites, "id");
		for (String siteId : siteIds) {
			// check site is exists
			LiteSite site = UCDBSite.getSite(ctx, Long.parseLong(siteId));
			if (site != null) {
				List<LiteOutboundPrefix> preList = UCDBSite.getOutboundPrefixList(ctx, site.getId());
				if (preList != null && preList.size() > 1) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * On newer servers the user's own prefix for the selected site wins, even if its prefix text
	 * is null; otherwise the site's outbound prefix is used, and "0" when the site is not in the
	 * database.
	 */
	public static String getOutboundPrefix(Context ctx) {
		long sitId = PreferencesUtil.getSipUsePbxSite(ctx);
		if(ApiVersion.isApi14Later(ctx)) {
			LiteOutboundPrefix pre = ContactManager.getMySelfOutboundPrefix(ctx, sitId);
			if(pre != null) {
				return pre.getPrefix();
			}
		}
		
		LiteSite site = UCDBSite.getSite(ctx, sitId);

		if (site != null) {
			return site.getOutboundPrefix(); 
		}else {
			return "0";
		}
	}
	
	/**
	 * Older servers take the meetme prefix from a stored preference instead of prefix records.
	 */
	public static String getMeetmePrefix(Context ctx) {
		if(ApiVersion.isApi14Later(ctx)) {
			return getMeetmePrefixNew(ctx);
		}
		return PreferencesUtil.getMeetmePrefixOld(ctx);
	} 
	
	/**
	 * Returns "8" when the current user has no prefix record for the selected site.
	 */
	private static String getMeetmePrefixNew(Context ctx) {
		long sitId = PreferencesUtil.getSipUsePbxSite(ctx);
		LiteOutboundPrefix pre = ContactManager.getMySelfOutboundPrefix(ctx, sitId);
		if(pre != null) {
			return pre.getMeetmePrefix();
		} else {
			return "8";
		}
	}

}
