package de.tavendo.autobahn;

/**
 * What SocketThread posts to the connection's Handler as Message.obj.
 */
public class WebSocketMessage {

	public static class ConnectedMessage {
	}

	public static class ExceptionMessage {

		private final String mMessage;

		public ExceptionMessage(String message) {
			mMessage = message;
		}

		public String getMessage() {
			return mMessage;
		}
	}
}
