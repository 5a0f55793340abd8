/*
 * Runs one encrypted WebSocket session to a server: it opens the socket, logs in as soon as the
 * socket opens, passes each decrypted incoming text to CommandResultHandler, and encrypts outgoing
 * text. Lifecycle events go out through the WebCallBack, which also supplies the URI and the login
 * details. A HandlerThread runs a repeating heartbeat that measures how long no message has
 * arrived and reports a timeout through the callback. onStart must run before connect, because the
 * observer and the heartbeat runnable only exist after init. onDestroy stops the timer, the socket
 * and the thread.
 */
package com.torbeto.mobile.ezuc.connection.web;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;

import com.torbeto.ezuc.WsEncryption;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.callback.WebCallBack;
import com.torbeto.mobile.ezuc.util.UCPackageInfo;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

/**
 * Code that changes the connecting flag or touches the socket locks on the instance itself,
 * including the observer callbacks.
 */
public class WebConnectionImpl {
    private static final String TAG = "WebConnectionImpl";
    // 計算毫秒數
    private static final int SECOND = 1000;
    // 客戶端每隔此時間檢查一次連線狀態 (heart beat)
    private static final int HEARTBEAT_PERIOD = (180 * SECOND);
    // 客端連續無資訊交換時間超過 x 分鐘判定為需要重新連接！
    private static final int DURATION_2_RECONNECT = (600 * SECOND);
    // 連線事件回呼物件
    protected final WebCallBack mCallback;
    // Web 連接處理類別
    private final CommandResultHandler mResultHandler;
    private WebSocketConnection wsConnection;
    /**
     * Static, so a connect or close on one instance changes what isConnecting() reports on every
     * other instance; it is true from the start of connect() until onOpen, onClose, onException, a
     * failed connect or manuallyDisconnect.
     */
    private static boolean isConnecting = false;
    /**
     * Stays null until init() runs, and connect() hands it to the socket, so onStart must come
     * first.
     */
    private WebSocket.WebSocketConnectionObserver wsConnectionObserver = null;
    /**
     * Starts at construction time and is refreshed on open and on each incoming text message; the
     * heartbeat measures silence from this value.
     */
    private long lastIncomingMessageTime = System.currentTimeMillis();    // update this message time
    /**
     * Started in the constructor and quit in onDestroy, so heartbeat checks run on their own
     * looper rather than on the caller's thread.
     */
    private HandlerThread heartBeatThread;
    private Handler heartBeatHandler;
    /**
     * Built by init(); it reposts itself, so callers remove any pending copy before posting a new
     * one to keep the chains from stacking.
     */
    private Runnable heartBeatTimer = null;

    /**
     * Creates the socket object without connecting; the heartbeat thread starts at once, but
     * nothing is scheduled on it until onOpen.
     */
    public WebConnectionImpl(String socketUrl, WebCallBack callback) {
        mCallback = callback;
        mResultHandler = new CommandResultHandler(this, callback);
        wsConnection = new WebSocketConnection(socketUrl);
        heartBeatThread = new HandlerThread("torbeto_timer_channel");
        heartBeatThread.start();
        heartBeatHandler = new Handler(heartBeatThread.getLooper());
    }

    public void updateLocaleStr(String localeStr) {
        if (wsConnection != null) {
            wsConnection.updateLocaleStr(localeStr);
        }
    }

    public long getLastMessageTime() {
        return lastIncomingMessageTime;
    }

