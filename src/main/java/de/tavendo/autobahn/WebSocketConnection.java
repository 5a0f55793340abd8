/*
 * Runs the websocket protocol over a plain socket, with one Session for each connect holding the
 * handshake, frame parsing, masked frame writing and the close exchange. SocketThread posts
 * ConnectedMessage or ExceptionMessage to the Session, and ConnectedMessage starts the reader. The
 * reader handshakes, loops over frames and ends with close and a single onClose. Observer calls go
 * through notifyObserver, which drops a call unless its session is still mSession and detaches the
 * session on the last call.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import de.tavendo.autobahn.WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * RFC 6455 client. SocketThread opens the socket; each connection then has a reader thread and a
 * single writer thread. Observer callbacks arrive on the main looper, and only for the current
 * connection: one replaced by connect, or dropped by disconnect before it opened or by onDestroy,
 * ends silently. The locale string goes to the server as Accept-Language in the handshake.
 */
public class WebSocketConnection implements WebSocket {

	private static final String TAG = "WebSocketConnection";
	/**
	 * Appended to the request key before SHA-1 hashing to compute the Sec-WebSocket-Accept value
	 * the server must return.
	 */
	private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	/**
	 * read treats every opcode at or below OP_BINARY as data, so the data opcodes must stay 0 to
	 * 2.
	 */
	private static final int OP_CONTINUATION = 0;
	private static final int OP_TEXT = 1;
	private static final int OP_BINARY = 2;
	private static final int OP_CLOSE = 8;
	private static final int OP_PING = 9;
	private static final int OP_PONG = 10;
	// How long a sent close waits for the server's close before the socket is shut.
	private static final int CLOSE_WAIT = 2000;

	private final WebSocketOptions mOptions = new WebSocketOptions();
	private final SecureRandom mRandom = new SecureRandom();
	/**
	 * Read once per handshake on the reader thread, so an update takes effect from the next
	 * connection.
	 */
	private volatile String mLocaleStr;
	private volatile WebSocketConnectionObserver mObserver;
	/**
	 * Other threads may null this at any moment, so unsynchronized readers copy it to a local
	 * before testing it.
	 */
	private volatile Session mSession;

	public WebSocketConnection(String localeStr) {
		mLocaleStr = localeStr;
	}

	public void updateLocaleStr(String localeStr) {
		mLocaleStr = localeStr;
	}

	@Override
	public synchronized void connect(URI webSocketURI, WebSocketConnectionObserver observer) {
		// Once mSession points at the new session, the old one's callbacks fail notifyObserver's
		// identity check, so its close never reaches the new observer.
		if (mSession != null) {
			mSession.close(1000);
		}
		mObserver = observer;
		mSession = new Session(webSocketURI);
	}

	/**
	 * An open connection sends a close and reports onClose(NORMAL) when it ends; one still
	 * connecting is dropped without a callback.
	 */
	@Override
	public synchronized void disconnect() {
		Session session = mSession;
		if (session != null) {
			// Nulling mSession is what silences a pending session, because notifyObserver compares
			// against it; an open session stays current so its final callback still arrives.
			if (!session.mOpen) {
				mSession = null;
			}
			session.close(1000);
		}
	}

	@Override
	public boolean isConnected() {
		Session session = mSession;
		// mOpen is true only from a passed handshake until close or a read failure.
		return session != null && session.mOpen;
	}

	@Override
	public void sendTextMessage(String payload) {
		Session session = mSession;
		if (session != null && session.mOpen) {
			// Sent as one final, unfragmented, masked frame.
			session.send(OP_TEXT, payload.getBytes(StandardCharsets.UTF_8));
		} else {
			Log.w(TAG, "sendTextMessage: not connected");
		}
	}

	/**
	 * Both fields are cleared under the lock, so a posted callback either finished its check
	 * earlier or now finds mSession null and returns.
	 */
	public synchronized void onDestroy() {
		mObserver = null;
		if (mSession != null) {
			mSession.close(1000);
			mSession = null;
		}
	}

