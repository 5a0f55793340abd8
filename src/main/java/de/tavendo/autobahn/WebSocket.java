/*
 * Contract for a websocket client: connect with a URI and an observer, then send text, check the
 * connection or disconnect, while every event comes back through the observer's callbacks.
 */
package de.tavendo.autobahn;

import java.net.URI;

public interface WebSocket {

	interface WebSocketConnectionObserver {

		enum WebSocketCloseNotification {
			NORMAL, CANNOT_CONNECT, CONNECTION_LOST, PROTOCOL_ERROR, SERVER_ERROR
		}

		void onOpen();

		void onClose(WebSocketCloseNotification code, String reason);

		void onTextMessage(String payload);

		void onRawTextMessage(byte[] payload);

		void onBinaryMessage(byte[] payload);

		void onException(String exception);
	}

	void connect(URI webSocketURI, WebSocketConnectionObserver observer);

	void disconnect();

	boolean isConnected();

	void sendTextMessage(String payload);
}
