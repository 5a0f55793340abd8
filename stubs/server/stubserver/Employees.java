// Part of the company-server stand-in: employee.* (address book sync, sites, profile, voice settings, SIP account, devices).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

class Employees {
	static void register() {
		Commands.add("employee.getAddressBookScope", Employees::scope);
		Commands.add("employee.addExtraAddressBookByJids", Employees::addExtra);
		Commands.add("employee.getEmployeeListByPage", Employees::page);
		Commands.add("employee.getEmployeeListByIds", c -> {
			JsonArray out = new JsonArray();
			for (String id : String.valueOf(c.str("ids")).split(",")) {
				JsonObject emp = c.st.employee(Long.parseLong(id.trim()));
				if (emp != null) {
					out.add(c.st.contact(emp, c.emp()));
				}
			}
			return out;
		});
		Commands.add("employee.getEmployeeByJids", c -> {
			JsonArray found = new JsonArray();
			JsonArray bad = new JsonArray();
			for (String jid : String.valueOf(c.str("jids")).split(",")) {
				JsonObject emp = c.st.employeeBy("jid", jid.trim());
				if (emp != null) {
					found.add(c.st.contact(emp, c.emp()));
				} else {
					bad.add(jid.trim());
				}
			}
			JsonObject d = new JsonObject();
			d.add("contactList", found);
			d.add("badJidList", bad);
			return d;
		});
		Commands.add("employee.getAllSiteList", c -> c.st.list("sites"));
		Commands.add("employee.getMySiteList", Employees::mySites);
		Commands.add("employee.getOutboundPrefixList", c -> c.st.list("outboundPrefixes"));
		Commands.add("employee.getAllDepartmentList", c -> c.st.list("departments"));
		Commands.add("employee.getLocation", c -> c.st.list("locations"));
		Commands.add("employee.getCompanyName", c -> {
			JsonObject d = new JsonObject();
			d.add("companyName", c.st.data.getAsJsonObject("enterprise").get("name"));
			return d;
		});
		Commands.add("employee.getVoiceConfig", c -> voiceConfig(c.emp()));
		Commands.add("employee.updateVoiceConfigNew", c -> {
			JsonObject vc = voiceConfig(c.emp());
			c.para.entrySet().forEach(e -> vc.add(e.getKey(), e.getValue()));
			vc.remove("dialogOpen");
			return c.changed("VOICE_CONFIG", "UPD", c.emp().get("id").getAsString(), vc, true);
		});
		Commands.add("employee.setDNDFlagOn", c -> dnd(c, true));
		Commands.add("employee.setDNDFlagOff", c -> dnd(c, false));
		Commands.add("employee.getSipAccount", c -> {
			if (c.emp().has("sip")) {
				c.conn.push("SipAccountInfoEvent", c.emp().get("sip"));
			}
			return null;
		});
		Commands.add("employee.updatePassword", c -> {
			c.emp().addProperty("password", c.str("password"));
			c.emp().remove("passwordRemainingDays");
			return null;
		});
		Commands.add("employee.updatePersonalGender", c -> profile(c, "gender", new String[]{"OTHERS", "MALE", "FEMALE"}[(int) c.num("gender", 0)]));
		Commands.add("employee.updatePersonalBirthday", c -> profile(c, "birthDayStr", c.str("birthday")));
		Commands.add("employee.updatePersonalBirthdayHideType", c -> profile(c, "birthdayHideType", new String[]{"NONE", "YEAR", "ALL"}[(int) c.num("birthdayHideType", 1)]));
		Commands.add("employee.updatePersonalPhonesNew", c -> {
			c.emp().add("telephones", c.para.get("phones"));
			return profile(c, "lastUpdateTime", null);
		});
		Commands.add("employee.changePersonalPhoto", c -> {
			c.st.files.put("photo-employee-" + c.empId(), Base64.getMimeDecoder().decode(c.str("photoString")));
			c.emp().addProperty("photoFlag", true);
			c.emp().addProperty("personalPhotoTimestamp", System.currentTimeMillis());
			profile(c, "lastUpdateTime", null);
			return new JsonObject();
		});
		Commands.add("employee.updateOutboundPrefix", c -> {
			for (JsonElement e : c.emp().getAsJsonArray("outboundPrefixList")) {
				e.getAsJsonObject().addProperty("outboundPrefixId", c.num("outboundPrefixId", -1));
			}
			return profile(c, "lastUpdateTime", null);
		});
		Commands.add("employee.getLoginDeviceList", c -> {
			JsonArray out = new JsonArray();
			for (Conn conn : Conn.ALL) {
				if (conn.emp == c.emp()) {
					JsonObject d = new JsonObject();
					for (String key : new String[]{"deviceName", "deviceUniqueId", "appType", "productType", "loginSip"}) {
						d.add(key, conn.login.get(key));
					}
					out.add(d);
				}
			}
			return out;
		});
		Commands.add("employee.removeLoginDeviceList", c -> {
			String ids = String.valueOf(c.str("deviceUniqueIdList"));
			for (Conn conn : Conn.ALL) {
				if (conn.emp == c.emp() && conn != c.conn && conn.login.has("deviceUniqueId")
						&& ids.contains("\"" + conn.login.get("deviceUniqueId").getAsString() + "\"")) {
					c.changed("MOBILE_DEVICE", "FORCE_LOGOUT", conn.login.get("deviceUniqueId").getAsString(), null, true);
					conn.emp = null;
				}
			}
			return null;
		});
		Commands.add("employee.matchEmployeeByIncomingPhoneNo", Employees::match);
		Commands.add("employee.matchEmployeeByOutgoingPhoneNo", Employees::match);
		Commands.add("employee.getPhoneStatusWithType", c -> byStatus(c.st.list("employees"), "id", Employees::phoneStatus));
		// a location's phone is the phone system's part: the status the data file gives it, else off line
		Commands.add("employee.getLocationPhoneStatusWithType", c -> byStatus(c.st.list("locations"), "jid",
				l -> l.has("phoneStatus") ? l.get("phoneStatus").getAsString() : "OFF_LINE"));
		Commands.lists("employee.getDeletedJidList");
	}

