// Part of the company-server stand-in: one websocket connection of /ucrm/cmd.ws (frames: Base64 of the app's XOR of UTF-8 JSON).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torbeto.ezuc.WsEncryption;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each connection parses one request per text frame and ignores the shbr command without a reply.
 * It runs every other command under the shared state's lock, so commands from all connections
 * sharing that state run one at a time. The reply carries the handler's data, the echoed para, and
 * an rc with code, info and timestamp. ALL holds the open connections that pushTo and pushAll scan
 * for logged-in employees.
 */
public class Conn implements Session.Listener.AutoDemanding {
	static final List<Conn> ALL = new CopyOnWriteArrayList<>();

	final State st;
	private Session session;
	/** The employee record after login.auth, null before. */
	JsonObject emp;
	String sessionId;
	/** The para of login.auth (device name and id, app type...). */
	JsonObject login = new JsonObject();

	Conn(State st) {
		this.st = st;
	}

	@Override
	public void onWebSocketOpen(Session session) {
		this.session = session;
		ALL.add(this);
	}

	@Override
	public void onWebSocketClose(int statusCode, String reason, Callback callback) {
		ALL.remove(this);
		callback.succeed();
	}

	@Override
	public void onWebSocketError(Throwable cause) {
		ALL.remove(this);
	}

	@Override
	public void onWebSocketText(String frame) {
		JsonObject req = JsonParser.parseString(decode(frame)).getAsJsonObject();
		String cmd = req.get("cmd").getAsString();
		if (cmd.equals("shbr")) {
			return;
		}
		JsonObject para = req.has("para") && req.get("para").isJsonObject() ? req.getAsJsonObject("para") : new JsonObject();
		Call c = new Call(this, st, cmd, para);
		synchronized (st) {
			JsonElement data;
			try {
				data = Commands.run(c);
			} catch (Exception e) {
				data = c.fail(-99, String.valueOf(e));
			}
			JsonObject rc = new JsonObject();
			rc.addProperty("returnCode", c.code);
			if (c.info != null) {
				rc.addProperty("returnInfo", c.info);
			}
			rc.addProperty("returnTimeStamp", c.timestamp);
			JsonObject reply = new JsonObject();
			reply.addProperty("type", cmd);
			if (data != null) {
				reply.add("data", data);
			}
			reply.add("para", echo(para));
			reply.add("rc", rc);
			send(reply);
		}
	}

	/** The request's para without the keys it lists in "paraNoReturn". */
	private static JsonObject echo(JsonObject para) {
		JsonObject out = para.deepCopy();
		if (para.has("paraNoReturn")) {
			for (String key : para.get("paraNoReturn").getAsString().split(",")) {
				out.remove(key.trim());
			}
		}
		return out;
	}

	void send(JsonObject message) {
		Session s = session;
		if (s != null && s.isOpen()) {
			s.sendText(encode(message.toString()), Callback.NOOP);
		}
	}

	/** A frame without rc: ChatEvent, DataChangeEvent, SipAccountInfoEvent, shb. */
	void push(String type, JsonElement data) {
		JsonObject message = new JsonObject();
		message.addProperty("type", type);
		if (data != null) {
			message.add("data", data);
		}
		send(message);
	}

	/** Pushes to every logged-in connection of one employee. */
	static void pushTo(long empId, String type, JsonElement data) {
		for (Conn c : ALL) {
			if (c.emp != null && c.emp.get("id").getAsLong() == empId) {
				c.push(type, data);
			}
		}
	}

	static void pushAll(String type, JsonElement data) {
		for (Conn c : ALL) {
			if (c.emp != null) {
				c.push(type, data);
			}
		}
	}

	void close() {
		Session s = session;
		if (s != null) {
			s.close();
		}
	}

	static String encode(String json) {
		return Base64.getEncoder().encodeToString(WsEncryption._encryptString(json.getBytes(StandardCharsets.UTF_8)));
	}

	static String decode(String frame) {
		return new String(WsEncryption._encryptString(Base64.getMimeDecoder().decode(frame)), StandardCharsets.UTF_8);
	}
}
