// Part of the company-server stand-in: multiChat.* (chat rooms: create, members, subject, room messages).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

class MultiChat {
	static void register() {
		Commands.add("multiChat.createChatRoom", c -> {
			String roomJid = "chatroom_" + c.st.nextId() + "@conference.ucvendor.example";
			JsonArray participants = JsonParser.parseString(c.str("participantJids")).getAsJsonArray();
			JsonArray members = participants.deepCopy();
			members.add(c.emp().get("jid"));
			JsonObject room = new JsonObject();
			room.addProperty("roomJid", roomJid);
			room.addProperty("subject", c.str("subject"));
			room.add("members", members);
			room.add("owner", c.emp().get("jid"));
			c.st.rooms.add(roomJid, room);
			JsonObject added = new JsonObject();
			added.addProperty("roomJid", roomJid);
			added.addProperty("roomSubject", c.str("subject"));
			added.addProperty("affiliation", "member");
			added.addProperty("byServer", false);
			added.add("roomMemberJids", members);
			added.add("actorJid", c.emp().get("jid"));
			added.addProperty("timestamp", System.currentTimeMillis());
			for (JsonElement jid : participants) {
				JsonObject emp = c.st.employeeBy("jid", jid.getAsString());
				if (emp != null) {
					Chat.store(c.st, emp.get("id").getAsLong(), "notifyRoomUserAdded", added, false);
				}
			}
			JsonObject d = new JsonObject();
			d.addProperty("requestId", c.str("requestId"));
			d.addProperty("roomJid", roomJid);
			d.addProperty("roomSubject", c.str("subject"));
			d.add("participantJids", participants);
			c.conn.push("ChatEvent", Chat.event(-1, "createChatRoomSucceed", d, true));
			return null;
		});
		Commands.add("multiChat.sendRoomTextMsg", c -> send(c, c.para, c.str("roomJid"), c.str("packetId"), false));
		Commands.add("multiChat.sendRoomFileMsg", c -> send(c, c.para, c.str("roomJid"), c.str("packetId"), true));
		Commands.add("multiChat.changeRoomSubject", c -> {
			JsonObject room = c.st.rooms.getAsJsonObject(c.str("roomJid"));
			if (room == null) {
				return c.fail(-1, "Unknown room");
			}
			room.addProperty("subject", c.str("subject"));
			JsonObject d = new JsonObject();
			d.addProperty("roomJid", c.str("roomJid"));
			d.addProperty("subject", c.str("subject"));
			d.add("byParticipantJid", c.emp().get("jid"));
			d.addProperty("timestamp", System.currentTimeMillis());
			toMembers(c, room, "notifyRoomSubjectUpdated", d);
			return null;
		});
		Commands.add("multiChat.inviteRoomParticipants", c -> members(c, "participantJids", true));
		Commands.add("multiChat.removeRoomMembers", c -> members(c, "memberJids", false));
		Commands.add("multiChat.exitRoom", c -> {
			JsonObject room = c.st.rooms.getAsJsonObject(c.str("roomJid"));
			JsonObject d = new JsonObject();
			d.addProperty("roomJid", c.str("roomJid"));
			if (room == null) {
				c.conn.push("ChatEvent", Chat.event(-1, "exitRoomNotExist", d, true));
				return null;
			}
			JsonArray me = new JsonArray();
			me.add(c.emp().get("jid"));
			change(c, room, "notifyRoomMemberRemoved", "memberJids", me);
			room.getAsJsonArray("members").remove(c.emp().get("jid"));
			c.conn.push("ChatEvent", Chat.event(-1, "exitRoomSucceed", d, true));
			return null;
		});
		Commands.add("multiChat.getOneRoomNew", c -> {
			JsonObject room = c.st.rooms.getAsJsonObject(c.str("roomJid"));
			if (room == null) {
				return c.fail(-1, "Unknown room");
			}
			JsonObject d = new JsonObject();
			d.addProperty("roomJid", c.str("roomJid"));
			d.add("subject", room.get("subject"));
			d.add("members", roomMembers(room));
			return d;
		});
		Commands.add("multiChat.getRoomMembersNew", c -> {
			JsonObject room = c.st.rooms.getAsJsonObject(c.str("roomJid"));
			JsonObject d = new JsonObject();
			d.addProperty("roomJid", c.str("roomJid"));
			if (room != null) {
				d.add("owners", roomMembers(room));
				c.conn.push("ChatEvent", Chat.event(-1, "getRoomMembersSucceedNew", d, true));
			} else if (c.str("roomJid").startsWith("chatroom_") && State.find(c.st.list("conferenceRooms"), "chatRoomId", c.str("roomJid")) == null) {
				c.conn.push("ChatEvent", Chat.event(-1, "getRoomMembersFailedNew", d, true));
			}
			return null;
		});
		Commands.add("multiChat.getRooms", c -> {
			JsonArray out = new JsonArray();
			for (String jid : c.st.rooms.keySet()) {
				if (c.st.rooms.getAsJsonObject(jid).getAsJsonArray("members").contains(c.emp().get("jid"))) {
					out.add(jid);
				}
			}
			return out;
		});
	}

