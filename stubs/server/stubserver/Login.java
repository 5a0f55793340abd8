// Part of the company-server stand-in: login.auth, logout.auth and the session's system.* settings.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

class Login {
	/** Codes the app maps to its own texts (FragmentAccount): 1 account, 2 enterprise number, 3 disabled, 4 locked, 6 password. */
	static void register() {
		Commands.add("login.auth", Login::login);
		Commands.add("logout.auth", c -> {
			JsonObject d = new JsonObject();
			d.addProperty("result", "OK");
			c.conn.emp = null;
			return d;
		});
		Commands.add("system.setDataChangeEventFilter", c -> null);
		Commands.add("system.changeLocale", c -> null);
		Commands.add("system.getVoiceLanguageList", c -> c.st.list("languages"));
	}

	private static JsonElement login(Call c) {
		State st = c.st;
		String no = c.str("enterpriseNo");
		if (no != null && !no.equalsIgnoreCase(st.data.getAsJsonObject("enterprise").get("no").getAsString())) {
			return c.fail(2, "Enterprise number not found");
		}
		JsonObject emp = st.employeeBy("account", String.valueOf(c.str("username")));
		if (emp == null) {
			return c.fail(1, "Account not found");
		}
		if (!emp.get("password").getAsString().equals(c.str("password"))) {
			return c.fail(6, "Wrong password");
		}
		if (emp.has("disabled") && emp.get("disabled").getAsBoolean()) {
			return c.fail(3, "Account disabled");
		}
		if (emp.has("locked") && emp.get("locked").getAsBoolean()) {
			return c.fail(4, "Account locked");
		}
		c.conn.emp = emp;
		c.conn.sessionId = UUID.randomUUID().toString();
		c.conn.login = c.para;

		JsonObject d = new JsonObject();
		d.addProperty("result", emp.get("account").getAsString());
		d.addProperty("sessionId", c.conn.sessionId);
		d.addProperty("loginLogId", c.conn.sessionId);
		d.add("userProfile", st.contact(emp, emp));
		d.addProperty("companyName", st.data.getAsJsonObject("enterprise").get("name").getAsString());
		for (String key : new String[]{"tenantId", "serverVersion", "api", "authOption", "tenantPhotoTime", "functionInfo", "outboundFilterEnabled"}) {
			if (st.data.has(key)) {
				d.add(key, st.data.get(key));
			}
		}
		d.addProperty("accessKey", "ak-" + emp.get("id").getAsString() + "-" + c.conn.sessionId);
		d.add("addressbookScope", Employees.scope(c));
		d.add("permission", emp.has("permission") ? emp.get("permission") : new JsonObject());
		d.add("myLicenseList", emp.has("myLicenseList") ? emp.get("myLicenseList") : new JsonArray());
		d.add("mySiteList", Employees.mySites(c));
		d.addProperty("punchWorkStations", st.list("workStations").toString());
		d.addProperty("punchSystemTime", System.currentTimeMillis());
		d.addProperty("reminderExpiredType", emp.has("passwordRemainingDays") ? 2 : 0);
		if (emp.has("passwordRemainingDays")) {
			d.add("passwordRemainingDays", emp.get("passwordRemainingDays"));
		}
		return d;
	}
}
