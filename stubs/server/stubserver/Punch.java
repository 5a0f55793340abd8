// Part of the company-server stand-in: punch.* (punch in/out at a work station, once per type and day).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;

class Punch {
	static void register() {
		Commands.add("punch.fetchServerTime", c -> {
			JsonObject d = new JsonObject();
			d.addProperty("punchSystemTime", System.currentTimeMillis());
			return d;
		});
		Commands.add("punch.punchInOut", c -> {
			long time = c.num("punchTime", System.currentTimeMillis());
			for (JsonElement e : c.st.owned("punches", c.empId())) {
				JsonObject p = e.getAsJsonObject();
				if (p.get("punchType").getAsLong() == c.num("punchType", -1) && day(p.get("punchTime").getAsLong()).equals(day(time))) {
					return c.fail(-1, "Already punched");
				}
			}
			JsonObject station = State.find(c.st.list("workStations"), "id", c.str("workStationId"));
			JsonObject p = new JsonObject();
			p.addProperty("id", c.st.nextId());
			p.add("punchType", c.para.get("punchType"));
			p.add("areaId", c.para.get("workStationId"));
			p.add("areaCode", station != null ? station.get("name") : null);
			p.add("latitude", c.para.get("latitude"));
			p.add("longitude", c.para.get("longitude"));
			p.add("wifiSSID", c.para.get("wifiSSID"));
			p.add("wifiMacAddress", c.para.get("wifiMacAddress"));
			p.addProperty("punchTime", time);
			JsonObject stored = p.deepCopy();
			stored.addProperty("owner", c.empId());
			c.st.list("punches").add(stored);
			c.changed("PUNCH_IN_OUT", "INS", p.get("id").getAsString(), null, false);
			return p;
		});
		Commands.add("punch.fetchPunchInfo", c -> {
			JsonArray list = new JsonArray();
			for (JsonElement e : State.without(c.st.owned("punches", c.empId()), "owner")) {
				if (e.getAsJsonObject().get("punchTime").getAsLong() > c.num("timeStamp", -1)) {
					list.add(e);
				}
			}
			JsonObject d = new JsonObject();
			d.add("punchList", list);
			return d;
		});
		Commands.add("punch.clearReminderFlag", c -> null);
		Commands.lists("punch.fetchPunchDeletedList");
	}

	private static String day(long time) {
		return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate().toString();
	}
}
