// Part of the company-server stand-in: chat.* (1:1 messages stored as chat events, read/played marks, recalls, history paging).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

/**
 * Registers the chat command handlers, which keep every stored message as a record in the shared
 * state's events list, tagged with its owning employee, and store pushes each new event to that
 * owner's open connections. A one-to-one send stores two events: one for the receiver and a read
 * sync copy for the sender. Receivers whose jid starts with a room prefix go to MultiChat instead,
 * and a receiver that is not an employee is tried as a customer reply. Read, played and recall
 * marks change those records in place, and recalls and reader counts are pushed to the affected
 * owners as DataChangeEvent. The history, unread and by-timestamp queries filter the same list by
 * owner, in stored order.
 */
class Chat {
	static void register() {
		Commands.add("chat.sendTextMsg", c -> send(c, c.para, c.str("receiverJid"), c.str("packetId"), false));
		Commands.add("chat.sendFileMsg", c -> send(c, c.para, c.str("receiverJid"), c.str("packetId"), true));
		Commands.add("chat.sendMultiTextMsg", c -> sendMulti(c, false));
		Commands.add("chat.sendMultiFileMsg", c -> sendMulti(c, true));
		Commands.add("chat.makeChatEventRead", c -> mark(c, "read", "CHAT_EVENT_READ"));
		Commands.add("chat.makeChatEventPlayed", c -> mark(c, "played", "CHAT_EVENT_PLAYED"));
		Commands.add("chat.sendMsgDisplayedNotification", c -> {
			JsonObject sender = c.st.employeeBy("jid", String.valueOf(c.str("fromJid")));
			if (sender != null) {
				JsonObject d = new JsonObject();
				d.addProperty("receiverJid", c.emp().get("jid").getAsString());
				d.addProperty("packetId", c.str("packetId"));
				d.addProperty("timestamp", System.currentTimeMillis());
				Conn.pushTo(sender.get("id").getAsLong(), "ChatEvent", event(-1, "notifyMsgDisplayed", d, true));
			}
			return null;
		});
		Commands.add("chat.getReaderTime", c -> {
			for (JsonObject e : mine(c)) {
				if (e.has("readerLog") && c.str("packetId").equals(e.getAsJsonObject("data").get("packetId").getAsString())) {
					JsonArray out = new JsonArray();
					for (JsonElement log : e.getAsJsonArray("readerLog")) {
						if (log.getAsJsonObject().get("id").getAsLong() > c.num("readLogId", 0)) {
							out.add(log);
						}
					}
					return out;
				}
			}
			return new JsonArray();
		});
		Commands.add("chat.addChatRoomFilter", c -> filter(c, true));
		Commands.add("chat.removeChatRoomFilter", c -> filter(c, false));
		Commands.add("chat.getChatRoomFilterList", c -> {
			JsonArray out = new JsonArray();
			for (JsonElement f : c.st.owned("chatRoomFilters", c.empId())) {
				out.add(f.getAsJsonObject().get("jid"));
			}
			return out;
		});
		Commands.add("chat.getOldChatEvent", Chat::history);
		Commands.add("chat.getOldChatEventLite", Chat::history);
		Commands.add("chat.getChatEventList", c -> {
			JsonArray out = new JsonArray();
			for (String id : String.valueOf(c.str("ids")).split(",")) {
				for (JsonElement r : c.st.events) {
					JsonObject e = r.getAsJsonObject().getAsJsonObject("event");
					if (r.getAsJsonObject().get("owner").getAsLong() == c.empId() && e.get("id").getAsString().equals(id.trim())) {
						out.add(r.getAsJsonObject().has("full") ? r.getAsJsonObject().get("full") : e);
					}
				}
			}
			return out;
		});
		Commands.add("chat.getChatEventBeginTime", c -> {
			List<JsonObject> mine = mine(c);
			return mine.isEmpty() ? new JsonPrimitive(0) : mine.get(0).getAsJsonObject("data").get("timestamp");
		});
		Commands.add("employee.calculateOldestChatEventId", c -> {
			long days = c.num("days", 0);
			long since = System.currentTimeMillis() - days * 24 * 60 * 60 * 1000;
			for (JsonObject e : mine(c)) {
				if (days != 0 && e.getAsJsonObject("data").get("timestamp").getAsLong() >= since) {
					return new JsonPrimitive(e.get("id").getAsLong() - 1);
				}
			}
			return new JsonPrimitive(c.st.ids.get());
		});
		Commands.add("employee.updateOldestChatEventId", c -> null);
		Commands.add("chat.recallChatMsg", c -> {
			JsonObject change = new JsonObject();
			change.addProperty("type", "CHAT_MSG_RECALL");
			change.addProperty("reason", "UPD");
			change.addProperty("ids", c.str("packetId"));
			// room notices and other events without a packetId are no message to recall
			JsonPrimitive packetId = new JsonPrimitive(String.valueOf(c.str("packetId")));
			for (JsonElement r : c.st.events) {
				JsonObject e = r.getAsJsonObject().getAsJsonObject("event");
				if (packetId.equals(e.getAsJsonObject("data").get("packetId"))) {
					r.getAsJsonObject().addProperty("recalledAt", c.timestamp);
					Conn.pushTo(r.getAsJsonObject().get("owner").getAsLong(), "DataChangeEvent", change);
				}
			}
			return null;
		});
		Commands.add("chat.deleteChatEvent", c -> {
			String ids = "," + c.str("chatEventIds") + ",";
			remove(c, e -> ids.contains("," + e.get("id").getAsString() + ","));
			return null;
		});
		Commands.add("chat.deleteChatEventByUserJid", c -> {
			String jid = c.str("userJid");
			remove(c, e -> jid.equals(other(e)));
			return null;
		});
		Commands.add("chat.deleteChatEventByRoomJid", c -> {
			String jid = c.str("roomJid");
			remove(c, e -> jid.equals(other(e)));
			return null;
		});
		Commands.add("chat.getUnreadChatEvenIdList", c -> {
			JsonArray out = new JsonArray();
			for (JsonObject e : mine(c)) {
				if (!e.get("read").getAsBoolean()) {
					out.add(e.get("id"));
				}
			}
			return out;
		});
		Commands.add("chat.getPlayedChatEvenIdList", c -> {
			JsonArray out = new JsonArray();
			for (JsonObject r : records(c)) {
				if (r.has("playedAt") && r.get("playedAt").getAsLong() >= c.num("timeStamp", 0)) {
					out.add(r.getAsJsonObject("event").get("id"));
				}
			}
			return out;
		});
		Commands.add("chat.getRecallInfoByTimeStamp", c -> {
			JsonArray out = new JsonArray();
			for (JsonObject r : records(c)) {
				if (r.has("recalledAt") && r.get("recalledAt").getAsLong() >= c.num("timeStamp", 0)) {
					JsonObject o = new JsonObject();
					o.add("packetId", r.getAsJsonObject("event").getAsJsonObject("data").get("packetId"));
					out.add(o);
				}
			}
			return out;
		});
		Commands.add("chat.getChatMessageReaderInfoByTimeStamp", c -> {
			JsonArray out = new JsonArray();
			for (JsonObject e : mine(c)) {
				long last = 0;
				for (JsonElement log : e.has("readerLog") ? e.getAsJsonArray("readerLog") : new JsonArray()) {
					last = Math.max(last, log.getAsJsonObject().get("readerTime").getAsLong());
				}
				if (last != 0 && last >= c.num("timeStamp", 0)) {
					JsonObject o = new JsonObject();
					o.add("packetId", e.getAsJsonObject("data").get("packetId"));
					o.add("readerCount", e.get("readerCount"));
					o.add("readerList", e.get("readerList"));
					out.add(o);
				}
			}
			return out;
		});
		Commands.lists("apiUser.getApiUserList", "apiUser.getDeletedApiUserList");
	}