	/**
	 * First sync pages by id after startId; later syncs page by (lastUpdateTime, id) after timeStamp/lastEmpId.
	 * Each ends with an empty page.
	 */
	private static JsonElement page(Call c) {
		List<JsonObject> all = new ArrayList<>();
		c.st.list("employees").forEach(e -> all.add(e.getAsJsonObject()));
		long size = c.num("pageSize", 100);
		JsonArray out = new JsonArray();
		if (c.para.has("startId")) {
			long startId = c.num("startId", -1);
			all.sort(Comparator.comparingLong(e -> e.get("id").getAsLong()));
			for (JsonObject e : all) {
				if (e.get("id").getAsLong() > startId && out.size() < size) {
					out.add(c.st.contact(e, c.emp()));
				}
			}
		} else {
			long ts = c.num("timeStamp", -1);
			long lastId = c.num("lastEmpId", -1);
			all.sort(Comparator.<JsonObject>comparingLong(e -> e.get("lastUpdateTime").getAsLong()).thenComparingLong(e -> e.get("id").getAsLong()));
			for (JsonObject e : all) {
				long t = e.get("lastUpdateTime").getAsLong();
				if ((t > ts || (lastId >= 0 && t == ts && e.get("id").getAsLong() > lastId)) && out.size() < size) {
					out.add(c.st.contact(e, c.emp()));
				}
			}
		}
		return out;
	}

	static JsonArray mySites(Call c) {
		JsonArray out = new JsonArray();
		if (c.emp().has("mySiteIds")) {
			for (JsonElement id : c.emp().getAsJsonArray("mySiteIds")) {
				out.add(State.find(c.st.list("sites"), "id", id.getAsString()));
			}
		}
		return out;
	}

	private static JsonObject voiceConfig(JsonObject emp) {
		if (!emp.has("voiceConfig")) {
			emp.add("voiceConfig", new JsonObject());
		}
		return emp.getAsJsonObject("voiceConfig");
	}

	/** The company's address-book scope with the employees this one's chats added to it. */
	static JsonObject scope(Call c) {
		JsonObject scope = c.st.data.getAsJsonObject("addressbookScope").deepCopy();
		if (c.emp().has("extraAddressBook")) {
			JsonObject extra = c.emp().getAsJsonObject("extraAddressBook");
			scope.getAsJsonArray("extraEmployeeIdList").addAll(extra.getAsJsonArray("ids"));
			scope.add("addressBookUpdateTime", extra.get("time"));
		}
		return scope;
	}

