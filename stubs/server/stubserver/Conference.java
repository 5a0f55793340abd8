// Part of the company-server stand-in: meetme.* and conferenceRoom.* (static conference rooms; joining is only acknowledged).
package stubserver;

import com.google.gson.JsonObject;

class Conference {
	static void register() {
		Commands.add("meetme.listAllStaticConferenceRoom", c -> {
			JsonObject d = new JsonObject();
			d.add("dataList", State.without(State.without(c.st.list("conferenceRooms"), "password"), "adminPassword"));
			return d;
		});
		Commands.add("meetme.getOneConferenceRoom", c -> {
			JsonObject room = State.find(c.st.list("conferenceRooms"), "roomId", c.str("roomId"));
			if (room == null) {
				return c.fail(-1, "Unknown conference room");
			}
			JsonObject d = room.deepCopy();
			d.remove("password");
			d.remove("adminPassword");
			return d;
		});
		Commands.add("conferenceRoom.verifyConferenceRoomPinCode", c -> {
			JsonObject room = State.find(c.st.list("conferenceRooms"), "roomId", c.str("roomId"));
			if (room == null || room.has("password") && !room.get("password").getAsString().equals(c.str("pinCode"))) {
				return c.fail(-1, "Wrong PIN code");
			}
			return new JsonObject();
		});
		Commands.lists("conferenceRoom.getMemberList");
	}
}