	/** One message to one receiver: the receiver's event, the sender's sync copy, and "sent" to the sender. Returns the sync event id. */
	static JsonElement send(Call c, JsonObject para, String receiverJid, String packetId, boolean file) {
		if (receiverJid != null && (receiverJid.startsWith("chatroom_") || receiverJid.startsWith("conferenceroom_"))) {
			return MultiChat.send(c, para, receiverJid, packetId, file);
		}
		JsonObject receiver = c.st.employeeBy("jid", String.valueOf(receiverJid));
		if (receiver != null && receiver.has("locked") && receiver.get("locked").getAsBoolean()) {
			return c.fail(-1, "Receiver's account is locked");
		}
		JsonObject in = message(c, para, packetId, file);
		in.addProperty("fromJid", c.emp().get("jid").getAsString());
		if (receiver != null) {
			store(c.st, receiver.get("id").getAsLong(), file ? "notifyFileMsgReceived" : "notifyTextMsgReceived", in, false);
		} else if (receiverJid == null || Customers.reply(c.st, receiverJid, c.emp().get("jid").getAsString(), in.has("text") ? in.get("text").getAsString() : "") == null) {
			return c.fail(-1, "Unknown receiver " + receiverJid);
		}
		JsonObject out = message(c, para, packetId, file);
		out.addProperty("receiverJid", receiverJid);
		if (!file) {
			out.add("content", out.get("text"));
		}
		long id = store(c.st, c.empId(), file ? "syncFileMsgSent" : "syncTextMsgSent", out, true);
		JsonObject sent = new JsonObject();
		sent.addProperty("receiverJid", receiverJid);
		sent.addProperty("packetId", packetId);
		JsonObject told = event(-1, file ? "sendFileMsgSucceed" : "sendTextMsgSucceed", sent, true);
		// "sent" follows the reply, which gives the sender the message's event id and goes out under the state's lock:
		// the app reloads its shown message on "sent", and keeps the id it then reads for a later delete
		CompletableFuture.runAsync(() -> {
			synchronized (c.st) {
				c.conn.push("ChatEvent", told);
			}
		});
		return new JsonPrimitive(id);
	}

