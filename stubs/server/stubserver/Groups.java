// Part of the company-server stand-in: group.* (each employee's address-book groups: favourites, my chat rooms, own groups).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class Groups {
	static void register() {
		Commands.add("group.getMyGroupList", c -> State.without(c.st.owned("groups", c.empId()), "owner"));
		Commands.add("group.addGroupInfo", c -> {
			JsonObject g = new JsonObject();
			g.addProperty("id", c.st.nextId());
			g.addProperty("owner", c.empId());
			g.addProperty("name", c.str("name"));
			g.add("members", c.para.get("members").isJsonArray() ? c.para.get("members") : new JsonArray());
			c.st.list("groups").add(g);
			return c.changed("GROUP", "UPD", "", null, true);
		});
		Commands.add("group.modifyGroupInfo", c -> {
			JsonObject g = c.st.owned("groups", c.empId(), c.str("groupId"));
			if (g == null) {
				return c.fail(-1, "Unknown group");
			}
			g.addProperty("name", c.str("name"));
			if (c.para.get("members").isJsonArray()) {
				g.add("members", c.para.get("members"));
			}
			return c.changed("GROUP", "UPD", "", null, true);
		});
		Commands.add("group.deleteGroupInfo", c -> {
			for (String id : String.valueOf(c.str("groupIds")).split(",")) {
				JsonObject g = c.st.owned("groups", c.empId(), id.trim());
				if (g != null) {
					c.st.list("groups").remove(g);
					c.st.list("deletedGroups").add(id.trim());
				}
			}
			return c.changed("GROUP", "DEL", c.str("groupIds"), null, true);
		});
		Commands.add("group.getDeletedGroupList", c -> c.st.list("deletedGroups"));
	}
}
