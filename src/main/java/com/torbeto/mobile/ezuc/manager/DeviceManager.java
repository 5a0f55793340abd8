/*
 * Reads, rewrites and compares the per-site device list and the login-device list, both kept as
 * JSON strings in preferences. Device JSON is an array of sites, each with a siteId and a
 * deviceInfos array, and is parsed into a map from site id to Device objects. Login-device JSON is
 * a flat array parsed into LoginDeviceItem objects. updateLoginDeviceList and updateDeviceInfoList
 * store new server data, find devices not in the last stored copy, count online devices, and from
 * that set the multi-login alert flag and post events. updateDeviceInfos toggles ring flags on one
 * device and sends the rebuilt array to the server, and getLoginDeviceItemList merges both lists
 * for display.
 */
package com.torbeto.mobile.ezuc.manager;

import android.content.Context;
import android.util.Log;

import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Device;
import com.torbeto.mobile.ezuc.bean.LoginDeviceItem;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManager
{
	/**
	 * JSON keys shared by the parsers and getDeviceArray, so the rebuilt array uses the same names
	 * the parser reads.
	 */
	private static final String KEY_SITEID = "siteId";
	private static final String KEY_DEVICEINFO = "deviceInfos";
	private static final String KEY_REGISTERED = "registerFlag";
	private static final String KEY_RINGIN = "ringInFlag";
	private static final String KEY_RINGOUT = "ringOutFlag";
	private static final String KEY_DEVICEID = "deviceId";
	private static final String KEY_DEVICETYPE = "deviceType";
	private static final String KEY_DEVICE_DESCR = "descr";

	public synchronized static Map<Long, List<Device>> getDeviceInfos(Context context)
	{
		String json = PreferencesUtil.getLoginDevicesInfo(context);
		return parseDeviceInfo(json);
	}

	/**
	 * A blank string gives an empty map. Sites whose deviceInfos is missing or empty get no entry,
	 * and a repeated siteId keeps the last one. A JSON error stops parsing but returns the sites
	 * already added.
	 */
	private synchronized static Map<Long, List<Device>> parseDeviceInfo(String deviceViewJSON)
	{
		Map<Long, List<Device>> result = new HashMap<Long, List<Device>>();

		if (StringUtils.isBlank(deviceViewJSON))
		{
			return result;
		}

		try
		{
			JSONArray deviceArray = new JSONArray(deviceViewJSON);
			int size = deviceArray.length();

			for (int i = 0; i < size; i++)
			{
				JSONObject deviceObj = deviceArray.getJSONObject(i);
				long siteId = deviceObj.getLong(KEY_SITEID);

				if (deviceObj.has(KEY_DEVICEINFO))
				{
					JSONArray tmp = deviceObj.getJSONArray(KEY_DEVICEINFO);
					if (tmp.length() > 0)
					{
						ArrayList<Device> devicelist = parseSingleSiteDeviceInfo(tmp, siteId);
						result.put(siteId, devicelist);
					}
				}
			}

		} catch (JSONException e)
		{
			Log.e("DeviceManager", "parseDeviceInfo", e);
		}

		return result;
	}

	/**
	 * Every field except descr is required. A missing or mistyped field ends the loop, and the
	 * devices parsed so far are returned.
	 */
	private synchronized static ArrayList<Device> parseSingleSiteDeviceInfo(JSONArray deviceInfo, long siteId)
	{
		ArrayList<Device> list = new ArrayList<Device>();
		if (deviceInfo == null)
		{
			return list;
		}

		try
		{
			int size = deviceInfo.length();

			for (int i = 0; i < size; i++)
			{
				JSONObject deviceInfoObj = (JSONObject) deviceInfo.get(i);
				boolean isRegistered = deviceInfoObj.getBoolean(KEY_REGISTERED);
				boolean isRingIn = deviceInfoObj.getBoolean(KEY_RINGIN);
				boolean isRingOut = deviceInfoObj.getBoolean(KEY_RINGOUT);
				String deviceId = deviceInfoObj.getString(KEY_DEVICEID);
				int deviceType = deviceInfoObj.getInt(KEY_DEVICETYPE);
				String descr;
				if (deviceInfoObj.has(KEY_DEVICE_DESCR))
				{
					descr = deviceInfoObj.getString(KEY_DEVICE_DESCR);
				}
				else
				{
					descr = "";
				}

				// Description of type-1 devices drops its trailing "-xx" suffix
				if (1 == deviceType && StringUtils.isNotBlank(descr))
				{
					// Only the last dash is cut: "Desk-A-01" becomes "Desk-A", and a description
					// with no dash is kept whole.
					int index = descr.lastIndexOf("-");
					if (index != -1)
					{
						descr = descr.substring(0, index);
					}
				}

				Device item = new Device();
				item.setDeviceId(deviceId);
				item.setDescr(descr);
				item.setDeviceType(deviceType);
				item.setRegistered(isRegistered);
				item.setRingIn(isRingIn);
				item.setRingOut(isRingOut);
				item.setSiteId(siteId);

				list.add(item);
			}

		} catch (JSONException e)
		{
			Log.e("DeviceManager", "parseSingleSiteDeviceInfo", e);
		}
		return list;
	}

	/**
	 * Flips both ring flags of the device whose id equals deviceId, in every site where it
	 * appears, then serializes all sites and sends them through WebAgent. Preferences are not
	 * rewritten here. A null deviceId matches nothing, so the unchanged list is sent.
	 */
	public synchronized static void updateDeviceInfos(Context context, String deviceId)
	{
		Map<Long, List<Device>> deviceInfos = DeviceManager.getDeviceInfos(context);
		Iterator<Long> sites = deviceInfos.keySet().iterator();
		Long site;
		List<Device> deviceInfo;
		Device info;

		JSONArray defaultSiteidArry = new JSONArray();
		JSONObject temp;
		JSONArray tmp;
		try
		{
			while (sites.hasNext())
			{
				site = sites.next();
				temp = new JSONObject();
				temp.put(KEY_SITEID, site.longValue());
				deviceInfo = deviceInfos.get(site);
				for (int j = 0; deviceInfo != null && j < deviceInfo.size(); j++)
				{
					info = deviceInfo.get(j);
					if (info.getDeviceId() != null && deviceId != null && info.getDeviceId().equals(deviceId))
					{
						info.setRingIn(!info.isRingIn());
						info.setRingOut(!info.isRingOut());
					}
				}
				// Sites follow the map's key order, which for a HashMap is unspecified.
				tmp = deviceInfo != null ? DeviceManager.getDeviceArray(deviceInfo) : new JSONArray();
				temp.put(KEY_DEVICEINFO, tmp);
				defaultSiteidArry.put(temp);
			}

			WebAgent.getInstance(context).updateDeviceInfo(defaultSiteidArry.toString());

		} catch (JSONException e)
		{
			Log.e("DeviceManager", "saveChange", e);
		}
	}

	/**
	 * Writes id, type, ring flags and registration for each device; the caller writes siteId one
	 * level up.
	 */
	private synchronized static JSONArray getDeviceArray(List<Device> deviceInfos)
	{
		JSONArray result = new JSONArray();
		try
		{
			Device info;
			JSONObject temp;
			for (Iterator<Device> iterator = deviceInfos.iterator(); iterator.hasNext();)
			{
				info = iterator.next();

				temp = new JSONObject();
				temp.put(KEY_DEVICEID, info.getDeviceId());
				temp.put(KEY_DEVICETYPE, info.getDeviceType());
				temp.put(KEY_RINGIN, info.isRingIn());
				temp.put(KEY_RINGOUT, info.isRingOut());
				temp.put(KEY_REGISTERED, info.isRegistered());
				result.put(temp);
			}
		} catch (JSONException e)
		{
			Log.e("DeviceManager", "getDeviceArray", e);
		}

		return result;
	}

	/**
	 * obj is the new login-device JSON, and its string form replaces the stored copy. The old copy
	 * is read before the overwrite so the two can be compared.
	 */
	public synchronized static void updateLoginDeviceList(Context context, Object obj)
	{
		if(obj==null){
			return;
		}
		// online starts as the number of distinct registered type-0 devices in the stored device
		// info. Each login device whose id differs, ignoring case, from this device's id adds one.
		// Example: two such devices plus login devices {self, X} gives 3.
		int online = getDeviceIdSet(DeviceManager.parseDeviceInfo(PreferencesUtil.getLoginDevicesInfo(context)))
				.size();
		String currentDevice = PreferencesUtil.getDeviceId(context);

		Set<String> oldLoginDeviceIdSet =
				getDeviceIdSet(getLoginDeviceItemListByStr(PreferencesUtil.getString(context, "LOGIN_DEVICES", "")));

		PreferencesUtil.putString(context, "LOGIN_DEVICES", obj.toString());
		List<LoginDeviceItem> list = getLoginDeviceItemListByStr(obj.toString());

		List<LoginDeviceItem> loginDeviceItems = new ArrayList<LoginDeviceItem>();
		LoginDeviceItem loginDevice;
		for (int i = 0; list != null && i < list.size(); i++)
		{
			loginDevice = list.get(i);
			String deviceId = loginDevice.getDeviceUniqueId();
			if (!currentDevice.equalsIgnoreCase(deviceId))
			{
				online++;
			}


			// A login device is reported only if its id was absent from the previous stored list.
			boolean challengeLogin = !oldLoginDeviceIdSet.contains(deviceId);
            // The current device ID should not exist in the concurrent login conflict list.
            if (currentDevice.equalsIgnoreCase(deviceId)) {
                 challengeLogin = false;
            }

			if (challengeLogin)
			{
				loginDeviceItems.add(loginDevice);
			}
		}

		// New devices raise the alert flag. The flag is cleared only when nothing is online, so
		// otherwise it keeps its earlier value. The count is posted with the second event in every
		// case.
		if (!loginDeviceItems.isEmpty())
		{
			PreferencesUtil.setMultiLoginAlertFlag(context, true);
			EventBus.getDefault().post(new EventBusMessage(2004, Integer.valueOf(online)));
		}
		else if (online == 0)
		{
			PreferencesUtil.setMultiLoginAlertFlag(context, false);
		}

		EventBus.getDefault().post(new EventBusMessage(2005, Integer.valueOf(online)));
	}

	/**
	 * Same flow as updateLoginDeviceList, but new devices are found in the device info instead of
	 * the login list, and the stored login list is counted as it is.
	 */
	public synchronized static void updateDeviceInfoList(Context context, JSONArray newDeviceInfoJson)
	{
		if (newDeviceInfoJson == null)
		{
			return;
		}

		Set<String> oldDeviceIdSet = getDeviceIdSet(parseDeviceInfo(PreferencesUtil.getLoginDevicesInfo(context)));
		Set<String> newDeviceIdSet = getDeviceIdSet(parseDeviceInfo(newDeviceInfoJson.toString()));

		int online = newDeviceIdSet.size();
		// Intersection of old and new ids; removing it from the new set leaves ids that just
		// appeared. Example: old {A,B} and new {B,C} give intersection {B} and newly seen {C},
		// with online starting at 2, because online is taken before the removal.
		Set<String> diffSet = new HashSet<String>(oldDeviceIdSet);
		diffSet.retainAll(newDeviceIdSet);
		newDeviceIdSet.removeAll(diffSet);

		PreferencesUtil.setLoginDevicesInfo(context, newDeviceInfoJson.toString());
		// Reads the ring-out flag of this app's SIP device from the new array, not from
		// preferences.
		setIsMakeCallRingMe(context, newDeviceInfoJson);

		String currentDevice = PreferencesUtil.getDeviceId(context);
		List<LoginDeviceItem> list = getLoginDeviceItemListByStr(PreferencesUtil.getString(context, "LOGIN_DEVICES", ""));

		for (int i = 0; list != null && i < list.size(); i++)
		{
			LoginDeviceItem loginDevice = list.get(i);
			String deviceId = loginDevice.getDeviceUniqueId();
			if (!currentDevice.equalsIgnoreCase(deviceId))
			{
				online++;
			}
		}

		if (!newDeviceIdSet.isEmpty())
		{
			PreferencesUtil.setMultiLoginAlertFlag(context, true);
			EventBus.getDefault().post(new EventBusMessage(2004, Integer.valueOf(online)));
		}
		else if (online == 0)
		{
			PreferencesUtil.setMultiLoginAlertFlag(context, false);
		}

		EventBus.getDefault().post(new EventBusMessage(2005, Integer.valueOf(online)));
	}

	/**
	 * A null list gives an empty set; a null unique id is added as a null element.
	 */
	private static Set<String> getDeviceIdSet(List<LoginDeviceItem> list)
	{
		Set<String> result = null;

		if (list == null)
		{
			result = new HashSet<String>();
			return result;
		}

		result = new HashSet<String>();
		if (!list.isEmpty())
		{
			for (Iterator<LoginDeviceItem> iterator = list.iterator(); iterator.hasNext();)
			{
				LoginDeviceItem item = iterator.next();
				result.add(item.getDeviceUniqueId());
			}
		}

		return result;
	}

	/**
	 * Only registered devices of type 0 are kept. An id present in several sites appears once.
	 */
	private static Set<String> getDeviceIdSet(Map<Long, List<Device>> deviceInfos)
	{
		Set<String> result = null;

		if (deviceInfos == null)
		{
			result = new HashSet<String>();
			return result;
		}

		Set<Long> keySet = deviceInfos.keySet();
		result = new HashSet<String>();

		for (Iterator<Long> iterator = keySet.iterator(); iterator.hasNext();)
		{
			Long siteid = iterator.next();
			List<Device> items = deviceInfos.get(siteid);
			for (int i = 0; items != null && i < items.size(); i++)
			{
				Device item = items.get(i);
				if (item.isRegistered() && item.getDeviceType() == 0)
				{
					result.add(item.getDeviceId());
				}
			}
		}

		return result;
	}

	/**
	 * Blank input gives an empty list, and invalid JSON gives null, which the callers here check
	 * for. Missing fields stay unset, except productType, which defaults to "0".
	 */
	private static List<LoginDeviceItem> getLoginDeviceItemListByStr(String deviceInfo)
	{
		try
		{
			List<LoginDeviceItem> deviceList = new ArrayList<LoginDeviceItem>();

			if (!StringUtils.isBlank(deviceInfo))
			{
				JSONArray jsonArr = new JSONArray(deviceInfo);
				for (int i = 0; i < jsonArr.length(); i++)
				{
					LoginDeviceItem item = new LoginDeviceItem();
					JSONObject obj = jsonArr.getJSONObject(i);
					if (obj.has("deviceName"))
					{
						item.setDeviceName(obj.getString("deviceName"));
					}
					if (obj.has("deviceUniqueId"))
					{
						item.setDeviceUniqueId(obj.getString("deviceUniqueId"));
					}
					if (obj.has("appType"))
					{
						item.setAppType(obj.getString("appType"));
					}
					if (obj.has("loginSip"))
					{
						item.setLoginSipAccount(obj.getString("loginSip"));
					}
					if (obj.has("loginSiteId"))
					{
						item.setLoginSiteId(obj.getLong("loginSiteId"));
					}
					if (obj.has("productType"))
					{
						item.setProductType(obj.getString("productType"));
					}
					else
					{
						item.setProductType("0");
					}
					deviceList.add(item);
				}
			}

			return deviceList;
		} catch (JSONException e)
		{
			Log.e("ContactManager", "parseLoginDeviceJson", e);
		}

		return null;
	}

	private static List<LoginDeviceItem> getCurrentLoginDeviceItemList(Context context)
	{
		return getLoginDeviceItemListByStr(PreferencesUtil.getString(context, "LOGIN_DEVICES", ""));
	}

	/**
	 * Returns the first stored login device with this unique id, or null when none matches or the
	 * stored list cannot be parsed.
	 */
	public static LoginDeviceItem getLoginDeviceData(Context context, String uid)
	{
		List<LoginDeviceItem> loginDeviceItems = getCurrentLoginDeviceItemList(context);
		if (loginDeviceItems != null)
		{
			for (Iterator<LoginDeviceItem> it = loginDeviceItems.iterator(); it.hasNext();)
			{
				LoginDeviceItem item = it.next();
				if (item.getDeviceUniqueId().equals(uid))
				{
					return item;
				}
			}
		}
		return null;
	}

    /**
     * Returns early when the SIP site id is -1 or the SIP user name is blank. Because of the
     * break, only the first site entry with that siteId is examined. In it, a device whose id
     * equals the SIP user name and that has a ringOutFlag sets the preference.
     */
    public static void setIsMakeCallRingMe(Context context, JSONArray newDeviceInfoJson) {

        if (newDeviceInfoJson == null) {
            return;
        }
        long sipSiteId = PreferencesUtil.getSipUsePbxSite(context);
        String sipUser = PreferencesUtil.getSipUserName(context);
        if (sipSiteId == -1 || StringUtils.isBlank(sipUser)) return;

        try {
            int siteSize = newDeviceInfoJson.length();

            for (int i = 0; i < siteSize; i++) {

                JSONObject siteObj = newDeviceInfoJson.getJSONObject(i);

                if (!siteObj.has("siteId") || sipSiteId != siteObj.getLong("siteId")) {
                    continue;
                }

                JSONArray info = siteObj.getJSONArray("deviceInfos");
                int size = info.length();

                JSONObject obj;

                for (int j = 0; j < size; j++) {
                    obj = info.getJSONObject(j);

                    if (obj.has("deviceId") && sipUser.equals(obj.getString("deviceId")) && obj.has("ringOutFlag")) {
                        PreferencesUtil.setMakeCallRingMe(context, obj.getBoolean("ringOutFlag"));
                        Log.d("WebConnectionListener", "===== setIsMakeCallRingMe site:" + sipSiteId + " " + sipUser + " ringOutFlag:" + obj.getBoolean("ringOutFlag"));
                    }
                }

                break;
            }
        } catch (JSONException e) {
            Log.e(DeviceManager.class.getSimpleName(), "ERROR:" + e.getMessage(), e);
        }
    }

	/**
	 * Builds the display list. First come all stored login devices, each linked to the Device
	 * whose id equals its SIP login account. Then one extra hard-phone entry is added per
	 * registered type-0 device.
	 */
	public static List<LoginDeviceItem> getLoginDeviceItemList(Context context)
	{
		List<LoginDeviceItem> result = new ArrayList<LoginDeviceItem>();

		Map<Long, List<Device>> deviceInfos = DeviceManager.getDeviceInfos(context);

		List<LoginDeviceItem> items = getCurrentLoginDeviceItemList(context);
		if (items != null)
		{
			for (int i = 0; i < items.size(); i++)
			{
				LoginDeviceItem item = items.get(i);

				boolean isGetDevice = false;
				if (StringUtils.isNotBlank(item.getLoginSipAccount()))
				{
					Iterator<Long> sites = deviceInfos.keySet().iterator();
					while (sites.hasNext())
					{
						Long site = sites.next();
						List<Device> deviceInfo = deviceInfos.get(site);
						Device info;
						for (int j = 0; deviceInfo != null && j < deviceInfo.size(); j++)
						{
							info = deviceInfo.get(j);
							if (info.getDeviceId() != null && info.getDeviceId().equals(item.getLoginSipAccount()))
							{
								// A login site id of -1 matches the account in any site; otherwise
								// the site ids must be equal. The first match wins and stops both
								// loops.
								if ((item.getLoginSiteId() == -1 || (info.getSiteId() == item.getLoginSiteId())))
								{
									isGetDevice = true;
									item.setDevice(info);
									break;
								}
							}

						}
						if (isGetDevice)
						{
							break;
						}
					}
				}

				result.add(item);
			}
		}

		Long siteid;
		Iterator<Long> sites = deviceInfos.keySet().iterator();
		// Hard-phone names get a "[site] " prefix only when more than one site is stored.
		boolean isShowSiteName = UCDBSite.getAllSites(context).size() > 1 ? true : false;
		while (sites.hasNext())
		{
			siteid = sites.next();
			LiteSite site = SiteManager.getSite(context, siteid);

			List<Device> deviceInfo = deviceInfos.get(siteid);
			Device info;
			for (int j = 0; deviceInfo != null && j < deviceInfo.size(); j++)
			{
				info = deviceInfo.get(j);

				if (info.isRegistered() && info.getDeviceType() == 0)
				{
					// These entries get appType "-1" and a null productType, unlike parsed login
					// items, whose productType defaults to "0".
					LoginDeviceItem item = new LoginDeviceItem();
					item.setProductType(null);
					item.setAppType("-1");
					item.setDeviceUniqueId(info.getDeviceId());
					item.setDevice(info);
					if (isShowSiteName)
					{
						item.setDeviceName("[" + site.getName() + "] " + context.getString(R.string.logindevice_type_hardphone));
					}
					else
					{
						item.setDeviceName(context.getString(R.string.logindevice_type_hardphone));
					}
					result.add(item);
				}

			}
		}

		return result;
	}
}