	private static JsonElement sendMulti(Call c, boolean file) {
		JsonArray out = new JsonArray();
		for (JsonElement r : c.para.getAsJsonArray("receiverInfo")) {
			String packetId = r.getAsJsonObject().get("packetId").getAsString();
			JsonElement id = send(c, c.para, r.getAsJsonObject().get("receiverJid").getAsString(), packetId, file);
			if (id != null) {
				JsonObject o = new JsonObject();
				o.addProperty("packetId", packetId);
				o.add("chatEventId", id);
				out.add(o);
			}
		}
		return out;
	}

	/** The event data the app's ChatEventManager reads for a text or file message. */
	static JsonObject message(Call c, JsonObject para, String packetId, boolean file) {
		JsonObject props = new JsonObject();
		props.add("message_type", para.get("type"));
		for (String key : new String[]{"duration", "title", "latitude", "longitude", "refPacketId", "mimeType"}) {
			if (para.has(key)) {
				props.add(key, para.get(key));
			}
		}
		JsonObject d = new JsonObject();
		d.addProperty("packetId", packetId);
		d.addProperty("timestamp", System.currentTimeMillis());
		d.add("props", props);
		if (file) {
			for (String key : new String[]{"fileName", "fileSize", "fileContent", "fileDownloadURL"}) {
				d.add(key, para.get(key));
			}
			if (para.has("fileExtraInfo")) {
				d.add("text", para.get("fileExtraInfo"));
			}
		} else if (para.has("base64Encode") && para.get("base64Encode").getAsBoolean()) {
			props.add("org_msg", para.get("content"));
			d.addProperty("text", new String(Base64.getMimeDecoder().decode(para.get("content").getAsString()), StandardCharsets.UTF_8));
		} else {
			d.add("text", para.get("content"));
		}
		return d;
	}

	static JsonObject event(long id, String source, JsonObject data, boolean read) {
		JsonObject e = new JsonObject();
		e.addProperty("id", id);
		e.addProperty("source", source);
		e.addProperty("read", read);
		e.addProperty("played", read);
		e.add("data", data);
		return e;
	}

	/** Stores a chat event of one employee and pushes it to that employee's connections. */
	static long store(State st, long owner, String source, JsonObject data, boolean read) {
		long id = st.nextId();
		JsonObject e = event(id, source, data, read);
		JsonObject r = new JsonObject();
		r.addProperty("owner", owner);
		r.add("event", e);
		if (!read && source.equals("notifyTextMsgReceived") && voice(data)) {
			r.add("full", e);
			e = e.deepCopy();
			e.getAsJsonObject("data").remove("text");
			r.add("event", e);
		}
		st.events.add(r);
		Conn.pushTo(owner, "ChatEvent", e);
		return id;
	}

	/** A voice message (type 1 or 6) reaches its receiver without its content, which the app fetches by chat.getChatEventList. */
	private static boolean voice(JsonObject data) {
		JsonElement type = data.has("props") ? data.getAsJsonObject("props").get("message_type") : null;
		return type != null && (type.getAsInt() == 1 || type.getAsInt() == 6);
	}

