// Part of the company-server stand-in: the phone system (calls acknowledged, call logs and records, block lists, three-way rooms).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

public class PhoneSystem {
	static final String OUTSIDE_JID = "__api_user__000001@ucvendor.example";

	static void register() {
		for (String cmd : new String[]{"employee.makeCall", "employee.updateNsCode",
				"phone.parkCall", "phone.makeTwoStepTransfer", "phone.makeInviteConference", "phone.disableMyVideoCall", "conferenceRoom.joinConference",
				"conferenceRoom.leaveConference", "meetme.kickAll", "meetme.kickUser", "meetme.muteUser", "meetme.unMuteUser"}) {
			Commands.add(cmd, c -> null);
		}
		Commands.add("phone.makeThreeWayCalling", PhoneSystem::threeWay);
		Commands.add("phone.addPhoneNumToBlackList", c -> block(c, "inboundBlackList"));
		Commands.add("phone.addPhoneNumToOutboundBlackList", c -> block(c, "outboundBlackList"));
		Commands.add("phone.checkRecentCallRecords", c -> {
			JsonObject d = new JsonObject();
			JsonObject blocked = State.find(c.st.list("outboundBlackList"), "number", c.str("phoneNum"));
			if (blocked != null) {
				d.add("blackList", blocked);
			}
			JsonArray records = new JsonArray();
			for (JsonElement e : c.st.owned("contactRecords", c.empId())) {
				if (c.str("phoneNum").equals(e.getAsJsonObject().get("dstDialExt").getAsString())) {
					records.add(e);
				}
			}
			d.addProperty("contactRecordSize", records.size());
			d.add("contactRecords", records);
			return d;
		});
		Commands.add("contactRecord.getEmpContactRecords", c -> {
			JsonArray out = new JsonArray();
			for (JsonElement e : c.st.owned("contactRecords", c.empId())) {
				if (e.getAsJsonObject().get("contactLogId").getAsLong() > c.num("lastContactLogId", -1) && out.size() < c.num("pageSize", 300)) {
					out.add(e);
				}
			}
			return out;
		});
	}

	/** The phone system bridges the parties into a new dynamic room and tells each of them which room their call is now in. */
	private static JsonElement threeWay(Call c) {
		long id = c.st.nextId();
		JsonObject room = new JsonObject();
		room.addProperty("roomId", id);
		room.addProperty("type", "DYNAMIC");
		room.addProperty("authType", "NONE");
		room.addProperty("roomNo", String.valueOf(9000 + id % 1000));
		room.addProperty("name", "i18n.three.way.calling");
		room.addProperty("chatRoomId", c.str("chatRoomId") != null ? c.str("chatRoomId") : "chatroom_" + id + "@conference.ucvendor.example");
		c.st.list("conferenceRooms").add(room);
		JsonObject extra = new JsonObject();
		extra.add("roomId", room.get("roomId"));
		extra.add("roomName", room.get("name"));
		extra.add("roomNo", room.get("roomNo"));
		extra.add("chatRoomId", room.get("chatRoomId"));
		JsonObject event = change("THREE_WAY_CALLING", "UPD", id);
		event.add("extra", extra);
		for (String jid : String.valueOf(c.str("jids")).split(",")) {
			JsonObject emp = c.st.employeeBy("jid", jid.trim());
			if (emp != null) {
				Conn.pushTo(emp.get("id").getAsLong(), "DataChangeEvent", event);
			}
		}
		return null;
	}

	static JsonObject change(String type, String reason, Object ids) {
		JsonObject event = new JsonObject();
		event.addProperty("type", type);
		event.addProperty("reason", reason);
		event.addProperty("ids", String.valueOf(ids));
		return event;
	}

	private static JsonElement block(Call c, String list) {
		if (c.str("phoneNum") == null || c.str("phoneNum").isEmpty()) {
			return c.fail(-2, "Empty number");
		}
		if (State.find(c.st.list(list), "number", c.str("phoneNum")) != null) {
			return c.fail(-5, "Already listed");
		}
		JsonObject entry = new JsonObject();
		entry.addProperty("number", c.str("phoneNum"));
		entry.addProperty("reason", c.str("reason"));
		entry.add("updateUserDispName", c.emp().get("dispName"));
		entry.addProperty("lastUpdateTime", String.valueOf(System.currentTimeMillis()));
		c.st.list(list).add(entry);
		return null;
	}

