// Part of the company-server stand-in: fax.* and the sent faxes of /ucrm/fax/submitFax.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

class Faxes {
	static void register() {
		Commands.add("fax.listFaxDoc", c -> {
			JsonArray out = State.without(c.st.owned("faxes", c.empId()), "owner");
			for (JsonElement e : out) {
				sizeOf(c.st, e.getAsJsonObject(), "filePath", "fileSize");
				sizeOf(c.st, e.getAsJsonObject(), "pdfFilePath", "pdfFileSize");
				sizeOf(c.st, e.getAsJsonObject(), "originalDownloadPath", "originalFileSize");
			}
			return out;
		});
		Commands.add("fax.getDeletedFaxDocList", c -> c.st.list("deletedFaxes"));
		Commands.add("fax.updateReadStatus", c -> set(c, "readFlag", new JsonPrimitive(true), false));
		Commands.add("fax.resendFaxDoc", c -> set(c, "status", new JsonPrimitive(6), true));
		Commands.add("fax.cancelFaxDoc", c -> set(c, "status", new JsonPrimitive(8), true));
		Commands.add("fax.deleteFaxDoc", c -> {
			for (String id : c.str("ids").split(",")) {
				JsonObject fax = c.st.owned("faxes", c.empId(), id.trim());
				if (fax != null) {
					c.st.list("faxes").remove(fax);
					c.st.list("deletedFaxes").add(Long.parseLong(id.trim()));
				}
			}
			return c.changed("FAX_DOC", "DEL", c.str("ids"), null, false);
		});
	}

	/** The size of a file this server holds, for a fax that lists it without one. */
	private static void sizeOf(State st, JsonObject fax, String path, String size) {
		if (fax.has(path) && (!fax.has(size) || fax.get(size).getAsLong() == 0)) {
			byte[] file = st.files.get(fax.get(path).getAsString().replaceFirst(".*[?&]k=", ""));
			fax.addProperty(size, file != null ? file.length : 0);
		}
	}

	/** Changes the faxes and tells the owner's other connections (and this one when it must refetch). */
	private static JsonElement set(Call c, String key, JsonPrimitive value, boolean alsoThis) {
		for (String id : c.str("ids").split(",")) {
			JsonObject fax = c.st.owned("faxes", c.empId(), id.trim());
			if (fax != null) {
				fax.add(key, value);
				fax.addProperty("lastUpdateTime", System.currentTimeMillis());
			}
		}
		return c.changed("FAX_DOC", "UPD", c.str("ids"), null, alsoThis);
	}

	/** A fax sent from the app: stored as sent (status 6) and announced to the sender's connections. */
	static JsonObject submit(State st, Map<String, Object> form, String fileKey) {
		long now = System.currentTimeMillis();
		long owner = Long.parseLong((String) form.get("employeeId"));
		JsonObject fax = new JsonObject();
		fax.addProperty("owner", owner);
		fax.addProperty("id", st.nextId());
		fax.addProperty("direction", 1);
		fax.addProperty("phoneNumber", (String) form.get("phoneNumber"));
		fax.addProperty("filePath", "/ucrm/file/downloadFile?k=" + fileKey);
		fax.addProperty("fileSize", ((byte[]) form.get("upload")).length);
		fax.addProperty("originalFileName", (String) form.get("upload.filename"));
		fax.addProperty("originalFileSize", ((byte[]) form.get("upload")).length);
		fax.addProperty("originalDownloadPath", "/ucrm/file/downloadFile?k=" + fileKey);
		fax.addProperty("createTime", now);
		fax.addProperty("lastUpdateTime", now);
		fax.addProperty("status", 6);
		fax.addProperty("errorCode", 0);
		fax.addProperty("siteId", Long.parseLong((String) form.get("siteId")));
		fax.addProperty("readFlag", true);
		fax.addProperty("encodingType", (String) form.getOrDefault("encodingType", ""));
		fax.addProperty("faxPages", 1);
		st.list("faxes").add(fax);
		JsonObject event = new JsonObject();
		event.addProperty("type", "FAX_DOC");
		event.addProperty("reason", "INS");
		event.addProperty("ids", fax.get("id").getAsString());
		Conn.pushTo(owner, "DataChangeEvent", event);
		return Http.rc(0, null);
	}
}