	/**
	 * One connection attempt, built as a Handler on the main looper so SocketThread's messages and
	 * all observer callbacks run there.
	 */
	private class Session extends Handler {

		private final URI mUri;
		private final SocketThread mSocketThread;
		/**
		 * Core size 0 with an unbounded queue keeps at most one worker, so frames and the final
		 * shutdown run in the order queued; an idle worker ends after 10 seconds.
		 */
		private final ThreadPoolExecutor mWriter = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		private volatile Thread mReader;
		private volatile OutputStream mOut;
		private volatile boolean mOpen;
		/**
		 * Set once a close frame is queued, so the reader can treat the socket ending afterwards
		 * as a normal close.
		 */
		private volatile boolean mCloseSent;

		Session(URI uri) {
			super(Looper.getMainLooper());
			mUri = uri;
			mSocketThread = new SocketThread("WebSocketConnector", uri, mOptions, this);
			mSocketThread.start();
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj instanceof WebSocketMessage.ConnectedMessage) {
				Socket socket = mSocketThread.getSocket();
				// A session replaced or dropped before its socket connected gets no reader, so it
				// never handshakes or reports anything.
				if (mSession == this && socket != null) {
					mReader = new Thread(() -> read(socket), "WebSocketReader");
					mReader.start();
				}
			} else if (msg.obj instanceof WebSocketMessage.ExceptionMessage) {
				String error = ((WebSocketMessage.ExceptionMessage) msg.obj).getMessage();
				// A connect failure is the last callback, so mSession is cleared and isConnected
				// reads false.
				notifyObserver(true, observer -> observer.onException(error));
			}
		}

		/**
		 * Posts the call so reader-thread events run on the main looper in the order queued. The
		 * identity check runs at delivery, so calls queued before the session was replaced or
		 * dropped are discarded, and last set to true detaches the session.
		 */
		private void notifyObserver(boolean last, Consumer<WebSocketConnectionObserver> call) {
			post(() -> {
				WebSocketConnectionObserver observer;
				synchronized (WebSocketConnection.this) {
					if (mSession != this) {
						return;
					}
					if (last) {
						mSession = null;
					}
					observer = mObserver;
				}
				if (observer != null) {
					call.accept(observer);
				}
			});
		}

