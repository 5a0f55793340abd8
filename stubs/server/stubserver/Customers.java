// Part of the company-server stand-in: customer.* (customer-service chats: the data file's customers, each writing first to its agent).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Customers come from the state's customers list, each assigned by account to an agent employee.
 * open starts a session once for each customer whose agent exists: it stores the customer's
 * firstMessage as a received text to that agent through Chat.store and starts the customer's log.
 * Lookups and chat history call open first. Replies to a customer's jid only append to that log,
 * and session changes reach the agent as SOCIAL_CUSTOMER_CHANGED pushes.
 */
class Customers {
	static final String SUFFIX = "@social.ucvendor.example";

	static void register() {
		Commands.add("customer.getServiceCategory", c -> {
			JsonObject d = new JsonObject();
			d.add("categoryList", c.st.list("serviceCategories"));
			return d;
		});
		Commands.add("customer.getCustomerInfo", c -> {
			JsonObject cu = customer(c);
			return cu == null ? c.fail(-1, "Unknown customer") : info(cu);
		});
		Commands.add("customer.getCustomerInfoList", c -> {
			JsonArray out = new JsonArray();
			for (JsonElement cu : c.st.list("customers")) {
				if (cu.getAsJsonObject().get("assigner").getAsString().equals(c.emp().get("account").getAsString())) {
					out.add(info(cu.getAsJsonObject()));
				}
			}
			return out;
		});
		Commands.add("customer.updateCustomerLevel", c -> {
			JsonObject cu = customer(c);
			if (cu == null) {
				return c.fail(-1, "Unknown customer");
			}
			cu.addProperty("level", c.num("level", 1));
			c.changed("CUSTOMER", "UPD", cu.get("id").getAsString(), null, true);
			return info(cu);
		});
		Commands.add("customer.serviceDone", c -> {
			JsonObject cu = customer(c);
			if (cu == null) {
				return c.fail(-1, "Unknown customer");
			}
			cu.addProperty("sessionClose", true);
			changed(c.st, cu, cu.get("assigner").getAsString());
			return null;
		});
		Commands.add("customer.manualTransfer", c -> {
			JsonObject cu = customer(c);
			JsonObject to = c.st.employee(c.num("receiverId", -1));
			if (cu == null || to == null) {
				return c.fail(-1, "Unknown customer or receiver");
			}
			String from = cu.get("assigner").getAsString();
			cu.add("assigner", to.get("account"));
			cu.addProperty("transferred", true);
			changed(c.st, cu, from);
			changed(c.st, cu, to.get("account").getAsString());
			// the customer's session now writes to its new agent
			JsonObject props = new JsonObject();
			props.addProperty("message_type", 0);
			JsonObject d = new JsonObject();
			d.addProperty("packetId", "customer-" + c.st.nextId());
			d.addProperty("timestamp", System.currentTimeMillis());
			d.add("props", props);
			d.add("text", cu.get("firstMessage"));
			d.addProperty("fromJid", cu.get("account").getAsString() + SUFFIX);
			Chat.store(c.st, to.get("id").getAsLong(), "notifyTextMsgReceived", d, false);
			return null;
		});
		Commands.add("customer.getCustomerHistoryLog", c -> {
			JsonObject cu = customer(c);
			return cu == null ? c.fail(-1, "Unknown customer") : cu.getAsJsonArray("log");
		});
	}

	/** Once a run: each customer opens a session and its first message waits for its agent. */
	static void open(State st) {
		for (JsonElement e : st.list("customers")) {
			JsonObject cu = e.getAsJsonObject();
			JsonObject agent = st.employeeBy("account", cu.get("assigner").getAsString());
			if (cu.has("sessionId") || agent == null) {
				continue;
			}
			long now = System.currentTimeMillis();
			cu.addProperty("sessionId", "session-" + st.nextId());
			cu.addProperty("expireTime", now + 24 * 60 * 60 * 1000L);
			cu.addProperty("sessionClose", false);
			cu.addProperty("transferred", false);
			cu.add("log", new JsonArray());
			JsonObject props = new JsonObject();
			props.addProperty("message_type", 0);
			JsonObject d = new JsonObject();
			d.addProperty("packetId", "customer-" + st.nextId());
			d.addProperty("timestamp", now);
			d.add("props", props);
			d.add("text", cu.get("firstMessage"));
			d.addProperty("fromJid", cu.get("account").getAsString() + SUFFIX);
			Chat.store(st, agent.get("id").getAsLong(), "notifyTextMsgReceived", d, false);
			log(st, cu, d.get("fromJid").getAsString(), cu.get("firstMessage").getAsString());
		}
	}

	/** The customer a message goes to, its log keeping the agent's text; null for no customer. */
	static JsonObject reply(State st, String receiverJid, String senderJid, String text) {
		JsonObject cu = State.find(st.list("customers"), "account", receiverJid.replace(SUFFIX, ""));
		if (cu != null && receiverJid.endsWith(SUFFIX)) {
			log(st, cu, senderJid, text);
			return cu;
		}
		return null;
	}

	private static void log(State st, JsonObject cu, String sender, String text) {
		JsonObject entry = new JsonObject();
		entry.addProperty("id", st.nextId());
		entry.addProperty("type", 0);
		entry.addProperty("sender", sender);
		entry.addProperty("content", text);
		entry.addProperty("time", System.currentTimeMillis());
		cu.getAsJsonArray("log").add(entry);
	}

	private static JsonObject customer(Call c) {
		open(c.st);
		return State.find(c.st.list("customers"), "account", String.valueOf(c.str("customerAccount")));
	}

	/** A customer as the app's LiteCustomer reads it. */
	private static JsonObject info(JsonObject cu) {
		JsonObject out = cu.deepCopy();
		out.remove("firstMessage");
		out.remove("log");
		return out;
	}

	/** The customer's session state, told to one agent. */
	private static void changed(State st, JsonObject cu, String agentAccount) {
		JsonObject agent = st.employeeBy("account", agentAccount);
		if (agent == null) {
			return;
		}
		JsonObject extra = new JsonObject();
		extra.add("customerAccount", cu.get("account"));
		for (String key : new String[]{"expireTime", "transferred", "sessionClose", "sessionId", "assigner", "level", "status"}) {
			extra.add(key, cu.get(key));
		}
		extra.add("nickName", cu.get("nickname"));
		JsonObject event = new JsonObject();
		event.addProperty("type", "SOCIAL_CUSTOMER_CHANGED");
		event.addProperty("reason", "UPD");
		event.add("ids", cu.get("id"));
		event.add("extra", extra);
		Conn.pushTo(agent.get("id").getAsLong(), "DataChangeEvent", event);
	}
}