	/** The members as the app's RoomMember reads them. */
	private static JsonArray roomMembers(JsonObject room) {
		JsonArray out = new JsonArray();
		for (JsonElement jid : room.getAsJsonArray("members")) {
			JsonObject m = new JsonObject();
			m.add("jid", jid);
			m.addProperty("affiliation", jid.equals(room.get("owner")) ? "owner" : "member");
			out.add(m);
		}
		return out;
	}

	/** A member change told to every member as a stored room notice. */
	private static void change(Call c, JsonObject room, String source, String key, JsonArray jids) {
		JsonObject d = new JsonObject();
		d.addProperty("roomJid", c.str("roomJid"));
		d.add(key, jids);
		d.addProperty("affiliation", "member");
		d.addProperty("reason", "");
		d.addProperty("byServer", false);
		d.add("actorJid", c.emp().get("jid"));
		d.addProperty("timestamp", System.currentTimeMillis());
		toMembers(c, room, source, d);
	}

	/** A room message: one stored event per member, the sender's own marked read. Returns the sender's event id. */
	static JsonElement send(Call c, JsonObject para, String roomJid, String packetId, boolean file) {
		JsonObject room = c.st.rooms.getAsJsonObject(roomJid);
		if (room == null) {
			return c.fail(-1, "Unknown room " + roomJid);
		}
		JsonObject d = Chat.message(c, para, packetId, file);
		d.addProperty("roomJid", roomJid);
		d.add("participantJid", c.emp().get("jid"));
		return new JsonPrimitive(toMembers(c, room, file ? "notifyRoomFileMsgReceived" : "notifyRoomTextMsgReceived", d));
	}

	private static long toMembers(Call c, JsonObject room, String source, JsonObject data) {
		long mine = -1;
		for (JsonElement jid : room.getAsJsonArray("members")) {
			JsonObject emp = c.st.employeeBy("jid", jid.getAsString());
			if (emp != null) {
				boolean me = emp == c.emp();
				long id = Chat.store(c.st, emp.get("id").getAsLong(), source, data, me);
				mine = me ? id : mine;
			}
		}
		return mine;
	}

	private static JsonElement members(Call c, String key, boolean add) {
		JsonObject room = c.st.rooms.getAsJsonObject(c.str("roomJid"));
		if (room == null) {
			return c.fail(-1, "Unknown room");
		}
		JsonArray members = room.getAsJsonArray("members");
		JsonArray jids = JsonParser.parseString(c.str(key)).getAsJsonArray();
		if (!add) {
			change(c, room, "notifyRoomMemberRemoved", "memberJids", jids);
		}
		for (JsonElement jid : jids) {
			members.remove(jid);
			if (add) {
				members.add(jid);
			}
		}
		if (add) {
			change(c, room, "notifyRoomMemberAdded", "memberJids", jids);
		}
		return null;
	}
}
