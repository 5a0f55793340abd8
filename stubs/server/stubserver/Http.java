// Part of the company-server stand-in: the HTTPS paths (/index.jsp, /ucds/..., /ucrm/...).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class Http extends Handler.Abstract {
	private final State st;

	Http(State st) {
		this.st = st;
	}

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {
		String path = Request.getPathInContext(request);
		Fields query = Request.extractQueryParameters(request);
		byte[] body = Content.Source.asInputStream(request).readAllBytes();
		Object out;
		synchronized (st) {
			out = answer(path, query, request.getHeaders().get(HttpHeader.CONTENT_TYPE), body);
		}
		if (out == null) {
			Response.writeError(request, response, callback, 404);
		} else {
			byte[] bytes = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(StandardCharsets.UTF_8);
			response.getHeaders().put(HttpHeader.CONTENT_TYPE, out instanceof JsonObject ? "application/json; charset=UTF-8"
					: out instanceof byte[] ? "application/octet-stream" : "text/html; charset=UTF-8");
			response.getHeaders().put(HttpHeader.CONTENT_LENGTH, bytes.length);
			response.write(true, ByteBuffer.wrap(bytes), callback);
		}
		return true;
	}

	/** A JsonObject, a String (page or plain text), bytes, or null for 404. */
	private Object answer(String path, Fields query, String contentType, byte[] body) throws Exception {
		switch (path) {
			case "/index.jsp":
				return "<html><body><a href=\"/ucrm/\">UCRM</a></body></html>";
			case "/ucds/mobileTenant/verifyNo":
				return verifyNo(query.getValue("enterpriseNo"));
			case "/ucds/mobileAppVersion/getAvailableVersion": {
				JsonObject version = st.data.getAsJsonObject("appVersion").deepCopy();
				version.addProperty("downloadUrl", st.base() + "/ucds/mobileAppVersion/getDownloadUrl?versionCode=" + version.get("versionCode"));
				JsonArray list = new JsonArray();
				list.add(version);
				JsonObject o = rc(0, null);
				o.add("returnData", list);
				return o;
			}
			case "/ucds/mobileAppVersion/getDownloadUrl":
				return st.base() + "/ucrm/file/downloadFile?k=app.apk";
			case "/ucrm/authOption/fetchAuthOption": {
				JsonObject o = rc(0, null);
				o.add("authOption", st.data.get("authOption"));
				return o;
			}
			case "/ucrm/skin/config": {
				JsonObject o = rc(0, null);
				o.add("lastUpdateTime", st.data.get("skinTime"));
				return o;
			}
			case "/ucrm/skin/getBackground":
				return State.image("png", new Color(0xDDE8F5), 360, 640);
			case "/ucrm/skin/getLogo":
			case "/ucrm/tenant/showPhoto":
			case "/ucrm/tenant/showBigPhoto":
				return State.image("png", new Color(0x1F4E8C), 96, 96);
			case "/ucrm/mobileEmployeeAction/forgotPassword": {
				boolean known = st.employeeBy("account", String.valueOf(query.getValue("account"))) != null;
				JsonObject o = new JsonObject();
				o.add("rc", known ? rc(0, "A password reset mail has been sent.") : rc(1, "Account not found"));
				return o;
			}
			case "/ucrm/fileTransfer/uploadFile":
			case "/ucrm/fax/submitFax": {
				if (body.length == 0) {
					return rc(0, null);
				}
				Map<String, Object> form = multipart(contentType, body);
				String key = UUID.randomUUID() + "-" + form.get("upload.filename");
				st.files.put(key, (byte[]) form.get("upload"));
				if (path.endsWith("submitFax")) {
					return Faxes.submit(st, form, key);
				}
				JsonObject o = rc(0, null);
				o.addProperty("downloadURL", st.base() + "/ucrm/file/downloadFile?k=" + key);
				return o;
			}
			case "/ucrm/fax/checkFax":
				return rc(0, null);
			case "/ucrm/file/downloadFile":
				return st.files.get(query.getValue("k"));
			case "/ucrm/employee/showPhoto":
			case "/ucrm/employee/showBigPhoto":
				return st.files.get("photo-employee-" + query.getValue("employeeId"));
			case "/ucrm/contact/showPhoto":
			case "/ucrm/contact/showBigPhoto":
				return st.files.get("photo-contact-" + query.getValue("contactId"));
			default:
				return null;
		}
	}

	private JsonObject verifyNo(String no) {
		JsonObject ent = st.data.getAsJsonObject("enterprise");
		if (no == null || !no.equalsIgnoreCase(ent.get("no").getAsString())) {
			return rc(1, "Enterprise number not found");
		}
		JsonObject d = ent.deepCopy();
		d.addProperty("ucrmServerIp", st.host);
		d.addProperty("ucrmServerExternalIp", st.host);
		d.addProperty("ucrmServerExternalPort", st.port);
		JsonArray servers = new JsonArray();
		servers.add(st.host + ":" + st.port);
		d.add("serverIpList", servers);
		JsonObject o = rc(0, null);
		o.add("returnData", d);
		return o;
	}

	static JsonObject rc(int code, String info) {
		JsonObject o = new JsonObject();
		o.addProperty("returnCode", code);
		if (info != null) {
			o.addProperty("returnInfo", info);
		}
		return o;
	}

	/** Form fields as strings; a file part as bytes under its name, its file name under name + ".filename". */
	static Map<String, Object> multipart(String contentType, byte[] body) {
		Map<String, Object> form = new HashMap<>();
		byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, boundary, 0);
		while (at >= 0) {
			int start = at + boundary.length + 2;
			int next = indexOf(body, boundary, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = between(head, "name=\"");
			String fileName = between(head, "filename=\"");
			if (fileName != null) {
				form.put(name, value);
				form.put(name + ".filename", fileName);
			} else {
				form.put(name, new String(value, StandardCharsets.UTF_8));
			}
			at = next;
		}
		return form;
	}

	private static String between(String head, String prefix) {
		int i = head.indexOf(prefix);
		return i < 0 ? null : head.substring(i + prefix.length(), head.indexOf('"', i + prefix.length()));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
