/*
 * Runs a single TCP or TLS connection attempt on its own thread, driven by string commands placed
 * in a priority queue. The constructor queues START, and quit() queues QUIT and wakes the thread.
 * run() takes commands in id order: START opens the socket, and QUIT closes it and ends the loop.
 * The outcome of a connection attempt goes to the supplied Handler as a ConnectedMessage or an
 * ExceptionMessage. Once quit() has been called, no outcome is posted.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.PriorityBlockingQueue;

import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class SocketThread extends Thread {

	private static final String TAG = "SocketThread";

	private static final String MSG_QUIT = "QUIT";
	private static final String MSG_START = "START";

	private Socket mSocket = null;

	private final WebSocketOptions options;
	private final URI mWebSocketURI;
	private String mFailureMessage = null;
	private final Handler mMainHandler;
	private boolean manuallyExit = false;
	private boolean running;
	/**
	 * Ids are millisecond timestamps, so an earlier START is taken before a later QUIT; ties
	 * between equal timestamps have no guaranteed order.
	 */
	private final PriorityBlockingQueue<BLMessage> pbQueue = new PriorityBlockingQueue<BLMessage>();

	public SocketThread(String name,URI webSocketURI, WebSocketOptions options,
			Handler handler) {
		super(name);
		this.options  = options;
		this.mWebSocketURI = webSocketURI;
		this.mMainHandler = handler;
		
		running=true;
		// START is already queued when run() begins, so the first pass does not wait.
		pbQueue.add(new BLMessage(System.currentTimeMillis(),MSG_START));

	}

	public void quit(){
		Log.d(TAG,this.getName()+" socketThread quit ...");
		// startConnection checks this flag so that after quit() neither success nor failure is
		// posted to the handler.
		manuallyExit=true;
		pbQueue.add(new BLMessage(System.currentTimeMillis(),MSG_QUIT));
		// notifyAll needs the queue's monitor, which is the same object run() waits on.
		synchronized (pbQueue) {
			pbQueue.notifyAll();
		}
	}
	
	@Override
	public void run() {
		Log.d(TAG,this.getName()+" socketThread start ...");
		while(running){
			// The thread blocks only when the queue is empty; in this class only quit() calls
			// notifyAll.
			if (pbQueue.size()==0) {
				synchronized (pbQueue) {
					if (pbQueue.size()==0) {
						try {
							pbQueue.wait();
						} catch (InterruptedException e) {
							Log.e(TAG,"ERROR:"+e.getLocalizedMessage());
						}
					}
				}
			}
			BLMessage bEvt = null;
			synchronized (pbQueue) {
				if (pbQueue.size()>0) {
					bEvt = pbQueue.poll();
				}
			}
			if (bEvt != null) {
				try {
					// Payloads are compared with the two command strings, and any other object is
					// dequeued and ignored.
					if (bEvt.getObj().equals(MSG_QUIT)) {
						//发出关闭通知
						stopConnection();
						running=false;//通知退出循环
						// The while test is now false, so the loop exits after the socket has been
						// closed.
						continue;
					} else if (bEvt.getObj().equals(MSG_START)){
						//建立连接
						startConnection();
					}
				}catch (RuntimeException e) {
					// Runtime failures are logged and the loop keeps waiting for commands.
					Log.e(TAG, getName()+" ERROR:"+e.getLocalizedMessage(),e);
				}
			}
		}
		Log.d(TAG,this.getName()+" socketThread exited.");
	}

	public void startConnection() {
		Log.i(TAG, getName()+" startConnection**************************************");
		try {

			// Get information to create socket ..
			String host  = mWebSocketURI.getHost();
			int port = mWebSocketURI.getPort();
			Log.i(TAG, getName()+" webSocketURI=host:"+host+",port:"+port);
			if (port == -1) {
				if (mWebSocketURI.getScheme().equalsIgnoreCase("wss")) {
					port = 443;
				} else {
					port = 80;
				}
			}


			if (mWebSocketURI.getScheme().equalsIgnoreCase("wss")) {
				// Create the secure socket
				Log.i(TAG, getName()+" startConnection 21************* "+host+" "+port);  
				long start = System.currentTimeMillis();
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, null, null);
				Socket plainSocket = SocketFactory.getDefault().createSocket();
				// Stored before connect so that stopConnection can close it if the connect fails
				// or times out.
				mSocket = plainSocket;
				plainSocket.connect(new InetSocketAddress(host,port) ,options.getSocketConnectTimeout() ); 
				// Wraps the already connected socket in TLS; passing true makes closing the SSL
				// socket close the plain one too.
				SSLSocket sslSocket = (SSLSocket) sc.getSocketFactory().createSocket(plainSocket, host, port, true);
				mSocket = sslSocket;

				sslSocket.setKeepAlive(true);		 
				sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
					@Override
					public void handshakeCompleted(HandshakeCompletedEvent event) {

						Log.i(TAG, getName()+" "+event.toString());
					}
				});
				sslSocket.startHandshake();
				// The handshake alone does not check the name, so it is matched against the
				// session here; a mismatch closes the socket and throws into the catch below.
				if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
					sslSocket.close();
					throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
				}
				Log.i(TAG, getName()+" startConnection 22************* done "+(System.currentTimeMillis()-start));  
				Log.i(TAG, getName()+" startConnection 23 mSocket ************* "+mSocket);  
			} else {
				// Create the non-secure socket
				mSocket = SocketFactory.getDefault().createSocket();
				mSocket.connect(new InetSocketAddress(host,port) ,options.getSocketConnectTimeout() );  
				mSocket.setKeepAlive(true);		 		  
				Log.i(TAG, getName()+" startConnection 3 non ssl mSocket ************* "+mSocket);  
			}
			//通知连接成功	
			if (!manuallyExit) {
				Message msg = new Message();
				msg.obj = new WebSocketMessage.ConnectedMessage();
				mMainHandler.sendMessage(msg);
			}
		} catch (Throwable t) {
			Log.e(TAG,"ERROR:"+t.getLocalizedMessage(),t);
			// A failure after quit() is only logged; otherwise the socket is closed, the loop ends
			// and the message is reported.
			if (!manuallyExit) {
				stopConnection();
				running=false;
				//通知异常退出	
				Message msg = new Message();
				msg.obj = new WebSocketMessage.ExceptionMessage(t.getLocalizedMessage());
				mMainHandler.sendMessage(msg);
			}
		}

	}

	public void stopConnection() {
		Log.i(TAG, getName()+" stopConnection**************************************");
		try {
			if(mSocket!=null) {
				mSocket.close();
				Log.i(TAG, getName()+" stopConnection done socket: "+mSocket+", isConnected: "+mSocket.isConnected()+", isClosed: "+mSocket.isClosed());
				// Cleared so a later call does nothing.
				mSocket = null;
			}
		} catch (IOException e) {
			// Close errors are stored for getFailureMessage rather than thrown.
			this.mFailureMessage= e.getLocalizedMessage();
			Log.i(TAG,"ERROR:"+e.getLocalizedMessage(),e);
		}
	}

	public Socket getSocket(){
		// This is null before connecting or after stopConnection, and may still be the plain
		// socket while TLS is being set up.
		return mSocket;
	}

	public String getFailureMessage(){
		return mFailureMessage;
	}

}