    /**
     * False once onDestroy has nulled the socket.
     */
    public boolean isConnected() {
        return wsConnection != null && wsConnection.isConnected();
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    private void init() {
        heartBeatTimer = new Runnable() {
            @Override
            public void run() {
                // If the check throws, the catch skips the repost and the heartbeat stays stopped
                // until the next onOpen schedules it.
                try {
                    doCheckCheckAction();
                    heartBeatHandler.postDelayed(this, HEARTBEAT_PERIOD);
                } catch (Throwable t) {
                    Log.e("WebAgent", "ERROR:" + t.getMessage(), t);
                }
            }
        };

        wsConnectionObserver = new WebSocket.WebSocketConnectionObserver() {

            @Override
            public void onOpen() {
                Log.w(TAG, "onOpen() .....................");
                synchronized (WebConnectionImpl.this) {
                    isConnecting = false;
                    mCallback.notifyOnOpen();
                    lastIncomingMessageTime = System.currentTimeMillis();
                    // Removing the pending check before posting keeps a reconnect from starting a
                    // second self-repeating chain.
                    heartBeatHandler.removeCallbacks(heartBeatTimer);
                    heartBeatHandler.postDelayed(heartBeatTimer, HEARTBEAT_PERIOD);
                    // Login runs while this lock is held; Java monitors are reentrant, so the
                    // synchronized block inside loginToServer does not block.
                    loginToServer();
                }
            }

            @Override
            public void onTextMessage(String payload) {
                // **  decrypt incoming message.
                String newPayload = decryptString(payload);
                // Only text messages refresh the timestamp; raw text and binary frames are ignored
                // and do not count as activity.
                lastIncomingMessageTime = System.currentTimeMillis();
                mResultHandler.processMessagesReceived(newPayload);
            }

            @Override
            public void onRawTextMessage(byte[] payload) {

            }

            @Override
            public void onBinaryMessage(byte[] payload) {

            }

            @Override
            public void onClose(WebSocketCloseNotification code, String reason) {
                Log.w(TAG, "onClose() ...... " + code + "....................." + reason);
                synchronized (WebConnectionImpl.this) {
                    if (heartBeatHandler != null) {
                        heartBeatHandler.removeCallbacks(heartBeatTimer);
                    }
                    // Passes on whether a connect attempt was still pending, so the callback can
                    // tell a failed attempt from a dropped session; the socket's close code is
                    // replaced by 0.
                    boolean connecting = isConnecting;
                    isConnecting = false;
                    mCallback.notifyOnClose(0, reason, connecting);
                }
            }

            @Override
            public void onException(String exception) {
                Log.e(TAG, "onException() ....................." + exception);
                synchronized (WebConnectionImpl.this) {
                    isConnecting = false;
                    mCallback.notifyException(exception);
                }
            }
        };
    }

    /**
     * Example: the last message arrives at 0 s; checks at 180, 360 and 540 s see at most 540000
     * ms, but the check at 720 s sees 720000 > 600000 and reports a timeout. The runnable keeps
     * reposting after that, so the timeout repeats every 180 s until a message or onOpen resets
     * the time.
     */
    public void doCheckCheckAction() {
        Log.d("UC_HEARTBEAT", "HEARTBEAT CHEACK ...............");
        long diff = System.currentTimeMillis() - lastIncomingMessageTime;
        Log.d("UC_HEARTBEAT", "HEARTBEAT check diff: " + diff);
        // 可接受連續無資訊交換時間超過 x 之後進行重新連接
        if (diff > DURATION_2_RECONNECT) {
            Log.d("UC_HEARTBEAT", "HEARTBEAT check failed .... reconnect, diff:" + diff);
            mCallback.notifyTimeout();
        }
    }

    // 當此物件生效時, 所觸動的事件.
    public void onStart() {
        Log.d(TAG, "Web Connection onStart .............");
        // Rebuilds the observer and the timer on each call; a socket that is already connected
        // keeps the observer it was given.
        init();
    }

    // 當此物件失效時, 所觸動的事件.
    public void onDestroy() {
        Log.d(TAG, "Web Connection onDestroy .............");

        if (mCallback != null) {
            mCallback.onDestroy();
        }
        // Removes the pending heartbeat and closes the socket before the socket object is
        // destroyed below.
        cleanConnection();
        if (wsConnection != null) {
            wsConnection.onDestroy();
            wsConnection = null;
        }
        // With the handler null, a later onClose skips removeCallbacks.
        heartBeatHandler = null;
        if (heartBeatThread != null) {
            heartBeatThread.quit();
            heartBeatThread = null;
        }
    }

    public void cleanConnection() {
        Log.d(TAG, "cleanConnection .............");
        if (heartBeatHandler != null) {
            heartBeatHandler.removeCallbacks(heartBeatTimer);
        }
        manuallyDisconnect();
    }

    private void manuallyDisconnect() {
        Log.i(TAG, "manuallyDisconnect ...");
        synchronized (WebConnectionImpl.this) {
            isConnecting = false;
            // The local named isDisconnected holds the result of isConnected(), so disconnect is
            // only attempted on an open socket.
            boolean isDisconnected = isConnected();
            Log.i(TAG, "manuallyDisconnect isConnected:" + isDisconnected);
            if (isDisconnected) {
                try {
                    Log.i(TAG, "try to disconnect " + mCallback.getURI() + " now .............");
                    wsConnection.disconnect();
                    Log.i(TAG, "try to disconnect " + mCallback.getURI() + " end .............");
                } catch (Throwable t) {
                    Log.e(TAG, "try to disconnect but failed:" + t.getLocalizedMessage());
                }
            }
            Log.i(TAG, "set connection state to stop !");
        }
    }

    public void connect() {
        Log.i(TAG, "connect ...");
        synchronized (WebConnectionImpl.this) {
            // Closes an open session first, so each connect starts a fresh one.
            boolean isDisconnected = isConnected();
            Log.i(TAG, "connect isConnected:" + isDisconnected);
            if (isDisconnected) {
                try {
                    Log.i(TAG, "try to disconnect " + mCallback.getURI() + " now .............");
                    wsConnection.disconnect();
                    Log.i(TAG, "try to disconnect " + mCallback.getURI() + " end .............");
                } catch (Throwable t) {
                    Log.e(TAG, "try to disconnect but failed:" + t.getLocalizedMessage());
                }
            }
            try {
                // Set before the call so that observer events during the connect see it; it is
                // reset if the call throws, for example when getURI returns a string that new URI
                // rejects.
                isConnecting = true;
                wsConnection.connect(new URI(mCallback.getURI()), wsConnectionObserver);
            } catch (Exception e) {
                Log.e(TAG, "ERROR:" + e.getLocalizedMessage());
                isConnecting = false;
            }
        }
    }

    private void loginToServer() {
        Log.i(TAG, "loginToServer() .....");
        synchronized (WebConnectionImpl.this) {
            // When the ID or password is null, no login is sent and the socket stays open without
            // authentication; the log masks the password either way.
            if (mCallback.getLoginID() == null || mCallback.getLoginPWD() == null) {
                Log.w(TAG, "loginToServer() 登入資訊不足：username:[" + mCallback.getLoginID() + "] password:[" + "NotTellU" + "]");
            } else {
                ActionObj action = new ActionObj("login.auth");
                action.setValue("enableProxy", true);
                action.setValue("loginType", "user");
                action.setValue("username", mCallback.getLoginID());
                action.setValue("password", mCallback.getLoginPWD());
                String enterpriseNo = mCallback.getEnterpriseNo();
                // The optional fields are added only when present: the enterprise number when
                // non-null, and the other optional values when not blank.
                if (enterpriseNo != null) {
                    action.setValue("enterpriseNo", enterpriseNo);
                }
                action.setValue("appType", mCallback.getAppType());
                UCPackageInfo vInfo = mCallback.getVersionInfo();
                action.setValue("appVersionCode", vInfo.getVersionCode());
                action.setValue("appVersionName", vInfo.getVersionName());
                action.setValue("appVersionDate", vInfo.getVersionDate());
                action.setValue("deviceName", mCallback.getDeviceName());
                action.setValue("deviceOs", "Android " + mCallback.getDeviceOS());
                action.setValue("deviceUniqueId", mCallback.getDeviceId());
                action.setValue("macAddr", mCallback.getMacAddress());
                action.setValue("deviceType", mCallback.getDeviceType());
                String regKey = mCallback.getFirebaseRegKey();
                if (StringUtils.isNotBlank(regKey)) {
                    action.setValue("nsCode", regKey);
                }
                action.setValue("productType", mCallback.getProductType());
                action.setValue("addIgnoreDataChangeEvents", "CHAT_ROOM,CHAT_ROOM_NEW,CHAT_PROXY_READY,CHAT_PRESENCE");
                String sessionId = mCallback.getLoginSessionId();
                if (StringUtils.isNotBlank(sessionId)) {
                    action.setValue("loginLogId", sessionId);
                }
                String loginSip = mCallback.getLoginSip();
                if (StringUtils.isNotBlank(loginSip)) {
                    action.setValue("loginSip", loginSip);
                }
                // Cleared just before the login request is sent.
                WebAgent.isSyncData = false;
                // **  encrypt outgoing message.
                wsConnection.sendTextMessage(encryptString(action.toJSONString()));
            }
        }
    }

    public void logout() {
        ActionObj action = new ActionObj("logout.auth");
        // Unlike sendTextMessage, this sends without checking the connection state and reports
        // nothing back.
        wsConnection.sendTextMessage(encryptString(action.toJSONString()));
    }

    public boolean sendTextMessage(String message) {
        if (isConnected()) {
            // Logs the plaintext before encryption.
            Log.d(TAG, "sendTextMessage:[" + message + "]");
            // **  encrypt outgoing message.
            wsConnection.sendTextMessage(encryptString(message));
            return true;
        }
        // When not connected, the message is dropped, not queued, and the caller gets false.
        return false;
    }

    protected String encryptString(String srcMessage) {
        // UTF-8 bytes pass through WsEncryption and then Base64 with DEFAULT flags, which breaks
        // long output into lines and adds a trailing newline.
        return Base64.encodeToString(WsEncryption._encryptString(srcMessage.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }

    protected String decryptString(String srcMessage) {
        byte[] newMsg = Base64.decode(srcMessage, Base64.DEFAULT);
        // Undoes encryptString by decoding the Base64 and applying the same WsEncryption call,
        // which relies on that call reversing itself; the result is read as UTF-8.
        return new String(WsEncryption._encryptString(newMsg), StandardCharsets.UTF_8);
    }
}