		/**
		 * Runs for the whole connection. code follows the stage: CANNOT_CONNECT until the
		 * handshake passes, CONNECTION_LOST after it, and NORMAL or SERVER_ERROR once the server
		 * closes.
		 */
		private void read(Socket socket) {
			WebSocketCloseNotification code = WebSocketCloseNotification.CANNOT_CONNECT;
			String reason = null;
			int closeCode = 1000;
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				// Set before handshake, which writes the request through it, and later used by the
				// writer.
				mOut = socket.getOutputStream();
				handshake(in);
				// Set before onOpen is posted so the observer already sees isConnected true.
				mOpen = true;
				notifyObserver(false, WebSocketConnectionObserver::onOpen);
				code = WebSocketCloseNotification.CONNECTION_LOST;
				ByteArrayOutputStream message = null;
				int messageOpcode = 0;
				while (true) {
					int b0 = in.readUnsignedByte();
					int b1 = in.readUnsignedByte();
					int opcode = b0 & 0x0F;
					// Reserved bits 0x70 must be clear, and a server frame must not carry the mask
					// bit 0x80 in its second byte.
					if ((b0 & 0x70) != 0 || (b1 & 0x80) != 0) {
						throw new ProtocolException("reserved bits or masked frame from server");
					}
					// A 7-bit length of 126 means a 16-bit length follows and 127 means a 64-bit
					// one; second byte 0x7E followed by 0x01 0x00 gives 256.
					long length = b1 & 0x7F;
					if (length == 126) {
						length = in.readUnsignedShort();
					} else if (length == 127) {
						length = in.readLong();
					}
					byte[] payload = new byte[(int) length];
					in.readFully(payload);
					// A message starts as text or binary and carries on only through
					// continuations, so a continuation with no message, or a new start in the
					// middle of one, is refused.
					if (opcode <= OP_BINARY) {
						if ((opcode == OP_CONTINUATION) != (message != null)) {
							throw new ProtocolException("unexpected opcode " + opcode);
						}
						if (message == null) {
							message = new ByteArrayOutputStream();
							messageOpcode = opcode;
						}
						message.write(payload);
						// FIN bit: only the last fragment delivers the assembled message, and
						// control frames arriving between fragments leave it intact.
						if ((b0 & 0x80) != 0) {
							byte[] data = message.toByteArray();
							message = null;
							if (messageOpcode == OP_TEXT) {
								String text = new String(data, StandardCharsets.UTF_8);
								notifyObserver(false, observer -> observer.onTextMessage(text));
							} else {
								notifyObserver(false, observer -> observer.onBinaryMessage(data));
							}
						}
					} else if (opcode == OP_PING) {
						// The ping payload is echoed back as a pong through the writer.
						send(OP_PONG, payload);
					} else if (opcode == OP_CLOSE) {
						if (payload.length >= 2) {
							// Big-endian status: bytes 0x03 0xE8 give 1000 and so NORMAL, any
							// other value gives SERVER_ERROR, and a payload shorter than two bytes
							// leaves 1000.
							closeCode = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
						}
						reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : "";
						code = closeCode == 1000 ? WebSocketCloseNotification.NORMAL : WebSocketCloseNotification.SERVER_ERROR;
						break;
					} else if (opcode != OP_PONG) {
						throw new ProtocolException("unknown opcode " + opcode);
					}
				}
			} catch (ProtocolException e) {
				Log.e(TAG, "protocol error: " + e.getMessage());
				// A failed handshake keeps CANNOT_CONNECT, and a failure after it becomes
				// PROTOCOL_ERROR; 1002 is what close sends if the connection is still open.
				if (code == WebSocketCloseNotification.CONNECTION_LOST) {
					code = WebSocketCloseNotification.PROTOCOL_ERROR;
				}
				closeCode = 1002;
				reason = e.getMessage();
			} catch (IOException e) {
				// The earlier catch takes ProtocolException, so this branch gets every other
				// IOException. mOpen is cleared so close writes nothing to a broken stream, and an
				// end that follows a sent close counts as NORMAL.
				mOpen = false;
				if (mCloseSent) {
					code = WebSocketCloseNotification.NORMAL;
				}
				reason = e.toString();
			}
			// After a server close mOpen is still true, so this echoes the server's own code.
			// Called from the reader itself, the queued join returns as soon as this method ends.
			close(closeCode);
			WebSocketCloseNotification closeNotification = code;
			String closeReason = reason;
			notifyObserver(true, observer -> observer.onClose(closeNotification, closeReason));
		}

		/**
		 * Sends the upgrade request with a random 16-byte key and accepts the reply only for
		 * status 101, Upgrade websocket and a matching Sec-WebSocket-Accept; any mismatch is a
		 * ProtocolException, so read reports CANNOT_CONNECT.
		 */
		private void handshake(DataInputStream in) throws IOException {
			byte[] nonce = new byte[16];
			mRandom.nextBytes(nonce);
			String key = Base64.encodeToString(nonce, Base64.NO_WRAP);
			String path = mUri.getRawPath() == null || mUri.getRawPath().isEmpty() ? "/" : mUri.getRawPath();
			if (mUri.getRawQuery() != null) {
				path += "?" + mUri.getRawQuery();
			}
			StringBuilder request = new StringBuilder("GET ").append(path).append(" HTTP/1.1\r\n")
					.append("Host: ").append(mUri.getHost()).append(mUri.getPort() == -1 ? "" : ":" + mUri.getPort())
					.append("\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: ").append(key)
					.append("\r\nSec-WebSocket-Version: 13\r\n");
			String localeStr = mLocaleStr;
			if (localeStr != null && !localeStr.isEmpty()) {
				request.append("Accept-Language: ").append(localeStr).append("\r\n");
			}
			mOut.write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
			mOut.flush();

			String status = readLine(in);
			Map<String, String> headers = new HashMap<String, String>();
			// Header names are lowercased with Locale.ROOT so lookup ignores case; a line without
			// a colon is skipped, and a repeated name keeps its last value.
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
				}
			}
			String accept;
			try {
				accept = Base64.encodeToString(MessageDigest.getInstance("SHA-1")
						.digest((key + ACCEPT_GUID).getBytes(StandardCharsets.US_ASCII)), Base64.NO_WRAP);
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(e);
			}
			if (!status.startsWith("HTTP/1.1 101") || !"websocket".equalsIgnoreCase(headers.get("upgrade"))
					|| !accept.equals(headers.get("sec-websocket-accept"))) {
				throw new ProtocolException("handshake refused: " + status);
			}
		}

		/**
		 * Each byte is taken as one char and CR is dropped; an end of stream raises EOFException,
		 * which read handles as an IOException.
		 */
		private String readLine(DataInputStream in) throws IOException {
			StringBuilder line = new StringBuilder();
			for (int c = in.readUnsignedByte(); c != '\n'; c = in.readUnsignedByte()) {
				if (c != '\r') {
					line.append((char) c);
				}
			}
			return line.toString();
		}

		/**
		 * Builds a final frame masked with a fresh 4-byte mask and hands the bytes to the single
		 * writer, so frames from different threads never interleave on the stream.
		 */
		private void send(int opcode, byte[] payload) {
			byte[] mask = new byte[4];
			mRandom.nextBytes(mask);
			// 14 extra bytes cover the largest header: 2 bytes, an 8-byte length and the 4-byte
			// mask.
			ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 14);
			frame.write(0x80 | opcode);
			// The length is encoded as in read, so a 300-byte payload gives 0xFE 0x01 0x2C.
			if (payload.length < 126) {
				frame.write(0x80 | payload.length);
			} else if (payload.length < 65536) {
				frame.write(0x80 | 126);
				frame.write(payload.length >> 8);
				frame.write(payload.length);
			} else {
				frame.write(0x80 | 127);
				for (int shift = 56; shift >= 0; shift -= 8) {
					frame.write((int) ((long) payload.length >> shift));
				}
			}
			frame.write(mask, 0, 4);
			for (int i = 0; i < payload.length; i++) {
				frame.write(payload[i] ^ mask[i % 4]);
			}
			byte[] bytes = frame.toByteArray();
			mWriter.execute(() -> {
				try {
					mOut.write(bytes);
					mOut.flush();
				} catch (IOException e) {
					// A failed write is only logged and nothing reaches the observer from here.
					Log.e(TAG, "send failed: " + e.getMessage());
				}
			});
		}

		/**
		 * Sends a close if open, then shuts the socket once the reader has ended or CLOSE_WAIT has
		 * passed.
		 */
		private synchronized void close(int closeCode) {
			// wait records whether a close frame went out, since only then is a reply worth
			// waiting for; the lock makes the check and clear of mOpen one step, so a close frame
			// is sent at most once.
			boolean wait = mOpen;
			if (mOpen) {
				mOpen = false;
				mCloseSent = true;
				send(OP_CLOSE, new byte[] {(byte) (closeCode >> 8), (byte) closeCode});
			}
			// Queued after the close frame on the single writer, so the frame is written before
			// the socket thread quits, and the join gives the reader up to CLOSE_WAIT to receive
			// the server's reply.
			mWriter.execute(() -> {
				Thread reader = mReader;
				if (wait && reader != null) {
					try {
						reader.join(CLOSE_WAIT);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				mSocketThread.quit();
			});
		}
	}
}
