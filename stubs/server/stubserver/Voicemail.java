// Part of the company-server stand-in: record.* (voicemails, group 0, and personal recordings, group 1, of each employee).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class Voicemail {
	private static final String[] LISTS = {"VoiceMessage", "PersonalRecord"};
	private static final String[] DELETED = {"vmDeletedList", "prDeletedList"};

	static void register() {
		Commands.add("record.listVoiceMessageAndPersonalReocrd", c -> {
			JsonObject d = new JsonObject();
			for (int group = 0; group < 2; group++) {
				JsonArray items = new JsonArray();
				for (JsonElement e : c.st.owned("voicemails", c.empId())) {
					if (e.getAsJsonObject().get("group").getAsInt() == group) {
						JsonObject item = e.getAsJsonObject().deepCopy();
						item.remove("owner");
						item.remove("group");
						items.add(item);
					}
				}
				d.add(LISTS[group], items);
			}
			return d;
		});
		Commands.add("record.getDeletedVMAndPRList", c -> {
			JsonObject d = new JsonObject();
			for (int group = 0; group < 2; group++) {
				d.add(DELETED[group], c.st.list(DELETED[group]));
			}
			return d;
		});
		Commands.add("record.deleteVoiceMessage", c -> delete(c, 0));
		Commands.add("record.deletePersonalRecord", c -> delete(c, 1));
		Commands.add("record.updateReadStatusForVoiceMessage", c -> read(c));
		Commands.add("record.updateReadStatusForPersonalRecord", c -> read(c));
	}

	private static JsonElement delete(Call c, int group) {
		for (String id : c.str("id").split(",")) {
			JsonObject item = c.st.owned("voicemails", c.empId(), id.trim());
			if (item != null) {
				c.st.list("voicemails").remove(item);
				c.st.list(DELETED[group]).add(id.trim());
			}
		}
		return null;
	}

	private static JsonElement read(Call c) {
		for (String id : c.str("ids").split(",")) {
			JsonObject item = c.st.owned("voicemails", c.empId(), id.trim());
			if (item != null) {
				item.addProperty("read", true);
			}
		}
		return null;
	}
}