	/** Adds the employees of the jids to this one's address book; unknown jids come back as badJidList. */
	private static JsonElement addExtra(Call c) {
		JsonObject extra = c.emp().has("extraAddressBook") ? c.emp().getAsJsonObject("extraAddressBook") : new JsonObject();
		JsonArray ids = extra.has("ids") ? extra.getAsJsonArray("ids") : new JsonArray();
		JsonArray bad = new JsonArray();
		for (String jid : String.valueOf(c.str("jids")).split(",")) {
			JsonObject emp = c.st.employeeBy("jid", jid.trim());
			if (emp == null) {
				bad.add(jid.trim());
			} else if (!ids.contains(emp.get("id"))) {
				ids.add(emp.get("id"));
				extra.add("ids", ids);
				extra.addProperty("time", System.currentTimeMillis());
				c.emp().add("extraAddressBook", extra);
			}
		}
		JsonObject d = new JsonObject();
		d.add("badJidList", bad);
		return d;
	}

	/** The items' ids (idKey) by phone status, as {"phoneStatus", "ids": "1,2"}. */
	private static JsonArray byStatus(JsonArray items, String idKey, Function<JsonObject, String> statusOf) {
		Map<String, List<String>> ids = new TreeMap<>();
		for (JsonElement e : items) {
			ids.computeIfAbsent(statusOf.apply(e.getAsJsonObject()), k -> new ArrayList<>()).add(e.getAsJsonObject().get(idKey).getAsString());
		}
		JsonArray out = new JsonArray();
		ids.forEach((status, list) -> {
			JsonObject o = new JsonObject();
			o.addProperty("phoneStatus", status);
			o.addProperty("ids", String.join(",", list));
			out.add(o);
		});
		return out;
	}

	/** DND when set, MOBILE while the app is logged in, else OFF_LINE. */
	private static String phoneStatus(JsonObject emp) {
		if (emp.has("voiceConfig") && emp.getAsJsonObject("voiceConfig").has("dndFlag") && emp.getAsJsonObject("voiceConfig").get("dndFlag").getAsBoolean()) {
			return "DND";
		}
		return Conn.ALL.stream().anyMatch(conn -> conn.emp == emp) ? "MOBILE" : "OFF_LINE";
	}

	private static JsonElement dnd(Call c, boolean on) {
		voiceConfig(c.emp()).addProperty("dndFlag", on);
		JsonObject status = new JsonObject();
		status.addProperty("type", "EMP_PHONE_STATUS");
		status.addProperty("reason", "UPD");
		status.addProperty("ids", c.emp().get("id").getAsString());
		status.add("extra", new JsonObject());
		status.getAsJsonObject("extra").addProperty("phoneStatus", phoneStatus(c.emp()));
		Conn.pushAll("DataChangeEvent", status);
		JsonObject extra = new JsonObject();
		extra.addProperty("dndFlag", on);
		return c.changed("DND", "UPD", c.emp().get("id").getAsString(), extra, true);
	}

	/** Sets one profile field, stamps the record and tells every connection to fetch it again. */
	private static JsonElement profile(Call c, String key, String value) {
		if (value != null) {
			c.emp().addProperty(key, value);
		}
		c.emp().addProperty("lastUpdateTime", System.currentTimeMillis());
		JsonObject event = new JsonObject();
		event.addProperty("type", "EMP");
		event.addProperty("reason", "UPD");
		event.addProperty("ids", c.emp().get("id").getAsString());
		Conn.pushAll("DataChangeEvent", event);
		return null;
	}

	private static JsonElement match(Call c) {
		String number = String.valueOf(c.str("phoneNumber"));
		for (JsonElement e : c.st.list("employees")) {
			JsonObject emp = e.getAsJsonObject();
			if (number.equals(emp.get("ext").getAsString()) || emp.has("telephones") && emp.get("telephones").toString().contains("\"" + number + "\"")) {
				return c.st.contact(emp, c.emp());
			}
		}
		return new JsonObject();
	}
}