	/** This employee's stored records (owner, event, and when it was played or recalled), oldest first. */
	private static List<JsonObject> records(Call c) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement r : c.st.events) {
			if (r.getAsJsonObject().get("owner").getAsLong() == c.empId()) {
				out.add(r.getAsJsonObject());
			}
		}
		return out;
	}

	/** This employee's events, oldest first. */
	private static List<JsonObject> mine(Call c) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject r : records(c)) {
			out.add(r.getAsJsonObject("event"));
		}
		return out;
	}

	private static JsonElement history(Call c) {
		Customers.open(c.st);
		long last = c.num("lastChatEventId", 0);
		long size = c.num("pageSize", 20);
		JsonArray out = new JsonArray();
		for (JsonObject e : mine(c)) {
			if (e.get("id").getAsLong() > last && out.size() < size) {
				out.add(e);
			}
		}
		return out;
	}

	private static JsonElement mark(Call c, String flag, String change) {
		String ids = "," + c.str("chatEventIds") + ",";
		for (JsonObject r : records(c)) {
			JsonObject e = r.getAsJsonObject("event");
			if (ids.contains("," + e.get("id").getAsString() + ",")) {
				if (flag.equals("read") && !e.get("read").getAsBoolean()) {
					readBy(c, e.getAsJsonObject("data"));
				}
				if (flag.equals("played") && !e.get("played").getAsBoolean()) {
					r.addProperty("playedAt", c.timestamp);
				}
				e.addProperty(flag, true);
			}
		}
		return c.changed(change, "UPD", c.str("chatEventIds"), null, false);
	}

	/** A received message read: the sender's copies get this reader (readerList, readerLog), and the sender a CHAT_READER_COUNT. */
	private static void readBy(Call c, JsonObject d) {
		JsonElement from = d.has("fromJid") ? d.get("fromJid") : d.get("participantJid");
		JsonObject sender = from == null ? null : c.st.employeeBy("jid", from.getAsString());
		if (sender == null || !d.has("packetId")) {
			return;
		}
		long senderId = sender.get("id").getAsLong();
		JsonObject extra = null;
		for (JsonElement r : c.st.events) {
			JsonObject e = r.getAsJsonObject().getAsJsonObject("event");
			if (r.getAsJsonObject().get("owner").getAsLong() == senderId && d.get("packetId").equals(e.getAsJsonObject("data").get("packetId"))) {
				String list = (e.has("readerList") ? e.get("readerList").getAsString() + "," : "") + c.empId();
				e.addProperty("readerList", list);
				e.addProperty("readerCount", list.split(",").length);
				JsonObject log = new JsonObject();
				log.addProperty("id", c.st.nextId());
				log.addProperty("readerEmployeeId", c.empId());
				log.addProperty("readerTime", System.currentTimeMillis());
				if (!e.has("readerLog")) {
					e.add("readerLog", new JsonArray());
				}
				e.getAsJsonArray("readerLog").add(log);
				extra = new JsonObject();
				extra.add("readerCount", e.get("readerCount"));
				extra.add("readerList", e.get("readerList"));
			}
		}
		if (extra != null) {
			JsonObject change = new JsonObject();
			change.addProperty("type", "CHAT_READER_COUNT");
			change.addProperty("reason", "UPD");
			change.add("ids", d.get("packetId"));
			change.add("extra", extra);
			Conn.pushTo(senderId, "DataChangeEvent", change);
		}
	}

	/** Notifications of a room turned off (a filter kept) or on again, told to all this employee's connections. */
	private static JsonElement filter(Call c, boolean add) {
		JsonArray filters = c.st.list("chatRoomFilters");
		for (JsonElement f : c.st.owned("chatRoomFilters", c.empId())) {
			if (f.getAsJsonObject().get("jid").getAsString().equals(c.str("Jid"))) {
				filters.remove(f);
			}
		}
		if (add) {
			JsonObject f = new JsonObject();
			f.addProperty("owner", c.empId());
			f.addProperty("jid", c.str("Jid"));
			filters.add(f);
		}
		return c.changed("APNS_CHAT_ROOM_FILTER", add ? "INS" : "DEL", c.str("Jid"), null, true);
	}

	/** The other party of a stored event: sender, receiver or room. */
	private static String other(JsonObject e) {
		JsonObject d = e.getAsJsonObject("data");
		for (String key : new String[]{"roomJid", "fromJid", "receiverJid"}) {
			if (d.has(key)) {
				return d.get(key).getAsString();
			}
		}
		return null;
	}

	private static void remove(Call c, Predicate<JsonObject> which) {
		for (Iterator<JsonElement> it = c.st.events.iterator(); it.hasNext(); ) {
			JsonObject r = it.next().getAsJsonObject();
			if (r.get("owner").getAsLong() == c.empId() && which.test(r.getAsJsonObject("event"))) {
				it.remove();
			}
		}
	}
}
