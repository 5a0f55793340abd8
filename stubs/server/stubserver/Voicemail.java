// Part of the company-server stand-in: record.* (voicemails, group 0, and personal recordings, group 1, of each employee), and voicemails being left.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

public class Voicemail {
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

	/**
	 * The phone system's part, which a test plays: a caller has left the logged-in account a
	 * voicemail. It is listed, announced (CONFERENCE_RECORD) and reaches the account as a voicemail
	 * chat event.
	 */
	public static void left(String account, String number, int seconds) throws IOException {
		Conn conn = PhoneSystem.conn(account);
		State st = conn.st;
		synchronized (st) {
			long id = st.nextId();
			long end = System.currentTimeMillis();
			JsonObject caller = st.employeeBy("ext", number);
			st.files.put("vm-" + id + ".wav", State.content("wav"));
			JsonObject vm = new JsonObject();
			vm.addProperty("id", id);
			vm.addProperty("startTime", end - seconds * 1000L);
			vm.addProperty("endTime", end);
			vm.addProperty("read", false);
			vm.addProperty("listen", false);
			vm.addProperty("url", st.base() + "/ucrm/file/downloadFile?k=vm-" + id + ".wav");
			vm.addProperty("callerType", caller != null ? "EMPLOYEE" : "OUTSIDE");
			vm.addProperty("callerIdNumber", number);
			vm.addProperty("callerDbId", caller != null ? caller.get("id").getAsString() : "");
			vm.addProperty("callerSite", "1");
			vm.addProperty("callerIdName", caller != null ? caller.get("dispName").getAsString() : "");
			vm.addProperty("duration", seconds);
			vm.addProperty("packetId", "vm-" + id);
			JsonObject item = vm.deepCopy();
			item.add("owner", conn.emp.get("id"));
			item.addProperty("group", 0);
			st.list("voicemails").add(item);
			long owner = conn.emp.get("id").getAsLong();
			Conn.pushTo(owner, "DataChangeEvent", PhoneSystem.change("CONFERENCE_RECORD", "INS", id));
			JsonObject props = new JsonObject();
			props.addProperty("message_type", 1005);
			props.add("vm", vm);
			JsonObject d = new JsonObject();
			d.addProperty("packetId", "vm-" + id);
			d.addProperty("fromJid", caller != null ? caller.get("jid").getAsString() : PhoneSystem.OUTSIDE_JID);
			d.addProperty("text", number);
			d.addProperty("timestamp", end);
			d.add("props", props);
			Chat.store(st, owner, "notifyTextMsgReceived", d, false);
		}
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
