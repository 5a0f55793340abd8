/*
 * Holds the socket connect timeout, fixed at 6000, that SocketThread receives.
 */
package de.tavendo.autobahn;

public class WebSocketOptions {

	private final int mSocketConnectTimeout = 6000;

	public int getSocketConnectTimeout() {
		return mSocketConnectTimeout;
	}
}
