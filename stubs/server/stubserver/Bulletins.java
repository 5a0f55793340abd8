// Part of the company-server stand-in: bulletin.* (published bulletins, read and marked per employee).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

class Bulletins {
	static void register() {
		Commands.add("bulletin.getPublishBulletinList", c -> {
			JsonArray out = new JsonArray();
			for (JsonElement e : c.st.list("bulletins")) {
				JsonObject b = e.getAsJsonObject();
				JsonObject h = new JsonObject();
				for (String key : new String[]{"id", "typeName", "subject", "summary", "start"}) {
					h.add(key, b.get(key));
				}
				h.addProperty("read", set(b, "readBy").contains(new JsonPrimitive(c.empId())));
				h.addProperty("mark", set(b, "markedBy").contains(new JsonPrimitive(c.empId())));
				out.add(h);
			}
			return out;
		});
		Commands.add("bulletin.getBulletinInfo", c -> {
			JsonObject b = State.find(c.st.list("bulletins"), "id", c.str("bulletinId"));
			if (b == null) {
				return c.fail(-1, "Unknown bulletin");
			}
			JsonObject d = new JsonObject();
			for (String key : new String[]{"id", "content", "count", "subjectPhoto", "files"}) {
				if (b.has(key)) {
					d.add(key, b.get(key));
				}
			}
			return d;
		});
		Commands.add("bulletin.makeBulletinAsRead", c -> {
			JsonObject b = State.find(c.st.list("bulletins"), "id", c.str("bulletinId"));
			JsonArray readBy = set(b, "readBy");
			if (!readBy.contains(new JsonPrimitive(c.empId()))) {
				readBy.add(c.empId());
				b.addProperty("count", readBy.size());
			}
			return c.changed("BULLETIN_READ", "UPD", c.str("bulletinId"), null, false);
		});
		Commands.add("bulletin.makeBulletinAsMark", c -> {
			JsonObject b = State.find(c.st.list("bulletins"), "id", c.str("bulletinId"));
			boolean marked = c.para.get("marked").getAsBoolean();
			JsonArray markedBy = set(b, "markedBy");
			markedBy.remove(new JsonPrimitive(c.empId()));
			if (marked) {
				markedBy.add(c.empId());
			}
			JsonObject extra = new JsonObject();
			extra.addProperty("marked", marked);
			return c.changed("BULLETIN_MARK", "UPD", c.str("bulletinId"), extra, false);
		});
		Commands.add("bulletin.getReadCountList", c -> {
			JsonArray out = new JsonArray();
			for (JsonElement e : c.st.list("bulletins")) {
				JsonObject o = new JsonObject();
				o.add("id", e.getAsJsonObject().get("id"));
				o.addProperty("count", set(e.getAsJsonObject(), "readBy").size());
				out.add(o);
			}
			return out;
		});
		Commands.lists("bulletin.getSuppressBulletinList");
	}

	private static JsonArray set(JsonObject b, String key) {
		if (!b.has(key)) {
			b.add(key, new JsonArray());
		}
		return b.getAsJsonArray(key);
	}
}