	/**
	 * The phone system's own part, which a test plays as it plays the network's INVITE: a call of the
	 * logged-in account has ended. It is kept as a contact record (an answered call with its
	 * recording) and reaches the account as a call-log chat event.
	 */
	public static void callEnded(String account, String number, boolean outgoing, int seconds) throws IOException {
		Conn conn = conn(account);
		synchronized (conn.st) {
			log(conn.st, conn.emp, number, outgoing, seconds);
		}
	}

	/** A connection of the logged-in account, whose state and employee the phone system's parts use. */
	static Conn conn(String account) {
		for (Conn conn : Conn.ALL) {
			if (conn.emp != null && account.equals(conn.emp.get("account").getAsString())) {
				return conn;
			}
		}
		throw new IllegalStateException(account + " is not logged in");
	}

	private static void log(State st, JsonObject emp, String number, boolean outgoing, int seconds) throws IOException {
		long id = st.nextId();
		long end = System.currentTimeMillis();
		long start = end - seconds * 1000L;
		JsonObject peer = st.employeeBy("ext", number);
		String[] me = {"EMPLOYEE", emp.get("ext").getAsString(), emp.get("id").getAsString()};
		String[] other = {peer != null ? "EMPLOYEE" : "OUTSIDE", number, peer != null ? peer.get("id").getAsString() : "0"};
		String[] src = outgoing ? me : other;
		String[] dst = outgoing ? other : me;
		JsonObject r = new JsonObject();
		r.add("owner", emp.get("id"));
		for (String key : new String[]{"contactLogId", "contactRecordId", "recordId"}) {
			r.addProperty(key, id);
		}
		r.addProperty("recordSiteId", 1);
		r.addProperty("uniqueId", "call-" + id);
		r.addProperty("startTime", start);
		r.addProperty("answerTime", seconds > 0 ? start : 0);
		r.addProperty("endTime", end);
		r.addProperty("duration", String.valueOf(seconds));
		r.addProperty("dialResult", seconds > 0 ? 0 : 1);
		r.addProperty("callType", outgoing ? 1 : 0);
		r.addProperty("srcType", src[0]);
		r.addProperty("srcExt", src[1]);
		r.addProperty("srcDbid", Integer.parseInt(src[2]));
		r.addProperty("dstType", dst[0]);
		r.addProperty("dstExt", dst[1]);
		r.addProperty("dstDbid", Integer.parseInt(dst[2]));
		r.addProperty("dstDialExt", dst[1]);
		if (outgoing || peer != null) {
			r.add("srcDispName", (outgoing ? emp : peer).get("dispName"));
		}
		String key = seconds > 0 ? "sysrec-" + id + ".mp3" : "";
		if (seconds > 0) {
			st.files.put(key, State.content("wav"));
		}
		r.addProperty("encodedRecordKey", key);
		r.addProperty("fileSize", seconds > 0 ? st.files.get(key).length : 0);
		r.add("recordFileSize", r.get("fileSize"));
		st.list("contactRecords").add(r);
		Conn.pushTo(emp.get("id").getAsLong(), "DataChangeEvent", change("SYSTEM_RECORDING", "INS", id));

		JsonObject props = new JsonObject();
		props.addProperty("message_type", outgoing ? (seconds > 0 ? 1004 : 1003) : (seconds > 0 ? 1002 : 1001));
		props.addProperty("start", start);
		props.addProperty("duration", seconds);
		props.addProperty("contactRecordId", id);
		props.addProperty(outgoing ? "dstSiteId" : "srcSiteId", 1);
		JsonObject d = new JsonObject();
		d.addProperty("packetId", "call-" + id);
		d.addProperty("fromJid", peer != null ? peer.get("jid").getAsString() : OUTSIDE_JID);
		d.addProperty("text", number);
		d.addProperty("timestamp", end);
		d.add("props", props);
		Chat.store(st, emp.get("id").getAsLong(), "notifyTextMsgReceived", d, seconds > 0 || outgoing);
	}
}
