// Part of the company-server stand-in: the command table; each domain file registers its own commands.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

class Commands {
	interface Cmd {
		/** Returns the reply's "data" (null for none); sets c.code/c.info for an error. */
		JsonElement run(Call c) throws Exception;
	}

	private static final Map<String, Cmd> TABLE = new HashMap<>();

	static {
		Login.register();
		Employees.register();
		Chat.register();
		MultiChat.register();
		Groups.register();
		Contacts.register();
		Bulletins.register();
		Faxes.register();
		Voicemail.register();
		Punch.register();
		Conference.register();
		Customers.register();
		PhoneSystem.register();
		Settings.register();
	}

	static void add(String cmd, Cmd handler) {
		TABLE.put(cmd, handler);
	}

	/** Commands the app reads as a list: answered with an empty list until a domain fills them. */
	static void lists(String... cmds) {
		for (String cmd : cmds) {
			TABLE.put(cmd, c -> new JsonArray());
		}
	}

	/** A command without a handler is refused, naming it. */
	static JsonElement run(Call c) throws Exception {
		if (c.conn.emp == null && !c.cmd.equals("login.auth")) {
			return c.fail(-1, "Not logged in");
		}
		Cmd handler = TABLE.get(c.cmd);
		return handler != null ? handler.run(c) : c.fail(-404, "Unknown command " + c.cmd);
	}
}
