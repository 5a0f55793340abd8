// Part of the company-server stand-in: an account's phone devices with their ring flags, and the SIP line and PBX site each login uses.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class Settings {
	/** Per employee id: the sites with their devices as the app reads them, as the app last sent them. */
	private static final Map<Long, JsonArray> DEVICES = new ConcurrentHashMap<>();

	static void register() {
		Commands.add("employee.getDeviceInfosAllSite", c -> devices(c).deepCopy());
		Commands.add("employee.updateDeviceInfosAllSite", c -> {
			DEVICES.put(c.empId(), c.para.getAsJsonArray("sites"));
			return c.changed("DEVICE_INFO", "UPD", c.emp().get("id").getAsString(), null, false);
		});
		Commands.add("employee.updateLoginSite", c -> {
			if (State.find(Employees.mySites(c), "id", c.str("loginSiteId")) == null) {
				return c.fail(-1, "Not a site of this account");
			}
			c.conn.login.add("loginSiteId", c.para.get("loginSiteId"));
			return null;
		});
		Commands.add("employee.updateLoginSip", c -> {
			c.conn.login.add("loginSip", c.para.get("loginSip"));
			return c.changed("MOBILE_DEVICE", "UPD", c.conn.login.get("deviceUniqueId").getAsString(), null, true);
		});
	}

	/** At first the account's own SIP line on its site, registered, ringing in and out. */
	private static JsonArray devices(Call c) {
		return DEVICES.computeIfAbsent(c.empId(), id -> {
			JsonArray sites = new JsonArray();
			if (c.emp().has("sip")) {
				JsonObject device = new JsonObject();
				device.add("deviceId", c.emp().getAsJsonObject("sip").get("userName"));
				device.addProperty("deviceType", 1);
				device.addProperty("registerFlag", true);
				device.addProperty("ringInFlag", true);
				device.addProperty("ringOutFlag", true);
				JsonArray infos = new JsonArray();
				infos.add(device);
				JsonObject site = new JsonObject();
				site.add("siteId", c.emp().get("siteId"));
				site.add("deviceInfos", infos);
				sites.add(site);
			}
			return sites;
		});
	}
}
