// Part of the company-server stand-in: the data file, held in memory and changed by what the app sends.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

class State {
	/** Keys of an employee record that stay on the server. */
	static final Set<String> PRIVATE = Set.of("password", "permission", "myLicenseList", "mySiteIds", "sip", "voiceConfig", "extraAddressBook");

	final JsonObject data;
	final String host;
	final int port;
	/** Downloadable files by key: the data file's, uploads, photos ("photo-employee-<id>", "photo-contact-<id>"). */
	final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/** Stored chat events, each {"owner": employee id, "event": the ChatEvent as the app reads it}. */
	final JsonArray events = new JsonArray();
	final JsonObject rooms = new JsonObject();
	final AtomicLong ids = new AtomicLong(1000);

	State(Path file, String host, int port) throws IOException {
		this.data = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
		this.host = host;
		this.port = port;
		for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("files").entrySet()) {
			files.put(e.getKey(), content(e.getValue().getAsString()));
		}
	}

	long nextId() {
		return ids.incrementAndGet();
	}

	String base() {
		return "https://" + host + ":" + port;
	}

	JsonArray list(String name) {
		if (!data.has(name)) {
			data.add(name, new JsonArray());
		}
		return data.getAsJsonArray(name);
	}

	JsonObject employee(long id) {
		return find(list("employees"), "id", String.valueOf(id));
	}

	JsonObject employeeBy(String key, String value) {
		return find(list("employees"), key, value);
	}

	/**
	 * An employee as the app's LiteContact reads it, seen by the viewer: others get no birthday when
	 * its owner hides it all and "-MM-dd" when he hides the year (the default).
	 */
	JsonObject contact(JsonObject emp, JsonObject viewer) {
		JsonObject c = emp.deepCopy();
		PRIVATE.forEach(c::remove);
		String hide = c.has("birthdayHideType") ? c.get("birthdayHideType").getAsString() : "YEAR";
		if (emp != viewer && c.has("birthDayStr") && !hide.equals("NONE")) {
			String birthday = c.remove("birthDayStr").getAsString();
			if (hide.equals("YEAR")) {
				c.addProperty("birthDayStr", birthday.substring(Math.max(0, birthday.indexOf('-'))));
			}
		}
		return c;
	}

	/** The items of a list that belong to one employee. */
	JsonArray owned(String name, long owner) {
		JsonArray out = new JsonArray();
		for (JsonElement e : list(name)) {
			if (e.getAsJsonObject().get("owner").getAsLong() == owner) {
				out.add(e);
			}
		}
		return out;
	}

	JsonObject owned(String name, long owner, String id) {
		return find(owned(name, owner), "id", id);
	}

	static JsonObject find(JsonArray array, String key, String value) {
		for (JsonElement e : array) {
			JsonObject o = e.getAsJsonObject();
			if (o.has(key) && o.get(key).getAsString().equalsIgnoreCase(value)) {
				return o;
			}
		}
		return null;
	}

	static JsonArray without(JsonArray array, String key) {
		JsonArray out = new JsonArray();
		for (JsonElement e : array) {
			JsonObject o = e.getAsJsonObject().deepCopy();
			o.remove(key);
			out.add(o);
		}
		return out;
	}

	/** File kinds of the data file: "text:...", "wav" (a second of silence), "tiff" or "png" (a blank page). */
	static byte[] content(String kind) throws IOException {
		if (kind.startsWith("text:")) {
			return kind.substring(5).getBytes(StandardCharsets.UTF_8);
		}
		if (kind.equals("wav")) {
			ByteBuffer b = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
			b.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
					.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(16000);
			return b.array();
		}
		return image(kind.equals("tiff") ? "tiff" : "png", Color.WHITE, 200, 280);
	}

	static byte[] image(String format, Color color, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, format.equals("tiff") ? BufferedImage.TYPE_BYTE_BINARY : BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}
}
