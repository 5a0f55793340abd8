// Part of the company-server stand-in: customer.* (customer-service chats; the data file has no customers yet).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class Customers {
	static void register() {
		Commands.add("customer.getServiceCategory", c -> {
			JsonObject d = new JsonObject();
			d.add("categoryList", new JsonArray());
			return d;
		});
		Commands.lists("customer.getCustomerInfoList", "customer.getCustomerHistoryLog");
	}
}
