package com.torbeto.mobile.ezuc.chat;

import com.torbeto.ezuc.WsEncryption;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import stubserver.StubServer;

/** A second account on the stand-in: its own websocket, sending commands and keeping what arrives. */
class Peer implements WebSocket.Listener {
    final List<JSONObject> got = new CopyOnWriteArrayList<>();
    private final WebSocket ws;
    private final StringBuilder part = new StringBuilder();

    Peer(String account, String password) throws Exception {
        ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("wss://127.0.0.1:" + StubServer.port() + "/ucrm/cmd.ws"), this).get();
        send("login.auth", new JSONObject().put("enterpriseNo", "80001").put("username", account).put("password", password));
        // until the server has logged this connection in, what it pushes to the account does not reach it
        for (long end = System.currentTimeMillis() + 10000; got.stream().noneMatch(o -> "login.auth".equals(o.optString("type"))); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(account + " not logged in");
            }
        }
    }

    void send(String cmd, JSONObject para) throws Exception {
        String json = new JSONObject().put("cmd", cmd).put("para", para).toString();
        ws.sendText(Base64.getEncoder().encodeToString(WsEncryption._encryptString(json.getBytes(StandardCharsets.UTF_8))), true).get();
    }

    /** The data of the first arrived frame of this type whose text contains the given one (an object, or a reply's list), or null. */
    JSONObject find(String type, String text) {
        for (JSONObject o : got) {
            if (type.equals(o.optString("type")) && o.toString().contains(text)) {
                return o.has("data") && o.optJSONObject("data") == null ? o : o.optJSONObject("data");
            }
        }
        return null;
    }

    void close() {
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        part.append(data);
        if (last) {
            try {
                byte[] raw = WsEncryption._encryptString(Base64.getMimeDecoder().decode(part.toString()));
                got.add(new JSONObject(new String(raw, StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            part.setLength(0);
        }
        webSocket.request(1);
        return null;
    }
}
