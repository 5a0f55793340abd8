// Part of the company-server stand-in: meetme.* and conferenceRoom.* (static conference rooms: list, PIN or member check, joining the room's chat, lock and mute-all flags, users).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Serves conference rooms from the state's conferenceRooms list, found by roomId or by chatRoomId.
 * Rooms go out as deep copies without their PIN fields and member list. Showing a room also
 * creates its chat entry in st.rooms, and joinChatRoom calls shown first so that entry exists
 * before its members change. The lock and mute commands set flags on the stored room, which
 * listUserWs then reports.
 */
class Conference {
	private static final String[] PRIVATE = {"password", "adminPassword", "memberList"};

	static void register() {
		Commands.add("meetme.listAllStaticConferenceRoom", c -> {
			JsonArray rooms = new JsonArray();
			for (JsonElement e : c.st.list("conferenceRooms")) {
				if ("STATIC".equals(e.getAsJsonObject().get("type").getAsString())) {
					rooms.add(shown(c.st, e.getAsJsonObject()));
				}
			}
			JsonObject d = new JsonObject();
			d.add("dataList", rooms);
			return d;
		});
		Commands.add("meetme.getOneConferenceRoom", c -> {
			JsonObject room = room(c);
			return room == null ? c.fail(-1, "Unknown conference room") : shown(c.st, room);
		});
		Commands.add("conferenceRoom.verifyConferenceRoomPinCode", c -> {
			JsonObject room = room(c);
			if (room == null) {
				return c.fail(-1, "Unknown conference room");
			}
			String pin = String.valueOf(c.str("pinCode"));
			JsonObject d = new JsonObject();
			d.addProperty("result", pin.equals(string(room, "adminPassword")) ? "admin" : pin.equals(string(room, "password")) ? "user" : "fail");
			return d;
		});
		Commands.add("conferenceRoom.getMemberList", c -> {
			JsonObject room = room(c);
			return room != null && room.has("memberList") ? room.get("memberList") : new JsonArray();
		});
		Commands.add("meetme.listUserWs", c -> {
			JsonObject room = c.para.has("roomId") ? room(c) : State.find(c.st.list("conferenceRooms"), "chatRoomId", c.str("chatRoomId"));
			if (room == null) {
				return c.fail(-1, "Unknown conference room");
			}
			// who is in the conference is the phone system's part: the users the data file gives the room
			JsonArray users = room.has("users") ? room.getAsJsonArray("users") : new JsonArray();
			JsonObject d = new JsonObject();
			d.add("roomId", room.get("roomId"));
			d.add("conferenceUserStatus", users);
			d.addProperty("parties", users.size());
			d.addProperty("locked", room.has("locked") && room.get("locked").getAsBoolean());
			d.addProperty("allMute", room.has("allMute") && room.get("allMute").getAsBoolean());
			return d;
		});
		String[][] flags = {{"meetme.lock", "locked", "true"}, {"meetme.unLock", "locked", "false"},
				{"meetme.muteAll", "allMute", "true"}, {"meetme.unMuteAll", "allMute", "false"}};
		for (String[] flag : flags) {
			Commands.add(flag[0], c -> {
				JsonObject room = room(c);
				if (room == null) {
					return c.fail(-1, "Unknown conference room");
				}
				room.addProperty(flag[1], Boolean.parseBoolean(flag[2]));
				return null;
			});
		}
		Commands.add("conferenceRoom.joinChatRoom", c -> {
			String jid = c.str("chatRoomId");
			JsonObject room = State.find(c.st.list("conferenceRooms"), "chatRoomId", jid);
			if (room == null) {
				return c.fail(-1, "Unknown conference room");
			}
			shown(c.st, room);
			JsonArray members = c.st.rooms.getAsJsonObject(jid).getAsJsonArray("members");
			members.remove(c.emp().get("jid"));
			members.add(c.emp().get("jid"));
			c.conn.push("DataChangeEvent", PhoneSystem.change("JoinChatRoom", "INS", jid));
			return null;
		});
	}

	private static JsonObject room(Call c) {
		return State.find(c.st.list("conferenceRooms"), "roomId", c.str("roomId"));
	}

	/** A room as the app reads it; its chat room (those who joined) exists from the room's first showing on. */
	private static JsonObject shown(State st, JsonObject room) {
		String jid = room.get("chatRoomId").getAsString();
		if (!st.rooms.has(jid)) {
			JsonObject chat = new JsonObject();
			chat.addProperty("roomJid", jid);
			chat.add("subject", room.get("name"));
			chat.add("members", new JsonArray());
			st.rooms.add(jid, chat);
		}
		JsonObject d = room.deepCopy();
		for (String key : PRIVATE) {
			d.remove(key);
		}
		return d;
	}

	private static String string(JsonObject o, String key) {
		return o.has(key) ? o.get(key).getAsString() : null;
	}
}
