// Part of the company-server stand-in: contact.* (each employee's own contacts).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;

/**
 * Keeps each employee's contacts in the shared contacts list, tagged with an owner that replies
 * strip. Add and modify copy the listed fields, phones as telephones, and a Base64 photo into the
 * state's files. Deletes record their ids in deletedContacts.
 */
class Contacts {
	private static final String[] FIELDS = {"name", "company", "organization", "title", "birthDayStr", "email"};

	static void register() {
		Commands.add("contact.getMyContactList", c -> State.without(c.st.owned("contacts", c.empId()), "owner"));
		Commands.add("contact.addContactInfoNew", c -> {
			JsonObject contact = new JsonObject();
			contact.addProperty("id", c.st.nextId());
			contact.addProperty("owner", c.empId());
			c.st.list("contacts").add(contact);
			fill(c, contact);
			c.changed("CONTACT", "INS", contact.get("id").getAsString(), null, true);
			JsonObject d = contact.deepCopy();
			d.remove("owner");
			return d;
		});
		Commands.add("contact.modifyContactInfoNew", c -> {
			JsonObject contact = c.st.owned("contacts", c.empId(), c.str("contactId"));
			if (contact == null) {
				return c.fail(-1, "Unknown contact");
			}
			fill(c, contact);
			return c.changed("CONTACT", "UPD", contact.get("id").getAsString(), null, true);
		});
		Commands.add("contact.deleteContactInfo", c -> {
			for (String id : String.valueOf(c.str("contactIds")).split(",")) {
				JsonObject contact = c.st.owned("contacts", c.empId(), id.trim());
				if (contact != null) {
					c.st.list("contacts").remove(contact);
					c.st.list("deletedContacts").add(id.trim());
				}
			}
			return c.changed("CONTACT", "DEL", c.str("contactIds"), null, true);
		});
		Commands.add("contact.changePersonalPhoto", c -> {
			JsonObject contact = c.st.owned("contacts", c.empId(), c.str("contactId"));
			if (contact == null) {
				return c.fail(-1, "Unknown contact");
			}
			c.st.files.put("photo-contact-" + c.str("contactId"), Base64.getMimeDecoder().decode(c.str("photoString")));
			contact.addProperty("photoFlag", true);
			contact.addProperty("personalPhotoTimestamp", System.currentTimeMillis());
			contact.addProperty("lastUpdateTime", System.currentTimeMillis());
			c.changed("CONTACT", "UPD", c.str("contactId"), null, true);
			return new JsonObject();
		});
		Commands.add("contact.getDeletedContactList", c -> c.st.list("deletedContacts"));
	}

	private static void fill(Call c, JsonObject contact) {
		for (String key : FIELDS) {
			if (c.para.has(key)) {
				contact.add(key, c.para.get(key));
			}
		}
		if (c.para.has("phones")) {
			contact.add("telephones", c.para.get("phones"));
		}
		if (c.para.has("photoString")) {
			c.st.files.put("photo-contact-" + contact.get("id").getAsString(), Base64.getMimeDecoder().decode(c.str("photoString")));
			contact.addProperty("photoFlag", true);
			contact.addProperty("personalPhotoTimestamp", System.currentTimeMillis());
		}
		contact.addProperty("lastUpdateTime", System.currentTimeMillis());
	}
}
