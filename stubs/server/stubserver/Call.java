// Part of the company-server stand-in: one websocket command being answered.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class Call {
	final Conn conn;
	final State st;
	final String cmd;
	final JsonObject para;
	int code = 0;
	String info;
	long timestamp = System.currentTimeMillis();

	Call(Conn conn, State st, String cmd, JsonObject para) {
		this.conn = conn;
		this.st = st;
		this.cmd = cmd;
		this.para = para;
	}

	/** The logged-in employee of this connection. */
	JsonObject emp() {
		return conn.emp;
	}

	long empId() {
		return conn.emp.get("id").getAsLong();
	}

	String str(String key) {
		return para.has(key) && !para.get(key).isJsonNull() ? para.get(key).getAsString() : null;
	}

	long num(String key, long def) {
		return para.has(key) ? para.get(key).getAsLong() : def;
	}

	/** A DataChangeEvent about this employee's own data, to its other connections (and to this one when asked). */
	JsonElement changed(String type, String reason, String ids, JsonObject extra, boolean alsoThis) {
		JsonObject event = new JsonObject();
		event.addProperty("type", type);
		event.addProperty("reason", reason);
		event.addProperty("ids", ids);
		if (extra != null) {
			event.add("extra", extra);
		}
		for (Conn other : Conn.ALL) {
			if (other.emp == conn.emp && (alsoThis || other != conn)) {
				other.push("DataChangeEvent", event);
			}
		}
		return null;
	}

	JsonElement fail(int code, String info) {
		this.code = code;
		this.info = info;
		return null;
	}
}
