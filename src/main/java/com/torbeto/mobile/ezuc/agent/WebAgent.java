/*
 * Acts as the client-side gateway to a server reached over one WebConnectionImpl. Nearly every
 * public method builds an ActionObj from a command name and key/value pairs, serialises it to JSON
 * and writes it as a single text message. The WebConnectionListener handed to the connection
 * receives the callbacks. One shared instance is created lazily, and static flags record login and
 * sync progress; cleanLoginFlag resets them on logout, login failure, close and destroy. Timed
 * work runs in two places: a ten-thread scheduled executor for the logout steps, and a
 * HandlerThread looper that drives the retrying SIP account request. Outgoing chat texts and files
 * are stored locally and announced on the EventBus before they are queued for delivery.
 */
package com.torbeto.mobile.ezuc.agent;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.torbeto.ezuc.util.MaskNumberUtil;
import com.torbeto.ezuc.util.MaskOptions;
import com.torbeto.mobile.ezuc.UCMobileConstants;
import com.torbeto.mobile.ezuc.bean.FileBean;
import com.torbeto.mobile.ezuc.bean.MsgBean;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.callback.WebConnectionListener;
import com.torbeto.mobile.ezuc.connection.web.ActionObj;
import com.torbeto.mobile.ezuc.connection.web.WebConnectionImpl;
import com.torbeto.mobile.ezuc.db.UCDBCustomer;
import com.torbeto.mobile.ezuc.db.UCDBPunchRecord;
import com.torbeto.mobile.ezuc.db.UCDBReaderLog;
import com.torbeto.mobile.ezuc.event.ChatMsgChangedEvent;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.event.WebLoginFailedEvent;
import com.torbeto.mobile.ezuc.event.WebLogoutDoneEvent;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.task.ChatMsgQueueController;
import com.torbeto.mobile.ezuc.manager.task.EventController;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAgent extends BaseAgent {

    /**
     * Values for mLoginRequestType; UNKNOWN holds until a caller passes another type to login().
     */
    public static final int LOGIN_REQUEST_TYPE_UNKNOWN = 0;
    public static final int LOGIN_REQUEST_TYPE_LOGINPAGE = 1;
    public static boolean siteSelectionListRequired = false;
    public static boolean chatDataImportOptionRequired = false;
    /**
     * Progress flags shared across the app. cleanLoginFlag sets isLogin, isDNDFetched, isSyncData
     * and isPunchFetched back to false; isStatusOff is not touched by the code here.
     */
    public static boolean isDNDFetched;
    public static boolean isSyncData;
    public static boolean isPunchFetched;
    public static boolean isStatusOff;
    public static boolean isLogin;
    /**
     * While true, queryExternalContactList sends nothing at all.
     */
    public static boolean noQueryExternalContactList;
    /**
     * Holds the type passed to the most recent login() call, even when that call is skipped
     * because isLogin is already true.
     */
    public static int mLoginRequestType = LOGIN_REQUEST_TYPE_UNKNOWN;
    /**
     * Shared counter that starts at 0; being atomic, threads can change it without extra locking.
     */
    public static final AtomicInteger loadRecordsSyncFlag = new AtomicInteger(0);

    /**
     * Returns false when no agent exists instead of creating one, so checking the connection state
     * never builds the singleton or its connection as a side effect.
     */
    public static boolean isStaticConnected() {
        if (instance == null) {
            return false;
        }
        return instance.isConnected();
    }

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully constructed agent
     * to other threads.
     */
    private volatile static WebAgent instance = null;
    /**
     * Owns the looper that sipAccountResultHandler posts to; onAgentDestroy quits it and clears
     * the reference.
     */
    private HandlerThread agentThread;
    /**
     * Static monitor used only for singleton creation; getConnection locks on the instance
     * instead.
     */
    private static final Object lock = new Object();
    /**
     * Null until getConnection first runs, and null again after onAgentDestroy. Volatile for the
     * double-checked creation in getConnection.
     */
    private volatile WebConnectionImpl connectionCurrent = null;
    /**
     * Shared by schedule and scheduleWithFixedDelay. Once shutdownScheduler has run, the executor
     * refuses new tasks with RejectedExecutionException, so logout cannot be used on an agent that
     * has been destroyed.
     */
    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(10);

    /**
     * Holds the last failure text stored by loginFailed and returned by getLogingFailMsg; it stays
     * empty until a failure occurs.
     */
    public static String logingFailMsg = "";

    /**
     * The thread must be started before getLooper is called, and the handler must exist before
     * anything can post the SIP timer. The connection is created last, so a new agent already owns
     * a started connection.
     */
    public WebAgent(Context context) {
        super(context);
        agentThread = new HandlerThread("torbeto_web_agent");
        agentThread.start();
        sipAccountResultHandler = new Handler(agentThread.getLooper());
        getConnection();
    }

    /**
     * The unsynchronized first read keeps the common path free of locking. The second check under
     * the lock stops two racing threads from both building an agent. The context is used only on
     * the call that creates the instance and is ignored afterwards.
     */
    public static WebAgent getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    Log.w("WebAgent", "WebAgent service instance is null, recreate now !");
                    instance = new WebAgent(context);
                }
            }
        }
        return instance;
    }

    /**
     * The delay is in milliseconds; the returned future can be used to cancel the task before it
     * runs.
     */
    public ScheduledFuture<?> schedule(Runnable command, long delay) {
        return executorService.schedule(command, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Waits delay ms between the end of one run and the start of the next. Runs repeat until the
     * future is cancelled or the executor shuts down. Under the standard ScheduledExecutorService
     * rules, a run that throws suppresses all later runs.
     */
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay) {
        return executorService.scheduleWithFixedDelay(command, initialDelay, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops intake, then gives running and queued tasks up to 10 seconds before interrupting
     * whatever is left. The calling thread blocks for up to that long.
     */
    public void shutdownScheduler() {
        executorService.shutdown();
        try {
            // Wait a while for existing tasks to terminate
            if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                executorService.shutdownNow(); // Cancel currently executing tasks
            }
        } catch (InterruptedException ie) {
            executorService.shutdownNow(); // Re-cancel if current thread also interrupted
            Thread.currentThread().interrupt(); // Preserve interrupt status
        }
    }

    /**
     * Destroys the agent before clearing the reference, so the next getInstance builds a new agent
     * with a new thread, executor and connection.
     */
    public static void stopInstance() {
        if (instance != null) {
            instance.onAgentDestroy();
            instance = null;
        }
    }

    /**
     * Does nothing when no agent exists or it is not connected, so it never creates an agent.
     */
    public static void staticCleanConnection() {
        if (instance != null && instance.isConnected()) {
            instance.cleanConnection();
        }
    }

    /**
     * Created together with connectionCurrent and kept after the connection is destroyed;
     * punchInOut reads device details from it.
     */
    private WebConnectionListener mCallback;

    /**
     * Lazily builds the connection from the server locale string and a fresh listener, then starts
     * it. It locks on this, the same monitor that synchronized methods such as logoutResultOK use.
     * Any call made after onAgentDestroy has cleared the field creates and starts a new
     * connection.
     */
    private WebConnectionImpl getConnection() {
        if (connectionCurrent == null) {
            synchronized (this) {
                if (connectionCurrent == null) {
                    mCallback = new WebConnectionListener(context);
                    connectionCurrent = new WebConnectionImpl(CommonUtil.getLocaleStrForServer(context), mCallback);
                    connectionCurrent.onStart();
                }
            }
        }
        return connectionCurrent;
    }


    /**
     * The locale string is split on "-" and both halves are read, so it must contain a hyphen. For
     * example, "en-US" sends localeLanguage "en" and localeCountry "US". The connection's own
     * locale is updated before the action is sent.
     */
    public void changeLocale() {
        String localeStr = CommonUtil.getLocaleStrForServer(context);
        getConnection().updateLocaleStr(localeStr);
        String[] localeStrList = localeStr.split("-");
        ActionObj action = new ActionObj("system.changeLocale");
        action.setValue("localeLanguage", localeStrList[0]);
        action.setValue("localeCountry", localeStrList[1]);
        sendAction(action);
    }

    /**
     * Teardown order: base cleanup, scheduler shutdown (which may block up to 10 s), the event
     * controller, login flags, the SIP timer, the connection and finally the looper thread. An
     * error while destroying the connection is logged and does not stop the thread from being
     * quit.
     */
    @Override
    public void onAgentDestroy() {
        Log.i(getClass().getSimpleName(), "WebAgent onDestroy ......................... ");
        super.onAgentDestroy();
        shutdownScheduler();
        EventController.stopInstance();
        cleanLoginFlag();
        stopSipRequestProcess();
        try {
            if (connectionCurrent != null) {
                connectionCurrent.onDestroy();
                connectionCurrent = null;
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "ERROR:" + e.getLocalizedMessage(), e);
        }
        if (agentThread != null)
        {
            agentThread.quit();
            agentThread = null;
        }
    }

    /**
     * Creates and starts the connection first if none exists yet.
     */
    public void connect() {
        Log.i(getClass().getSimpleName(), "WebAgent connect ..........");
        WebConnectionImpl connection = getConnection();
        connection.connect();
    }

    /**
     * Resets local login state and stops the SIP retry before asking the connection to clean up.
     * Unlike onAgentDestroy, the connection object is kept and can be reused by connect().
     */
    public void cleanConnection() {
        Log.i(getClass().getSimpleName(), "WebAgent cleanConnection ..........");
        stopSipRequestProcess();
        cleanLoginFlag();
        getConnection().cleanConnection();
    }

    /**
     * Posts message code 2000 on the EventBus only while isLogin is false. This method sends
     * nothing to the server itself.
     */
    public void login(int requestType) {
        Log.i(getClass().getSimpleName(), "WebAgent login, requestType is " + requestType);
        mLoginRequestType = requestType;
        if (!isLogin) {
            EventBus.getDefault().post(new EventBusMessage(2000));
        } else {
            Log.i(getClass().getSimpleName(), "WebAgent login: already login, skip!");
        }
    }

    /**
     * Set just before the logout is carried out and cleared by the first logoutResultOK call that
     * sees it. This makes the server's answer and the 2-second fallback mutually exclusive.
     */
    private boolean waitForLogoutResponse = false;

    /**
     * Local cleanup happens at once. The reason is stored and the server logout started 600 ms
     * later on the executor. With a live connection, logoutResultOK is also scheduled 2000 ms
     * after the request; if the server's answer arrives first, that fallback finds the flag
     * cleared and returns. Without a connection, the cleanup runs directly.
     */
    public void logout(int reason) {
        Log.i(getClass().getSimpleName(), "WebAgent logout");
        EventBus.getDefault().post(new EventBusMessage(4002, "logout"));
        ChatMsgQueueController.getInstance(context).cleanAllTask();
        PreferencesUtil.cleanSipPhoneInfo(context);
        schedule(() -> {
            PreferencesUtil.putInt(context, "LOGOUTREASON", reason);
            // Both branches set waitForLogoutResponse before cleanup can run; without it,
            // logoutResultOK would return at once and leave the session data in place.
            if (connectionCurrent != null && connectionCurrent.isConnected()) {
                waitForLogoutResponse = true;
                Log.i(getClass().getSimpleName(), "WebAgent do logout");
                connectionCurrent.logout();
                schedule(() -> logoutResultOK(null), 2000);
            } else {
                waitForLogoutResponse = true;
                logoutResultOK(null);
            }
        }, 600);
    }

    /**
     * Synchronized together with the flag check, so only one competing caller performs the cleanup
     * and later calls return early. It reads the reason stored by logout, resets it, wipes
     * session, device and remain-logged-in data, and drops the socket if it is still open.
     */
    public synchronized void logoutResultOK(String result) {
        if (!waitForLogoutResponse) {
            return;
        }
        waitForLogoutResponse = false;
        PreferencesUtil.setUCRMCheckTime(context, -1L);
        TaskController.getInstance().cleanupAndTerminate();
        cleanLoginFlag();
        PreferencesUtil.putString(context, "LOGIN_SESSION_ID", "");
        PreferencesUtil.putString(context, "LOGIN_DEVICES", "");
        PreferencesUtil.putString(context, "DEVICE_INFO", "");
        // Must be read before the reset on the following lines. When logout never stored a reason,
        // the default -1 is returned.
        int reason = PreferencesUtil.getInt(context, "LOGOUTREASON", -1);

        // 回復預設值
        PreferencesUtil.putInt(context, "LOGOUTREASON", -1);
        PreferencesUtil.cancelRemainLoggedIn(context);
        if (connectionCurrent != null && connectionCurrent.isConnected()) {
            connectionCurrent.cleanConnection();
        }
        // For example, reason 4001 or 4002 posts no WebLogoutDoneEvent, while a stored reason of 1
        // or the default -1 posts an event carrying that reason and the result string.
        if (reason != 4001 && reason != 4002) {
            WebLogoutDoneEvent logoutDoneEvent = new WebLogoutDoneEvent();
            logoutDoneEvent.setReason(reason);
            logoutDoneEvent.setResult(result);
            EventBus.getDefault().post(logoutDoneEvent);
        }
    }

    /**
     * Neither contacts the server nor clears the session id. It cancels remain-logged-in and posts
     * a logout-done event with reason 2002, without the 4001/4002 filter that logoutResultOK
     * applies.
     */
    public void forceStopApp() {
        EventBus.getDefault().post(new EventBusMessage(4002, "forceStopApp"));
        PreferencesUtil.cancelRemainLoggedIn(context);
        WebLogoutDoneEvent logoutDoneEvent = new WebLogoutDoneEvent();
        logoutDoneEvent.setReason(2002);
        logoutDoneEvent.setResult(null);
        EventBus.getDefault().post(logoutDoneEvent);
    }

    /**
     * The failure text is stored before WebLoginFailedEvent is posted, so handlers of that event
     * can read it through getLogingFailMsg. The SIP timer is stopped, the connection cleaned and
     * the session id blanked before the event goes out.
     */
    public void loginFailed(String failMsg, String message, int reason) {
        EventBus.getDefault().post(new EventBusMessage(4002, message));
        logingFailMsg = failMsg;
        PreferencesUtil.cancelRemainLoggedIn(context);
        stopSipRequestProcess();
        cleanConnection();
        PreferencesUtil.putString(context, "LOGIN_SESSION_ID", "");
        WebLoginFailedEvent failedEvent = new WebLoginFailedEvent();
        failedEvent.setReason(reason);
        failedEvent.setResult(failMsg);
        EventBus.getDefault().post(failedEvent);
    }

    /**
     * Clears the cached phone and location status so nothing from the old session remains. It then
     * posts a ContactHistoryChangedEvent and message code 1019 so subscribers can refresh.
     */
    public void cleanLoginFlag() {
        Log.i(getClass().getSimpleName(), "WebAgent cleanLoginFlag ...");
        WebAgent.isLogin = false;
        WebAgent.isDNDFetched = false;
        WebAgent.isSyncData = false;
        WebAgent.isPunchFetched = false;
        ContactManager.clearPhoneEmpStatusCache();
        ContactManager.clearPhoneLocStatusCache();
        //清除歷史紀錄的聯絡人狀態
        EventBus.getDefault().post(new ContactHistoryChangedEvent());
        EventBus.getDefault().post(new EventBusMessage(1019));
    }

    /**
     * The session id survives only when remain-logged-in is set; the device lists are always
     * cleared. It posts 2013, then 2014 only for a remote close, then 1003, followed by a history
     * refresh event.
     */
    public void notifyOnClose(int closeCode, String closeReason, boolean isRemote) {
        cleanLoginFlag();
        stopSipRequestProcess();
        if (!PreferencesUtil.isRemainLoggedIn(context)) {
            PreferencesUtil.putString(context, "LOGIN_SESSION_ID", "");
        }
        PreferencesUtil.putString(context, "LOGIN_DEVICES", "");
        PreferencesUtil.putString(context, "DEVICE_INFO", "");
        EventBus.getDefault().post(new EventBusMessage(2013));
        if (isRemote)
        {
            EventBus.getDefault().post(new EventBusMessage(2014));
        }

        EventBus.getDefault().post(new EventBusMessage(1003));
        //清除歷史紀錄的聯絡人狀態
        EventBus.getDefault().post(new ContactHistoryChangedEvent());
    }

    /**
     * Sends whether or not the connection is open. The boolean returned by sendTextMessage is
     * dropped, so callers get no signal that the write failed.
     */
    public void sendAction(ActionObj action) {
        WebConnectionImpl connection = getConnection();
        connection.sendTextMessage(action.toJSONString());
    }

    /**
     * Same as sendAction but returns the result of sendTextMessage. That result says whether the
     * message was written, not whether the server accepted the command.
     */
    private boolean sendActionResponse(ActionObj action) {
        WebConnectionImpl connection = getConnection();
        return connection.sendTextMessage(action.toJSONString());
    }

    public void queryMeetMeList() {
        ActionObj action = new ActionObj("meetme.listAllStaticConferenceRoom");
        sendAction(action);
    }

    public void getOneMeetMe(long roomId) {
        ActionObj action = new ActionObj("meetme.getOneConferenceRoom");
        action.setValue("roomId", roomId);
        sendAction(action);
    }

    public void getAddressBookScope() {
        ActionObj action = new ActionObj("employee.getAddressBookScope");
        sendAction(action);
    }

    /**
     * Same request shape as matchEmployeeByIncomingPhoneNo; only the command name differs.
     */
    public void matchEmployeeByOutgoingPhoneNo(String token, long siteId, String phoneNo) {
        ActionObj action = new ActionObj("employee.matchEmployeeByOutgoingPhoneNo");
        action.setValue("siteId", siteId);
        action.setValue("phoneNumber", phoneNo);
        action.setValue("token", token);
        sendAction(action);
    }

    public void matchEmployeeByIncomingPhoneNo(String token, long siteId, String phoneNo) {
        ActionObj action = new ActionObj("employee.matchEmployeeByIncomingPhoneNo");
        action.setValue("siteId", siteId);
        action.setValue("phoneNumber", phoneNo);
        action.setValue("token", token);
        sendAction(action);
    }

    /**
     * A null or empty set sends nothing. The jids are joined into one value by
     * CommonUtil.strSetToString.
     */
    public void addExtraAddressBookByJids(Set<String> jids) {
        if (jids != null && !jids.isEmpty()) {
            ActionObj actionAdd = new ActionObj("employee.addExtraAddressBookByJids");
            actionAdd.setValue("jids", CommonUtil.strSetToString(jids));
            sendAction(actionAdd);
        }
    }

    public void removeExtraAddressBookByJids(Set<String> jids) {
        if (jids != null && !jids.isEmpty()) {
            ActionObj actionRemove = new ActionObj("employee.removeExtraAddressBookByJids");
            actionRemove.setValue("jids", CommonUtil.strSetToString(jids));
            sendAction(actionRemove);
        }
    }

    /**
     * A null or empty set sends nothing, so no request for zero employees reaches the server.
     */
    public void queryEmployeeListByJids(Set<String> jids) {
        if (jids != null && !jids.isEmpty()) {
            ActionObj action = new ActionObj("employee.getEmployeeByJids");
            action.setValue("jids", CommonUtil.strSetToString(jids));
            sendAction(action);
        }
    }

    /**
     * Delegates with a null token, so the request carries no token field.
     */
    public void queryEmployeeListByIds(Set<Long> ids) {
        if (ids != null && !ids.isEmpty()) {
            queryEmployeeListByIds(null, ids);
        }
    }

    /**
     * timeStamp is fixed at -1 here. refreshChatRoomMemberListByIds uses the same command but
     * sends a caller timestamp and the room jid instead of a token.
     */
    public void queryEmployeeListByIds(String token, Set<Long> ids) {
        if (ids != null && !ids.isEmpty()) {
            ActionObj action = new ActionObj("employee.getEmployeeListByIds");
            action.setValue("timeStamp", -1);
            if (token != null) {
                action.setValue("token", token);
            }
            action.setValue("ids", CommonUtil.longSetToString(ids));
            sendAction(action);
        }
    }

    public void refreshChatRoomMemberListByIds(String chatRoomJid, long timeStamp, HashSet<Long> ids) {
        if (ids != null && !ids.isEmpty()) {
            ActionObj action = new ActionObj("employee.getEmployeeListByIds");
            action.setValue("timeStamp", timeStamp);
            action.setValue("chatRoomJid", chatRoomJid);
            action.setValue("ids", CommonUtil.longSetToString(ids));
            sendAction(action);
        }
    }

    public void getAllDepartmentList() {
        ActionObj action = new ActionObj("employee.getAllDepartmentList");
        sendAction(action);
    }

    /**
     * Sends nothing, and only logs an error, when roomId is the -1 sentinel.
     */
    public void queryMeetMeListUser(long roomId) {
        if (checkConfNo(roomId)) {
            ActionObj action = new ActionObj("meetme.listUserWs");
            action.setValue("roomId", roomId);
            sendAction(action);
        }
    }

    /**
     * Identifies the room by chat room id instead of the numeric roomId, so the -1 check does not
     * apply.
     */
    public void queryMeetMeListUser(String chatRoomId) {
        ActionObj action = new ActionObj("meetme.listUserWs");
        action.setValue("chatRoomId", chatRoomId);
        sendAction(action);
    }

    /**
     * The employee paging requests all share one command with pageSize 100 and differ only in the
     * cursor they send. This one and queryInitEmployeeListByPage send startId;
     * queryEmployeeListByPage sends timeStamp; getDirtyEmployeeListByPage sends timeStamp with
     * lastEmpId.
     */
    public void reloadDirtyEmployeeList(long startId) {
        Log.i(getClass().getSimpleName(), "queryEmployeeList startId:" + startId);
        ActionObj action = new ActionObj("employee.getEmployeeListByPage");
        action.setValue("startId", startId);
        action.setValue("pageSize", 100);
        sendAction(action);
    }

    public void getDirtyEmployeeListByPage(long timeStamp, long lastEmpId) {
        Log.i(getClass().getSimpleName(), "queryEmployeeList timestamp:" + timeStamp + ", lastEmpId:" + lastEmpId);
        ActionObj action = new ActionObj("employee.getEmployeeListByPage");
        action.setValue("lastEmpId", lastEmpId);
        action.setValue("timeStamp", timeStamp);
        action.setValue("pageSize", 100);
        sendAction(action);
    }

    /**
     * @param timestamp for Sync
     */
    public void queryEmployeeListByPage(long timestamp) {
        ActionObj action = new ActionObj("employee.getEmployeeListByPage");
        action.setValue("timeStamp", timestamp);
        action.setValue("pageSize", 100);
        sendAction(action);
    }

    /**
     * @param startId for Init
     */
    public void queryInitEmployeeListByPage(long startId) {
        ActionObj action = new ActionObj("employee.getEmployeeListByPage");
        action.setValue("startId", startId);
        action.setValue("pageSize", 100);
        sendAction(action);
    }

    /**
     * 取得通話紀錄資料
     */
    public void getEmpContactRecordsByPage() {
        // daysCount is sent only when no contact log id is stored (-1), which limits the first
        // fetch to the configured number of days. Later calls resume after the stored id with 300
        // records per page.
        ActionObj action = new ActionObj("contactRecord.getEmpContactRecords");
        long lastContactLogId = PreferencesUtil.getLastContactLogId(context);
        if (lastContactLogId == -1) {
            action.setValue("daysCount", PreferencesUtil.getSyncDaysCount(context));
        }
        action.setValue("lastContactLogId", lastContactLogId);
        action.setValue("pageSize", 300);
        sendAction(action);
    }

    public void queryPhoneEmpStatusList() {
        ActionObj action = new ActionObj("employee.getPhoneStatusWithType");
        sendAction(action);
    }

    public void queryPhoneLocStatusList() {
        ActionObj action = new ActionObj("employee.getLocationPhoneStatusWithType");
        sendAction(action);
    }

    public void queryDeletedJidList() {
        // The stored timestamp for this command is sent so the server can return only changes
        // since the last sync. The same stored-timestamp pattern recurs in many list queries
        // below.
        long timeStamp = PreferencesUtil.getTimeStamp(context, "employee.getDeletedJidList.TimeStamp");
        ActionObj action = new ActionObj("employee.getDeletedJidList");
        action.setValue("timeStamp", timeStamp);
        sendAction(action);
    }

    public void queryLocation() {
        ActionObj action = new ActionObj("employee.getLocation");
        sendAction(action);
    }

    /**
     * These meetme room commands drop the request with only an error log when roomId is -1. The
     * user-level ones further down also require a non-null userNo.
     */
    public void lock(long roomId) {
        Log.d(getClass().getSimpleName(), "WebAgent lock() 鎖定會議室:" + roomId);
        if (checkConfNo(roomId)) {
            ActionObj action = new ActionObj("meetme.lock");
            action.setValue("roomId", roomId);
            sendAction(action);
        }
    }

    public void unLock(long roomId) {
        Log.d(getClass().getSimpleName(), "WebAgent lock() 取消鎖定會議室:" + roomId);
        if (checkConfNo(roomId)) {
            ActionObj action = new ActionObj("meetme.unLock");
            action.setValue("roomId", roomId);
            sendAction(action);
        }
    }

    public void muteAll(long roomId) {
        Log.d(getClass().getSimpleName(), "WebAgent lock() 全部靜音(會議人員):" + roomId);
        if (checkConfNo(roomId)) {
            ActionObj action = new ActionObj("meetme.muteAll");
            action.setValue("roomId", roomId);
            sendAction(action);
        }
    }

    public void unMuteAll(long roomId) {
        Log.d(getClass().getSimpleName(), "WebAgent lock() 取消全部靜音(會議人員):" + roomId);
        if (checkConfNo(roomId)) {
            ActionObj action = new ActionObj("meetme.unMuteAll");
            action.setValue("roomId", roomId);
            sendAction(action);
        }
    }

    public void kickAll(long roomId) {
        Log.d(getClass().getSimpleName(), "WebAgent lock() 結束會議室:" + roomId);
        if (checkConfNo(roomId)) {
            ActionObj action = new ActionObj("meetme.kickAll");
            action.setValue("roomId", roomId);
            sendAction(action);
        }
    }

    public void muteUser(long roomId, String userNo) {
        Log.d(getClass().getSimpleName(), "WebAgent muteUser() 靜音(會議人員):" + roomId + "-" + userNo);
        if (checkConfNo(roomId) && checkUserNo(userNo)) {
            ActionObj action = new ActionObj("meetme.muteUser");
            action.setValue("roomId", roomId);
            action.setValue("userNo", userNo);
            sendAction(action);
        }
    }

    public void unMuteUser(long roomId, String userNo) {
        Log.d(getClass().getSimpleName(), "WebAgent unMuteUser() 取消靜音(會議人員):" + roomId + "-" + userNo);
        if (checkConfNo(roomId) && checkUserNo(userNo)) {
            ActionObj action = new ActionObj("meetme.unMuteUser");
            action.setValue("roomId", roomId);
            action.setValue("userNo", userNo);
            sendAction(action);
        }
    }

    /**
     * Same as the two-argument kickUser plus an employeeId field.
     */
    public void kickUser(long roomId, String userNo, long employeeId) {
        Log.d(getClass().getSimpleName(), "WebAgent lock() 驅逐(會議人員):" + roomId + "-" + userNo + "-" + employeeId);
        if (checkConfNo(roomId) && checkUserNo(userNo)) {
            ActionObj action = new ActionObj("meetme.kickUser");
            action.setValue("roomId", roomId);
            action.setValue("userNo", userNo);
            action.setValue("employeeId", employeeId);
            sendAction(action);
        }
    }

    public void kickUser(long roomId, String userNo) {
        Log.d(getClass().getSimpleName(), "WebAgent lock() 驅逐(會議人員):" + roomId + "-" + userNo);
        if (checkConfNo(roomId) && checkUserNo(userNo)) {
            ActionObj action = new ActionObj("meetme.kickUser");
            action.setValue("roomId", roomId);
            action.setValue("userNo", userNo);
            sendAction(action);
        }
    }

    /**
     * Returns -1 without creating a connection when none exists.
     */
    public long getLastMessageTime() {
        if (connectionCurrent != null) {
            return getConnection().getLastMessageTime();
        }
        return -1;
    }

    /**
     * The null check short-circuits, so getConnection is never reached here while no connection
     * exists and none is created.
     */
    public boolean isConnected() {
        return connectionCurrent != null && getConnection().isConnected();
    }

    public boolean isConnecting() {
        return connectionCurrent != null && getConnection().isConnecting();
    }

    /**
     * Only the -1 sentinel is rejected; 0 and other negative ids pass.
     */
    private boolean checkConfNo(long roomId) {
        if (roomId == -1) {
            Log.e(getClass().getSimpleName(), "WebAgent 會議室編號參數 roomId 未設定");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only null is rejected; an empty string passes.
     */
    private boolean checkUserNo(String userNo) {
        if (userNo == null) {
            Log.e(getClass().getSimpleName(), "WebAgent 人員編號參數未設定");
            return false;
        } else {
            return true;
        }
    }

    public void getAllSiteList() {
        ActionObj action = new ActionObj("employee.getAllSiteList");
        sendAction(action);
    }

    public void getAllOutboundPrefixList() {
        ActionObj action = new ActionObj("employee.getOutboundPrefixList");
        sendAction(action);
    }

    public void getMySiteList() {
        ActionObj action = new ActionObj("employee.getMySiteList");
        sendAction(action);
    }

    /**
     * Posts to agentThread's looper, so every run of the SIP timer happens one at a time on that
     * thread.
     */
    private final Handler sipAccountResultHandler;

    /**
     * Removes only pending posts of sipAccountResultTimer; a run that is already executing is not
     * interrupted.
     */
    public void stopSipRequestProcess() {
        sipAccountResultHandler.removeCallbacks(sipAccountResultTimer);
    }
    /**
     * The first attempt runs 1000 ms after this call.
     */
    public void startSipRequestProcess(String place) {
        Log.w(getClass().getSimpleName(), "startSipRequestProcess:" + place);
        insternalStartSipRequestProcess(place, 1000);
    }

    /**
     * Cancels any pending attempt, marks the account as not ready and resets the try counter. Each
     * start therefore begins a fresh 30 s / 60 s retry sequence after timerValue ms.
     */
    public void insternalStartSipRequestProcess(String callFrom, long timerValue) {
        Log.d(getClass().getSimpleName(), "startSipRequestProcess place:" + callFrom + " " + timerValue);
        stopSipRequestProcess();
        WebAgent.haveSipAccountReady = false;
        sipAccountResultTryCount = 0;
        sipAccountResultHandler.postDelayed(sipAccountResultTimer, timerValue);
    }

    /**
     * The delay grows with the failure count, for example 3 gives 3000 ms, 7 gives 10000 ms, 50
     * gives 30000 ms and 150 gives 120000 ms. Every count from 10 to 99 gets 30000 ms.
     */
    public void getSipAccountOnRegFail(int sipRegFailCount, String place) {
        Log.i(getClass().getSimpleName(), "getSipAccountOnRegFail .... failed count is " + sipRegFailCount);
        // 5次以前 3秒後重新請求
        // 5次到10次之間 10秒後重新請求
        // 10次到100次之間 30秒後重新請求
        // 100次以後 2 分鐘後重新請求
        insternalStartSipRequestProcess(place, sipRegFailCount < 5 ? 3000 : sipRegFailCount < 10 ? 10000 : sipRegFailCount < 30 || sipRegFailCount < 100 ? 30000 : 2 * 60 * 1000);
    }

    /**
     * Reset to false on every start. When a timer run finds it true, the retries stop.
     */
    public static boolean haveSipAccountReady = false;

    /**
     * Each run either stops (no phone-call license, account already ready, no PBX site chosen) or,
     * when online and connected, sends getSipAccount and reposts itself. If offline or
     * disconnected it neither sends nor reposts, so the chain ends until the next start call. A
     * thrown error is logged and likewise ends the chain.
     */
    private final Runnable sipAccountResultTimer = new Runnable() {
        @Override
        public void run() {
            try {
                // Without the phone-call license, returns without reposting.
                if (!PreferencesUtil.hasPhoneCallLicense(context)) {
                    //沒有通信授權的不進行請求註冊
                    Log.e("WebAgent", "----- no get sip phone");
                    return;
                }
                if (haveSipAccountReady) {
                    Log.e("WebAgent", "sipAccountResultTimer isGetSipAccount is " + haveSipAccountReady + ", skip!");
                    sipAccountResultTryCount = 0;
                    stopSipRequestProcess();
                    return;
                }
                long siteId = PreferencesUtil.getSipUsePbxSite(context);
                // -1 means no PBX site is chosen; returns without reposting, so a later start call
                // is needed.
                if (siteId == -1) {
                    Log.i("WebAgent", "getSipAccount but siteId is null");
                    return;
                }
                Log.e("WebAgent", "sipAccountResultTimer haveSipAccountReady is " + haveSipAccountReady + ", request now ...");
                WebConnectionImpl connection = getConnection();
                if (NetworkService.getInstance(context).isOnline() && connection != null && connection.isConnected()) {
                    String sipUserName = PreferencesUtil.getSipUserName(context);
                    ActionObj action = new ActionObj("employee.getSipAccount");
                    action.setValue("siteId", String.valueOf(siteId));
                    action.setValue("orgDn", sipUserName);
                    action.setValue("deviceInfo", UCMobileConstants.getBuildSerial());
                    connection.sendTextMessage(action.toJSONString());
                    //若是30秒內沒收到回應會再補發，且延長拉長時間。
                    long timerValue = sipAccountResultTryCount < 50 ? 1000 * 30 : 60000;
                    Log.i("WebAgent", "if no response from UCRM web socket, retry getSipAccount again after " + timerValue);
                    sipAccountResultHandler.postDelayed(this, timerValue);
                    sipAccountResultTryCount++;
                }
            } catch (Throwable t) {
                Log.e("WebAgent", "ERROR:" + t.getMessage(), t);
            }
        }
    };
    /**
     * Reset by every start call and when the account is found ready.
     */
    public int sipAccountResultTryCount = 0;

    /**
     * The caller device and site come from the stored SIP settings. An unset site is sent as the
     * string "-1" because the value is not checked here.
     */
    public void callEmployee(String calleeEmplopyeeIds) {
        Log.d(getClass().getSimpleName(), "==============callEmployee");
        String callerDeviceIds = PreferencesUtil.getSipUserName(context);
        long mySiteId = PreferencesUtil.getSipUsePbxSite(context);
        ActionObj action = new ActionObj("employee.makeCall");
        action.setValue("callerDeviceIds", callerDeviceIds);
        action.setValue("mySiteId", String.valueOf(mySiteId));
        action.setValue("calleeEmplopyeeId", calleeEmplopyeeIds);
        sendAction(action);
    }

    /**
     * Same caller fields as callEmployee, but targets a site and number instead of employee ids.
     */
    public void makeCall(String destSiteId, String destNumber) {
        Log.d(getClass().getSimpleName(), "==============callExt");
        String callerDeviceIds = PreferencesUtil.getSipUserName(context);
        long mySiteId = PreferencesUtil.getSipUsePbxSite(context);
        ActionObj action = new ActionObj("employee.makeCall");
        action.setValue("callerDeviceIds", callerDeviceIds);
        action.setValue("mySiteId", String.valueOf(mySiteId));
        action.setValue("destSiteId", destSiteId);
        action.setValue("destNumber", destNumber);
        sendAction(action);
    }

    /**
     * siteId is sent as a string and isAutoAnswer as "Y" or "N".
     */
    public void joinConference(String callerDeviceIds, String role,
                               long siteId,
                               String chatRoomId,
                               String name,
                               boolean isAutoAnswer) {
        ActionObj action = new ActionObj("conferenceRoom.joinConference");
        action.setValue("callerDeviceIds", callerDeviceIds);
        action.setValue("role", role);
        action.setValue("siteId", String.valueOf(siteId));
        action.setValue("chatRoomId", chatRoomId);
        action.setValue("name", name);
        action.setValue("isAutoAnswer", isAutoAnswer ? "Y" : "N");
        sendAction(action);
    }

    public void findDyncConfRoom(long siteId, String chatRoomId, String name) {
        ActionObj action = new ActionObj("conferenceRoom.findDynamicConfRoom");
        action.setValue("siteId", String.valueOf(siteId));
        action.setValue("chatRoomId", chatRoomId);
        action.setValue("name", name);
        sendAction(action);
    }

    public void joinChatRoom(String chatRoomId) {
        ActionObj action = new ActionObj("conferenceRoom.joinChatRoom");
        action.setValue("chatRoomId", chatRoomId);
        sendAction(action);
    }

    /**
     * paraNoReturn is set to the name of the photoString field.
     */
    public void changePersonalPhoto(String account, String photoString) {
        ActionObj action = new ActionObj("employee.changePersonalPhoto");
        action.setValue("employeeAccount", account);
        action.setValue("photoString", photoString);
        action.setValue("paraNoReturn", "photoString");
        sendAction(action);
    }

    public void deletePersonalRecord(String ids) {
        ActionObj action = new ActionObj("record.deletePersonalRecord");
        action.setValue("id", ids);
        sendAction(action);
    }

    public void deleteVoiceMessage(String ids) {
        ActionObj action = new ActionObj("record.deleteVoiceMessage");
        action.setValue("id", ids);
        sendAction(action);
    }

    public void listVoiceAndRecord() {
        long timeStamp = PreferencesUtil.getTimeStamp(context, "record.listVoiceMessageAndPersonalReocrd.TimeStamp");
        ActionObj action = new ActionObj("record.listVoiceMessageAndPersonalReocrd");
        action.setValue("timeStamp", timeStamp);
        sendAction(action);
    }

    public void listDeletedVoiceAndRecord() {
        long timeStamp = PreferencesUtil.getTimeStamp(context, "record.getDeletedVMAndPRList.TimeStamp");
        ActionObj action = new ActionObj("record.getDeletedVMAndPRList");
        action.setValue("timeStamp", timeStamp);
        sendAction(action);
    }

    /**
     * A blank password leaves the field out, but the request is still sent.
     */
    public void changePassword(String newPwd) {
        ActionObj action = new ActionObj("employee.updatePassword");
        if (StringUtils.isNotBlank(newPwd)) {
            action.setValue("password", newPwd);
        }
        sendAction(action);
    }

    /**
     * A null roomId or a blank name is left out, but the request is still sent.
     */
    public void changeConferenceRoomName(Long roomId, String roomName) {
        ActionObj action = new ActionObj("conferenceRoom.modifyConferenceRoomName");
        if (roomId != null) {
            action.setValue("roomId", roomId);
        }
        if (StringUtils.isNotBlank(roomName)) {
            action.setValue("name", roomName);
        }
        sendAction(action);
    }


    /**
     * A null roomId is left out, but the request is still sent.
     */
    public void leaveConference(Long roomId) {
        ActionObj action = new ActionObj("conferenceRoom.leaveConference");
        if (roomId != null) {
            action.setValue("roomId", roomId);
        }
        sendAction(action);
    }

    public void getCompanyName() {
        ActionObj action = new ActionObj("employee.getCompanyName");
        sendAction(action);
    }

    public void verifyConferenceRoomPinCode(long roomId, String pinCode) {
        ActionObj action = new ActionObj("conferenceRoom.verifyConferenceRoomPinCode");
        action.setValue("pinCode", pinCode);
        action.setValue("roomId", roomId);
        sendAction(action);
    }

    public void getConferenceRoomMemberList(long roomId) {
        ActionObj action = new ActionObj("conferenceRoom.getMemberList");
        action.setValue("roomId", roomId);
        sendAction(action);
    }


    /**
     * If phones is not valid JSON array text, the error is logged and the request goes out without
     * a phones field.
     */
    public void updatePersonalPhones(String phones) {
        ActionObj action = new ActionObj("employee.updatePersonalPhonesNew");
        try {
            JSONArray jsonArray = new JSONArray(phones);
            action.setValue("phones", jsonArray);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "updatePersonalPhones ", e);
        }
        sendAction(action);
    }

    public void updatePersonalGender(int gender) {
        ActionObj action = new ActionObj("employee.updatePersonalGender");
        action.setValue("gender", gender);
        sendAction(action);
    }

    public void updatePersonalBirthday(String birthday) {
        ActionObj action = new ActionObj("employee.updatePersonalBirthday");
        action.setValue("birthday", birthday);
        sendAction(action);
    }

    public void updatePersonalBirthdayHideType(int hideType) {
        ActionObj action = new ActionObj("employee.updatePersonalBirthdayHideType");
        action.setValue("birthdayHideType", hideType);
        sendAction(action);
    }

    public void getDeviceInfo() {
        ActionObj action = new ActionObj("employee.getDeviceInfosAllSite");
        sendAction(action);
    }

    /**
     * If sites is not valid JSON array text, the error is logged and the request goes out without
     * a sites field.
     */
    public void updateDeviceInfo(String sites) {
        ActionObj action = new ActionObj("employee.updateDeviceInfosAllSite");
        try {
            JSONArray jsonArray = new JSONArray(sites);
            action.setValue("sites", jsonArray);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "updatePersonalPhones ", e);
        }
        sendAction(action);
    }

    /**
     * Only name and phones are always sent, and blank phones become an empty array. Every other
     * blank optional field is left out.
     */
    public void addExternalContact(String name, String phones, String company, String organization, String title, String birthDayStr, String email, String photoString) {
        ActionObj action = new ActionObj("contact.addContactInfoNew");
        action.setValue("name", name);
        try {
            JSONArray jsonArray = StringUtils.isNotBlank(phones) ? new JSONArray(phones) : new JSONArray();
            action.setValue("phones", jsonArray);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "ERROR:" + e.getMessage(), e);
        }
        if (StringUtils.isNotBlank(company)) {
            action.setValue("company", company);
        }
        if (StringUtils.isNotBlank(organization)) {
            action.setValue("organization", organization);
        }
        if (StringUtils.isNotBlank(title)) {
            action.setValue("title", title);
        }
        if (StringUtils.isNotBlank(birthDayStr)) {
            action.setValue("birthDayStr", birthDayStr);
        }
        if (StringUtils.isNotBlank(email)) {
            action.setValue("email", email);
        }
        if (StringUtils.isNotBlank(photoString)) {
            action.setValue("photoString", photoString);
        }
        sendAction(action);
    }

    /**
     * Unlike addExternalContact, a blank company, organization, title or email is sent as an empty
     * string. A blank name or birthday is left out instead.
     */
    public void modifyExternalContact(long contactId, String name, String phones, String company, String organization, String title, String birthDayStr, String email) {
        ActionObj action = new ActionObj("contact.modifyContactInfoNew");
        action.setValue("contactId", contactId);
        if (StringUtils.isNotBlank(name)) {
            action.setValue("name", name);
        }
        try {
            JSONArray jsonArray = StringUtils.isNotBlank(phones) ? new JSONArray(phones) : new JSONArray();
            action.setValue("phones", jsonArray);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "ERROR:" + e.getMessage(), e);
        }
        if (StringUtils.isNotBlank(company)) {
            action.setValue("company", company);
        } else {
            action.setValue("company", "");
        }
        if (StringUtils.isNotBlank(organization)) {
            action.setValue("organization", organization);
        } else {
            action.setValue("organization", "");
        }
        if (StringUtils.isNotBlank(title)) {
            action.setValue("title", title);
        } else {
            action.setValue("title", "");
        }
        if (StringUtils.isNotBlank(birthDayStr)) {
            action.setValue("birthDayStr", birthDayStr);
        }
        if (StringUtils.isNotBlank(email)) {
            action.setValue("email", email);
        } else {
            action.setValue("email", "");
        }
        sendAction(action);
    }

    /**
     * Suppressed entirely while noQueryExternalContactList is true.
     */
    public void queryExternalContactList() {
        if (!noQueryExternalContactList) {
            long timeStamp = PreferencesUtil.getTimeStamp(context, "contact.getMyContactList.TimeStamp");
            ActionObj action = new ActionObj("contact.getMyContactList");
            action.setValue("timeStamp", timeStamp);
            sendAction(action);
        }
    }

    public void changeExternalContactPhoto(long contactId, String photoString) {
        ActionObj action = new ActionObj("contact.changePersonalPhoto");
        action.setValue("contactId", contactId);
        action.setValue("photoString", photoString);
        action.setValue("paraNoReturn", "photoString");
        sendAction(action);
    }

    public void deleteExternalContact(String contactIds) {
        ActionObj action = new ActionObj("contact.deleteContactInfo");
        action.setValue("contactIds", contactIds);
        sendAction(action);
    }

    /**
     * members is first set as the raw string and then replaced by the parsed array. If parsing
     * fails, the raw string stays in the request; blank text becomes an empty array.
     */
    public void addGroupInfo(String groupName, String members) {
        ActionObj action = new ActionObj("group.addGroupInfo");
        action.setValue("name", groupName);
        action.setValue("members", members);
        if (StringUtils.isNotBlank(members)) {
            try {
                JSONArray jsonArray = new JSONArray(members);
                action.setValue("members", jsonArray);
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), "ERROR:" + e.getMessage(), e);
            }
        } else {
            action.setValue("members", new JSONArray());
        }
        sendAction(action);
    }

    /**
     * Blank members keep the raw (possibly null or empty) value rather than becoming an empty
     * array, and a parse failure likewise leaves the raw string in place.
     */
    public void modifyGroupInfo(long groupId, String groupName, String members) {
        ActionObj action = new ActionObj("group.modifyGroupInfo");
        action.setValue("groupId", groupId);
        action.setValue("name", groupName);
        action.setValue("members", members);
        if (StringUtils.isNotBlank(members)) {
            try {
                JSONArray jsonArray = new JSONArray(members);
                action.setValue("members", jsonArray);
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), "ERROR:" + e.getMessage(), e);
            }
        }
        sendAction(action);
    }

    /**
     * Looks up the group id by name and asks ContactManager for the full member list with the new
     * jids added. It then resends the whole group through modifyGroupInfo, using the id exactly as
     * returned.
     */
    public void addContactToGroup(String groupName, List<String> contactJids, int membType) {
        long groupId = ContactManager.getGroupIdByName(context, groupName);
        String members = ContactManager.getAddMembers(context, groupName, contactJids, membType);
        modifyGroupInfo(groupId, groupName, members);
    }

    /**
     * A negative id means no group has that name; the change is logged and nothing is sent.
     */
    public void addContactToGroup(String groupName, String contactJidsOrEmpIds, int membType) {
        long groupId = ContactManager.getGroupIdByName(context, groupName);
        if (0 <= groupId) {
            String members = ContactManager.getAddMembers(context, groupName, contactJidsOrEmpIds, membType);
            modifyGroupInfo(groupId, groupName, members);
        } else {
            Log.e(getClass().getSimpleName(), "can't find group name:" + groupName);
        }
    }

    /**
     * Like addContactToGroup, but ContactManager returns the member list with the given entries
     * removed; the whole list is resent.
     */
    public void removeContactFromGroup(String groupName, String contactJids, int membType) {
        long groupId = ContactManager.getGroupIdByName(context, groupName);
        if (0 <= groupId) {
            String members = ContactManager.getRemoveMembers(context, groupName, contactJids, membType);
            modifyGroupInfo(groupId, groupName, members);
        } else {
            Log.e(getClass().getSimpleName(), "can't find group name:" + groupName);
        }
    }

    /**
     * Favorites are a group named "My favorites"; adding or removing rewrites that group's member
     * list.
     */
    public void addFavorite(String contactJidOrEmpId, int membType) {
        String groupName = "My favorites";
        addContactToGroup(groupName, contactJidOrEmpId, membType);
    }

    public void removeFavorite(String contactJidOrEmpId, int membType) {
        String groupName = "My favorites";
        removeContactFromGroup(groupName, contactJidOrEmpId, membType);

    }

    /**
     * Saved chat rooms live in the "My chat rooms" group and always use member type 3.
     */
    public void addMyChatRoom(String crJidOrEmpId) {
        String groupName = "My chat rooms";
        addContactToGroup(groupName, crJidOrEmpId, 3);

    }

    public void removeMyChatRoom(String crJidOrEmpId) {
        String groupName = "My chat rooms";
        removeContactFromGroup(groupName, crJidOrEmpId, 3);
    }

    /**
     * The id is looked up by name and sent as a string without a not-found check.
     */
    public void deleteGroupByName(String groupName) {
        long groupId = ContactManager.getGroupIdByName(context, groupName);
        ActionObj action = new ActionObj("group.deleteGroupInfo");
        action.setValue("groupIds", String.valueOf(groupId));
        sendAction(action);
    }

    public void queryGroupList() {
        long timeStamp = PreferencesUtil.getTimeStamp(context, "group.getMyGroupListNew.TimeStamp");
        ActionObj action = new ActionObj("group.getMyGroupList");
        action.setValue("timeStamp", timeStamp);
        sendAction(action);
    }

    public void getVoiceConfig() {
        ActionObj action = new ActionObj("employee.getVoiceConfig");
        sendAction(action);
    }

    /**
     * Rebuilds the full configuration from the bundle, then overrides one rule's type and strips
     * that rule's site and number. For example, "busyAutoTransferRuleTypeId" with type 0 sends
     * busy type 0 with no busy site or number. An unmatched methodName sends the bundle values
     * unchanged.
     */
    public void updateVoiceConfigTransfer(Bundle bundle, String methodName, int allAutoTransferType) {
        ActionObj action = convertToAction(bundle);
        if (StringUtils.equals("allAutoTransferRuleTypeId", methodName)) {
            action.setValue("allAutoTransferRuleTypeId", allAutoTransferType);
            action.removeValue("allAutoTransferRuleSiteId");
            action.removeValue("allAutoTransferRuleNumber");
        } else if (StringUtils.equals("busyAutoTransferRuleTypeId", methodName)) {
            action.setValue("busyAutoTransferRuleTypeId", allAutoTransferType);
            action.removeValue("busyAutoTransferRuleSiteId");
            action.removeValue("busyAutoTransferRuleNumber");
        } else if (StringUtils.equals("noAnswerAutoTransferRuleTypeId", methodName)) {
            action.setValue("noAnswerAutoTransferRuleTypeId", allAutoTransferType);
            action.removeValue("noAnswerAutoTransferRuleSiteId");
            action.removeValue("noAnswerAutoTransferRuleNumber");
        }
        sendAction(action);
    }

    /**
     * Like the shorter overload, but also sets the rule's site and number when given. A -1 site or
     * a blank number leaves the bundle value in place. dialogOpen "1" is added only when
     * isDialogOpen is true.
     */
    public void updateVoiceConfigTransfer(Bundle bundle, String methodName, long allAutoTransferSiteId, int allAutoTransferType, String allAutoTransferNumber, boolean isDialogOpen) {
        ActionObj action = convertToAction(bundle);
        if (StringUtils.equals("allAutoTransferRuleTypeId", methodName)) {
            action.setValue("allAutoTransferRuleTypeId", allAutoTransferType);
            if (allAutoTransferSiteId != -1) {
                action.setValue("allAutoTransferRuleSiteId", allAutoTransferSiteId);
            }
            if (StringUtils.isNotBlank(allAutoTransferNumber)) {
                action.setValue("allAutoTransferRuleNumber", allAutoTransferNumber);
            }
        } else if (StringUtils.equals("busyAutoTransferRuleTypeId", methodName)) {
            action.setValue("busyAutoTransferRuleTypeId", allAutoTransferType);
            if (allAutoTransferSiteId != -1) {
                action.setValue("busyAutoTransferRuleSiteId", allAutoTransferSiteId);
            }
            if (StringUtils.isNotBlank(allAutoTransferNumber)) {
                action.setValue("busyAutoTransferRuleNumber", allAutoTransferNumber);
            }
        } else if (StringUtils.equals("noAnswerAutoTransferRuleTypeId", methodName)) {
            action.setValue("noAnswerAutoTransferRuleTypeId", allAutoTransferType);
            if (allAutoTransferSiteId != -1) {
                action.setValue("noAnswerAutoTransferRuleSiteId", allAutoTransferSiteId);
            }
            if (StringUtils.isNotBlank(allAutoTransferNumber)) {
                action.setValue("noAnswerAutoTransferRuleNumber", allAutoTransferNumber);
            }
        }
        if (isDialogOpen) {
            action.setValue("dialogOpen", "1");
        }
        sendAction(action);
    }

    public void updateVoiceConfigNew(Bundle bundle) {
        ActionObj action = convertToAction(bundle);
        sendAction(action);
    }

    /**
     * Reads every voice setting from the bundle with defaults: type 0, site -1, null numbers and
     * languageId 0. Sites equal to -1 and null numbers are left out. Types, languageId, both flags
     * and the password are always sent.
     */
    private ActionObj convertToAction(Bundle bundle) {
        int allAutoTransferType = bundle.getInt("allAutoTransferRuleTypeId", 0);
        long allAutoTransferSiteId = bundle.getLong("allAutoTransferRuleSiteId", -1);
        String allAutoTransferNumber = bundle.getString("allAutoTransferRuleNumber");
        int busyAutoTransferType = bundle.getInt("busyAutoTransferRuleTypeId", 0);
        long busyAutoTransferSiteId = bundle.getLong("busyAutoTransferRuleSiteId", -1);
        String busyAutoTransferNumber = bundle.getString("busyAutoTransferRuleNumber");
        int noAnswerAutoTransferType = bundle.getInt("noAnswerAutoTransferRuleTypeId", 0);
        long noAnswerAutoTransferSiteId = bundle.getLong("noAnswerAutoTransferRuleSiteId", -1);
        String noAnswerAutoTransferNumber = bundle.getString("noAnswerAutoTransferRuleNumber");
        int languageId = bundle.getInt("languageId");
        boolean isSubscribeRecEmail = bundle.getBoolean("subscribeRecEmailFlag", false);
        boolean isDndFlag = bundle.getBoolean("dndFlag", false);
        String password = bundle.getString("voicePassword");
        // 語音密碼只接受數字，否則改用預設值
        if (StringUtils.isBlank(password) || !TextUtils.isDigitsOnly(password)) {
            password = "1234";
        }

        ActionObj action = new ActionObj("employee.updateVoiceConfigNew");
        action.setValue("allAutoTransferRuleTypeId", allAutoTransferType);
        if (allAutoTransferSiteId != -1) {
            action.setValue("allAutoTransferRuleSiteId", allAutoTransferSiteId);
        }
        if (allAutoTransferNumber != null) {
            action.setValue("allAutoTransferRuleNumber", allAutoTransferNumber);
        }

        action.setValue("busyAutoTransferRuleTypeId", busyAutoTransferType);
        if (busyAutoTransferSiteId != -1) {
            action.setValue("busyAutoTransferRuleSiteId", busyAutoTransferSiteId);
        }
        if (busyAutoTransferNumber != null) {
            action.setValue("busyAutoTransferRuleNumber", busyAutoTransferNumber);
        }

        action.setValue("noAnswerAutoTransferRuleTypeId", noAnswerAutoTransferType);
        if (noAnswerAutoTransferSiteId != -1) {
            action.setValue("noAnswerAutoTransferRuleSiteId", noAnswerAutoTransferSiteId);
        }
        if (noAnswerAutoTransferNumber != null) {
            action.setValue("noAnswerAutoTransferRuleNumber", noAnswerAutoTransferNumber);
        }
        action.setValue("languageId", languageId);
        action.setValue("subscribeRecEmailFlag", isSubscribeRecEmail);
        action.setValue("dndFlag", isDndFlag);
        action.setValue("voicePassword", password);
        return action;
    }

    public void getLanguageList() {
        ActionObj action = new ActionObj("system.getVoiceLanguageList");
        sendAction(action);
    }

    /**
     * Returns whether the message was written, not whether the server applied it; disableDND
     * behaves the same.
     */
    public boolean enableDND() {
        ActionObj action = new ActionObj("employee.setDNDFlagOn");
        return sendActionResponse(action);
    }

    public boolean disableDND() {
        ActionObj action = new ActionObj("employee.setDNDFlagOff");
        return sendActionResponse(action);
    }

    public void deleteDevice(long siteId, String deviceId) {
        ActionObj action = new ActionObj("employee.deleteDevice");
        action.setValue("deviceId", deviceId);
        action.setValue("siteId", siteId);
        sendAction(action);
    }

    public String getLogingFailMsg() {
        return logingFailMsg;
    }

    public void getCustomerInfo(String customerAccount) {
        ActionObj action = new ActionObj("customer.getCustomerInfo");
        action.setValue("customerAccount", customerAccount);
        sendAction(action);
    }

    /**
     * Skipped when the local database holds no customer ids. Otherwise the ids are sent with the
     * stored sync timestamp.
     */
    public void getCustomerInfoList() {
        Set<Long> customerIds = UCDBCustomer.getCustomerIds(context);
        if (customerIds != null && !customerIds.isEmpty()) {
            long timeStamp = PreferencesUtil.getTimeStamp(context, "customer.getCustomerList.TimeStamp");
            ActionObj action = new ActionObj("customer.getCustomerInfoList");
            action.setValue("timeStamp", timeStamp);
            action.setValue("customerIds", CommonUtil.longSetToString(customerIds));
            sendAction(action);
        }
    }

    public void updateCustomerLevel(String customerAccount, int level) {
        ActionObj action = new ActionObj("customer.updateCustomerLevel");
        action.setValue("customerAccount", customerAccount);
        action.setValue("level", level);
        sendAction(action);
    }

    public void getCustomerHistoryLog(String customerAccount, String sessionCode) {
        ActionObj action = new ActionObj("customer.getCustomerHistoryLog");
        action.setValue("customerAccount", customerAccount);
        action.setValue("sessionId", sessionCode);
        sendAction(action);
    }

    public void getCustomerServiceCategory() {
        ActionObj action = new ActionObj("customer.getServiceCategory");
        sendAction(action);
    }

    public void setCustomerServiceDone(String customerAccount, long categoryId, String comment) {
        ActionObj action = new ActionObj("customer.serviceDone");
        action.setValue("customerAccount", customerAccount);
        action.setValue("categoryId", categoryId);
        action.setValue("comment", comment);
        sendAction(action);
    }

    public void setCustomerManualTransfer(String customerAccount, long customerReceiverId, long categoryId, String comment) {
        ActionObj action = new ActionObj("customer.manualTransfer");
        action.setValue("customerAccount", customerAccount);
        action.setValue("receiverId", customerReceiverId);
        action.setValue("categoryId", categoryId);
        action.setValue("comment", comment);
        sendAction(action);
    }

    /**
     * Sends nothing when no PBX site is stored (-1).
     */
    public void updateLoginSite() {
        long siteId = PreferencesUtil.getSipUsePbxSite(context);
        if (siteId != -1) {
            ActionObj action = new ActionObj("employee.updateLoginSite");
            action.setValue("loginSiteId", String.valueOf(siteId));
            sendAction(action);
        }
    }

    /**
     * Sends nothing when the stored SIP user name is blank.
     */
    public void updateLoginSip() {
        String sipName = PreferencesUtil.getSipUserName(context);
        if (StringUtils.isBlank(sipName)) {
            return;
        }
        ActionObj action = new ActionObj("employee.updateLoginSip");
        action.setValue("loginSip", sipName);
        sendAction(action);
    }

    /**
     * Skips null values and stores the rest as strings, so latitude 25.5 becomes "25.5". A null or
     * empty map yields "{}". A key that fails to insert is logged and skipped.
     */
    private String convertPropToJsonStr(Map<String, Object> prop) {
        JSONObject jsonObj = new JSONObject();
        if (prop != null) {
            for (String key : prop.keySet()) {
                Object value = prop.get(key);
                if (value != null) {
                    try {
                        jsonObj.put(key, value.toString());
                    } catch (JSONException e) {
                        Log.e(getClass().getSimpleName(), "ERROR:" + e.getMessage(), e);
                    }
                }
            }
        }
        return jsonObj.toString();
    }

    public void sendDisplayedMessageNotification(String fromJid, String packetId) {
        ActionObj action = new ActionObj("chat.sendMsgDisplayedNotification");
        action.setValue("fromJid", fromJid);
        action.setValue("packetId", packetId);
        sendAction(action);
    }

    /**
     * The member list is encoded by CommonUtil.getJSONArrayString into one field.
     */
    public void removeRoomMembers(String roomJid, Collection<String> memberList) {
        ActionObj action = new ActionObj("multiChat.removeRoomMembers");
        action.setValue("roomJid", roomJid);
        action.setValue("memberJids", CommonUtil.getJSONArrayString(memberList));
        sendAction(action);
    }

    public void inviteRoomParticipants(String roomJid, List<String> memberJidList) {
        ActionObj action = new ActionObj("multiChat.inviteRoomParticipants");
        action.setValue("roomJid", roomJid);
        action.setValue("participantJids", CommonUtil.getJSONArrayString(memberJidList));
        sendAction(action);
    }

    public void changeRoomSubject(String roomJid, String subject) {
        ActionObj action = new ActionObj("multiChat.changeRoomSubject");
        action.setValue("roomJid", roomJid);
        action.setValue("subject", subject);
        sendAction(action);
    }

    public void exitRoom(String roomJid) {
        ActionObj action = new ActionObj("multiChat.exitRoom");
        action.setValue("roomJid", roomJid);
        sendAction(action);
    }

    /**
     * The requestId comes from ChatRoomManager and is sent with the subject and participant list.
     */
    public void createChatRoom(String subject, List<String> participantJidList) {
        Log.d("WebAgent", "createChatRoom subject:" + subject + ", participantJids:" + participantJidList);
        String requestId = ChatRoomManager.getRequestId(context);
        ActionObj action = new ActionObj("multiChat.createChatRoom");
        action.setValue("requestId", requestId);
        action.setValue("subject", subject);
        action.setValue("participantJids", CommonUtil.getJSONArrayString(participantJidList));

        sendAction(action);
    }

    public void getChatEventBeginTime() {
        ActionObj action = new ActionObj("chat.getChatEventBeginTime");
        sendAction(action);
    }

    /**
     * The argument is sent under the "days" key.
     */
    public void calculateOldestChatEventId(long currentTime) {
        ActionObj action = new ActionObj("employee.calculateOldestChatEventId");
        action.setValue("days", currentTime);
        sendAction(action);
    }

    /**
     * The lite command asks for 500 events per page; the full command asks for 20.
     */
    public void getOldChatEventByEventId(long lastChatEventId) {
        boolean isLiteEventLogEnabled = PreferencesUtil.isLiteEventLogEnabled(context);
        ActionObj action = new ActionObj(isLiteEventLogEnabled ? "chat.getOldChatEventLite" : "chat.getOldChatEvent");
        action.setValue("lastChatEventId", lastChatEventId);
        action.setValue("pageSize", isLiteEventLogEnabled ? 500 : 20);
        sendAction(action);
    }

    public void getOldChatEventDetailsByEventIds(Set<Long> eventIds) {
        ActionObj action = new ActionObj("chat.getChatEventList");
        action.setValue("ids", CommonUtil.longSetToString(eventIds));
        sendAction(action);
    }

    public void queryLoginDeviceList() {
        ActionObj action = new ActionObj("employee.getLoginDeviceList");
        sendAction(action);
    }

    /**
     * The single id is wrapped in a one-element set because the command takes a list.
     */
    public void removeLoginDeviceById(String loginDeviceId) {
        ActionObj action = new ActionObj("employee.removeLoginDeviceList");
        Set<String> ids = new HashSet<>();
        ids.add(loginDeviceId);
        action.setValue("deviceUniqueIdList", CommonUtil.getJSONArrayString(ids));
        sendAction(action);
    }

    /**
     * Enabling notices removes the room from the server's filter list. noPromptResult "true" is
     * added only when isSetPrompt is true.
     */
    public void enableChatRoomNotice(String roomJid, boolean isSetPrompt) {
        ActionObj action = new ActionObj("chat.removeChatRoomFilter");
        action.setValue("Jid", roomJid);
        if (isSetPrompt) {
            action.setValue("noPromptResult", "true");
        }
        sendAction(action);
    }

    public void disableChatRoomNotice(String roomJid) {
        ActionObj action = new ActionObj("chat.addChatRoomFilter");
        action.setValue("Jid", roomJid);
        sendAction(action);
    }

    public void getDisableChatRoomNoticeList() {
        ActionObj action = new ActionObj("chat.getChatRoomFilterList");
        sendAction(action);
    }

    /**
     * When the stored preference says room replies lack members, a separate getRoomMembersNew
     * request follows the room request; otherwise only the room request is sent.
     */
    public void getOneRoomNew(String roomJid, boolean fromSync) {
        if (!PreferencesUtil.isOneRoomNewHasMembers(context)) {
            getOneRoomNewLocal(roomJid, fromSync);
            getRoomMembersNewLocal(roomJid, fromSync);
        } else {
            getOneRoomNewLocal(roomJid, fromSync);
        }
    }

    /**
     * forSync is added only when fromSync is true; otherwise the field is absent.
     */
    private void getRoomMembersNewLocal(String roomJid, boolean fromSync) {
        ActionObj action = new ActionObj("multiChat.getRoomMembersNew");
        action.setValue("roomJid", roomJid);
        if (fromSync) {
            action.setValue("forSync", true);
        }
        sendAction(action);
    }

    private void getOneRoomNewLocal(String roomJid, boolean fromSync) {
        ActionObj action = new ActionObj("multiChat.getOneRoomNew");
        action.setValue("roomJid", roomJid);
        if (fromSync) {
            action.setValue("forSync", true);
        }
        sendAction(action);
    }

    public void getRoomsForUpdate() {
        long timeStamp = PreferencesUtil.getTimeStamp(context, "contact.getChatRoomInfo.TimeStamp");
        ActionObj action = new ActionObj("multiChat.getRooms");
        action.setValue("timeStamp", timeStamp);
        sendAction(action);
    }

    public void markChatEventAsRead(long chatEventId) {
        ActionObj action = new ActionObj("chat.makeChatEventRead");
        action.setValue("chatEventIds", String.valueOf(chatEventId));
        sendAction(action);
    }

    /**
     * Takes ids already joined by the caller, while the long overload sends one id as text.
     */
    public void markChatEventAsRead(String chatEventIds) {
        ActionObj action = new ActionObj("chat.makeChatEventRead");
        action.setValue("chatEventIds", chatEventIds);
        sendAction(action);
    }

    public void markChatEventAsPlayed(long chatEventId) {
        ActionObj action = new ActionObj("chat.makeChatEventPlayed");
        action.setValue("chatEventIds", String.valueOf(chatEventId));
        sendAction(action);
    }

    public void markChatEventAsPlayed(String chatEventIds) {
        ActionObj action = new ActionObj("chat.makeChatEventPlayed");
        action.setValue("chatEventIds", chatEventIds);
        sendAction(action);
    }

    public void markVoicemailAsRead(String ids) {
        ActionObj action = new ActionObj("record.updateReadStatusForVoiceMessage");
        action.setValue("ids", ids);
        sendAction(action);

    }

    public void markPersonalRecordAsRead(String ids) {
        ActionObj action = new ActionObj("record.updateReadStatusForPersonalRecord");
        action.setValue("ids", ids);
        sendAction(action);
    }

    public void makeTwoStepTransfer() {
        ActionObj action = new ActionObj("phone.makeTwoStepTransfer");
        sendAction(action);
    }

    public void parkCall(String sipCallId) {
        ActionObj action = new ActionObj("phone.parkCall");
        action.setValue("sipCallId1", sipCallId);
        sendAction(action);
    }

    public void makeThreeWayCalling(String chatRoomId, Set<String> jids) {
        ActionObj action = new ActionObj("phone.makeThreeWayCalling");
        if (StringUtils.isNotBlank(chatRoomId)) {
            action.setValue("chatRoomId", chatRoomId);
        }
        action.setValue("jids", CommonUtil.strSetToString(jids));
        sendAction(action);
    }

    public void disableMyVideCall() {
        ActionObj action = new ActionObj("phone.disableMyVideoCall");
        sendAction(action);
    }

    public void makeInviteConference(String roomJid) {
        ActionObj action = new ActionObj("phone.makeInviteConference");
        action.setValue("chatRoomId", roomJid);
        sendAction(action);
    }

    public void addPhoneNumToOutboundBlackList(String phoneNum, String clientIp) {
        ActionObj action = new ActionObj("phone.addPhoneNumToOutboundBlackList");
        action.setValue("phoneNum", phoneNum);
        action.setValue("reason", clientIp);
        sendAction(action);
    }

    public void addPhoneNumToInboundBlackList(String phoneNum, String clientIp) {
        ActionObj action = new ActionObj("phone.addPhoneNumToBlackList");
        action.setValue("phoneNum", phoneNum);
        action.setValue("reason", clientIp);
        sendAction(action);
    }

    public void checkRecentCallRecords(String reqNum, PhoneLineInfo lineInfo) {
        ActionObj action = new ActionObj("phone.checkRecentCallRecords");
        action.setValue("phoneNum", reqNum);
        long mySiteId = PreferencesUtil.getSipUsePbxSite(context);
        action.setValue("mySiteId", mySiteId);
        try {
            action.setLineInfoObj(lineInfo.convertToJson());
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "ERROR:" + e.getMessage(), e);
        }
        sendAction(action);
    }

    @SuppressWarnings("unused")
    public void getDeletedGroupList() {
        long timeStamp = PreferencesUtil.getTimeStamp(context, "contact.getDeletedGroupList.TimeStamp");
        ActionObj action = new ActionObj("group.getDeletedGroupList");
        action.setValue("timeStamp", timeStamp);
        sendAction(action);
    }

    /**
     * The -1 sentinel is skipped; the set overload below sends whatever set it receives.
     */
    public void deleteChatEvent(long chatEventId) {
        if (chatEventId == -1) {
            return;
        }
        ActionObj action = new ActionObj("chat.deleteChatEvent");
        action.setValue("chatEventIds", String.valueOf(chatEventId));
        sendAction(action);
    }

    public void deleteChatEvent(Set<Long> chatEventIds) {
        ActionObj action = new ActionObj("chat.deleteChatEvent");
        action.setValue("chatEventIds", CommonUtil.longSetToString(chatEventIds));
        sendAction(action);
    }

    public void deleteChatEventsByRoomJid(String roomJid) {
        ActionObj action = new ActionObj("chat.deleteChatEventByRoomJid");
        action.setValue("roomJid", roomJid);
        sendAction(action);
    }

    public void deleteChatEventsByUserJid(String userJid) {
        ActionObj action = new ActionObj("chat.deleteChatEventByUserJid");
        action.setValue("userJid", userJid);
        sendAction(action);
    }

    public void getChatMessageReaderInfo() {
        long timeStamp = PreferencesUtil.getTimeStamp(context, "contact.getChatMessageReaderInfo.TimeStamp");
        ActionObj action = new ActionObj("chat.getChatMessageReaderInfoByTimeStamp");
        action.setValue("timeStamp", timeStamp);
        sendAction(action);
    }

    /**
     * Resumes after the last reader log id stored locally for this packet, 300 entries per page.
     */
    public void getReaderTime(String packetId) {
        long readLogId = UCDBReaderLog.getLastReaderLogId(context, packetId);
        ActionObj action = new ActionObj("chat.getReaderTime");
        action.setValue("packetId", packetId);
        action.setValue("readLogId", String.valueOf(readLogId));
        action.setValue("pageSize", 300);
        sendAction(action);
    }

    public void getDeletedContactList() {
        long timeStamp = PreferencesUtil.getTimeStamp(context, "contact.getDeletedContactList.TimeStamp");
        ActionObj action = new ActionObj("contact.getDeletedContactList");
        action.setValue("timeStamp", timeStamp);
        sendAction(action);
    }

    public void updateOutboundPrefix(long outboundPrefixId) {
        ActionObj action = new ActionObj("employee.updateOutboundPrefix");
        action.setValue("outboundPrefixId", outboundPrefixId);
        sendAction(action);
    }

    public void getUnreadChatEventIdList() {
        ActionObj action = new ActionObj("chat.getUnreadChatEvenIdList");
        sendAction(action);
    }

    public void getPlayedChatEventIdList() {
        long timeStamp = PreferencesUtil.getTimeStamp(context, "chat.getPlayedChatEventList.TimeStamp");
        // On the first call no positive timestamp is stored, so the current time is stored and
        // nothing is sent. The next call then asks for played events since that moment.
        if (timeStamp > 0) {
            ActionObj action = new ActionObj("chat.getPlayedChatEvenIdList");
            action.setValue("timeStamp", timeStamp);
            sendAction(action);
        } else {
            PreferencesUtil.setTimeStamp(context, "chat.getPlayedChatEventList.TimeStamp", System.currentTimeMillis());
        }

    }

    public void updateOldestChatEventId(long oldestChatEventId) {
        ActionObj action = new ActionObj("employee.updateOldestChatEventId");
        action.setValue("oldestChatEventId", oldestChatEventId);
        sendAction(action);
    }

    /**
     * Sends 0 as the oldest chat event id.
     */
    public void updateOldestChatEventIdToCurrent() {
        ActionObj action = new ActionObj("employee.updateOldestChatEventId");
        action.setValue("oldestChatEventId", 0);
        sendAction(action);
    }

    public void updateNsCode(String nsCode) {
        ActionObj action = new ActionObj("employee.updateNsCode");
        action.setValue("nsCode", nsCode);
        sendAction(action);
    }

    /**
     * true removes EMP_PHONE_STATUS from the ignore list so those change events flow again; false
     * adds it.
     */
    public void switchEventRequestStatus(boolean status) {
        ActionObj action = new ActionObj("system.setDataChangeEventFilter");
        if (status) {
            action.setValue("removeIgnoreDataChangeEvents", "EMP_PHONE_STATUS");
        } else {
            action.setValue("addIgnoreDataChangeEvents", "EMP_PHONE_STATUS");
        }
        sendAction(action);
    }

    public void getPublishBulletinList() {
        long timeStamp = PreferencesUtil.getTimeStamp(context, "bulletin.getPublishBulletinList.TimeStamp");
        ActionObj action = new ActionObj("bulletin.getPublishBulletinList");
        action.setValue("timeStamp", timeStamp);
        sendAction(action);
    }

    public void getSuppressBulletinList() {
        long timeStamp = PreferencesUtil.getTimeStamp(context, "bulletin.getSuppressBulletinList.TimeStamp");
        ActionObj action = new ActionObj("bulletin.getSuppressBulletinList");
        action.setValue("timeStamp", timeStamp);
        sendAction(action);
    }

    public void getBulletinInfo(long bulletinId) {
        ActionObj action = new ActionObj("bulletin.getBulletinInfo");
        action.setValue("bulletinId", bulletinId);
        sendAction(action);
    }

    public void markBulletinAsRead(long bulletinId) {
        ActionObj action = new ActionObj("bulletin.makeBulletinAsRead");
        action.setValue("bulletinId", bulletinId);
        sendAction(action);
    }

    /**
     * Shares one command with markBulletinAsUnmark; only the marked flag differs.
     */
    public void markBulletinAsMark(long bulletinId) {
        ActionObj action = new ActionObj("bulletin.makeBulletinAsMark");
        action.setValue("bulletinId", bulletinId);
        action.setValue("marked", true);
        sendAction(action);
    }

    public void markBulletinAsUnmark(long bulletinId) {
        ActionObj action = new ActionObj("bulletin.makeBulletinAsMark");
        action.setValue("bulletinId", bulletinId);
        action.setValue("marked", false);
        sendAction(action);
    }

    public void getBulletinReadCountList() {
        long timeStamp = PreferencesUtil.getTimeStamp(context, "bulletin.getBulletinReadCountList.TimeStamp");
        ActionObj action = new ActionObj("bulletin.getReadCountList");
        action.setValue("timeStamp", timeStamp);
        sendAction(action);
    }

    public void getApiUserList() {
        long timeStamp = PreferencesUtil.getTimeStamp(context, "apiUser.getApiUserList.TimeStamp");
        ActionObj action = new ActionObj("apiUser.getApiUserList");
        action.setValue("timeStamp", timeStamp);
        sendAction(action);
    }

    public void getDeletedApiUserList() {
        long timeStamp = PreferencesUtil.getTimeStamp(context, "apiUser.getDeletedApiUserList.TimeStamp");
        ActionObj action = new ActionObj("apiUser.getDeletedApiUserList");
        action.setValue("timeStamp", timeStamp);
        sendAction(action);
    }

    /**
     * Returns whether the recall request was written, not whether the server recalled the message.
     */
    public boolean recallChatMessage(String packetId){
        ActionObj action = new ActionObj("chat.recallChatMsg");
        action.setValue("packetId", packetId);
        return sendActionResponse(action);
    }

    public void getRecallInfo() {
        long timeStamp = PreferencesUtil.getTimeStamp(context, "contact.getRecallInfo.TimeStamp");
        ActionObj action = new ActionObj("chat.getRecallInfoByTimeStamp");
        action.setValue("timeStamp", timeStamp);
        sendAction(action);
    }

    /**
     * The offer targets an employee only; the answer, candidate and leave messages also name the
     * target device.
     */
    public void sendWebRtcOffer(long empId, String sdp) {
        ActionObj action = new ActionObj("webrtc.offer");
        action.setValue("toEmpId", empId);
        action.setValue("sdp", sdp);
        sendAction(action);
    }

    public void sendWebRtcAnswer(long empId, String deviceId, String sdp) {
        ActionObj action = new ActionObj("webrtc.answer");
        action.setValue("toEmpId", empId);
        action.setValue("toDeviceId", deviceId);
        action.setValue("sdp", sdp);
        sendAction(action);
    }

    public void sendWebRtcCandidate(long empId, String deviceId, JSONObject ice) {
        ActionObj action = new ActionObj("webrtc.candidate");
        action.setValue("toEmpId", empId);
        action.setValue("toDeviceId", deviceId);
        action.setValue("ice", ice);
        sendAction(action);
    }

    public void sendWebRtcRemoveCandidate(long empId, String deviceId, JSONObject candidate) {
        ActionObj action = new ActionObj("webrtc.remove_candidate");
        action.setValue("toEmpId", empId);
        action.setValue("toDeviceId", deviceId);
        action.setValue("ice", candidate);
        sendAction(action);
    }

    public void sendWebRtcLeave(long empId, String deviceId) {
        ActionObj action = new ActionObj("webrtc.leave");
        action.setValue("toEmpId", empId);
        action.setValue("toDeviceId", deviceId);
        sendAction(action);
    }

    /**
     * Omits toDeviceId, unlike the two-argument overload.
     */
    public void sendWebRtcLeave(long empId) {
        ActionObj action = new ActionObj("webrtc.leave");
        action.setValue("toEmpId", empId);
        sendAction(action);
    }

    /**
     * Sends notifyType 0 with the video status flag.
     */
    public void sendWebRtcNotifyVideoStatus(long empId, String deviceId, boolean isVideoOnServer) {
        ActionObj action = new ActionObj("webrtc.notify");
        action.setValue("toEmpId", empId);
        action.setValue("toDeviceId", deviceId);
        action.setValue("notifyType", 0);
        action.setValue("videoStatus", isVideoOnServer);
        sendAction(action);
    }

    public void getFaxDocList() {
        // The fax init time is written only while it is still -1, so it keeps the time of the
        // first call.
        if (PreferencesUtil.getTimeStamp(context, "fax.init.TimeStamp") == -1) {
            PreferencesUtil.setTimeStamp(context, "fax.init.TimeStamp", System.currentTimeMillis());
        }
        long timeStamp = PreferencesUtil.getTimeStamp(context, "fax.getFaxDocList.TimeStamp");
        ActionObj action = new ActionObj("fax.listFaxDoc");
        action.setValue("timeStamp", timeStamp);
        sendAction(action);
    }

    public void getFaxDocDeletedList() {
        long timeStamp = PreferencesUtil.getTimeStamp(context, "fax.getFaxDocDeletedList.TimeStamp");
        ActionObj action = new ActionObj("fax.getDeletedFaxDocList");
        action.setValue("timeStamp", timeStamp);
        sendAction(action);
    }

    public void markFaxDocAsRead(long faxDocId) {
        ActionObj action = new ActionObj("fax.updateReadStatus");
        action.setValue("ids", String.valueOf(faxDocId));
        sendAction(action);
    }

    public void deleteFaxDoc(Long faxDocId) {
        ActionObj action = new ActionObj("fax.deleteFaxDoc");
        action.setValue("ids", String.valueOf(faxDocId));
        sendAction(action);
    }

    public void resendFaxDoc(Long faxDocId) {
        ActionObj action = new ActionObj("fax.resendFaxDoc");
        action.setValue("ids", String.valueOf(faxDocId));
        sendAction(action);
    }

    public void cancelFaxDoc(Long faxDocId) {
        ActionObj action = new ActionObj("fax.cancelFaxDoc");
        action.setValue("ids", String.valueOf(faxDocId));
        sendAction(action);
    }

    /**
     * For each receiver, a local pending message with status "N" and placeholder ids of -1 is
     * stored through ChatRoomManager. One ChatMsgChangedEvent listing every receiver and a history
     * event are then posted, and the task is queued for delivery. Because of this order, the
     * message is stored locally before it is handed to the queue.
     */
    public void sendChatText(ChatSendMsgTask task) {
        String fromJid = PreferencesUtil.getUserJid(context);
        for (ChatReceiver chatReceiver : task.getChatReceiverList()) {
            MsgBean msg = new MsgBean();
            msg.setChatEventId(-1L);     // 初始值
            msg.setSyncEventId(-1L);     // 初始值
            msg.setChatRoomId(chatReceiver.getReceiverJid());
            msg.setPacketId(chatReceiver.getPacketId());
            msg.setStatus("N");
            msg.setFromJid(fromJid);
            msg.setToJid(chatReceiver.getReceiverJid());
            msg.setContent(task.getOriginalContent());
            msg.setMsgType(task.getType());
            msg.setDuration((task.getDuration() != null) ? task.getDuration().longValue() : 0L);
            msg.setRead(true);
            msg.setPlayed(true);
            msg.setReadCount(0);
            msg.setReaderList(null);
            msg.setLazy(false);
            // Only the non-null title, coordinates and quote id become props; the title is also
            // set on the bean itself.
            Map<String, Object> propMap = new HashMap<>();
            if (task.getTitle() != null) {
                msg.setTitle(task.getTitle());
                propMap.put("title", task.getTitle());
            }
            if (task.getLatitude() != null) {
                propMap.put("latitude", task.getLatitude());
            }
            if (task.getLongitude() != null) {
                propMap.put("longitude", task.getLongitude());
            }
            if (task.getQuotePackageId() != null) {
                propMap.put("refPacketId", task.getQuotePackageId());
            }
            msg.setProps(convertPropToJsonStr(propMap));
            ChatRoomManager.newOutChatMsg(context, chatReceiver.getReceiverJid(), msg);
        }

        ChatMsgChangedEvent changedEvent = new ChatMsgChangedEvent(true);
        for (ChatReceiver r : task.getChatReceiverList()) {
            changedEvent.addJid(r.getReceiverJid());
        }
        EventBus.getDefault().post(changedEvent);
        EventBus.getDefault().post(new ContactHistoryChangedEvent());
        ChatMsgQueueController.getInstance(context).addTask(task);
    }

    /**
     * Same flow for a file: the download URL comes from the task and no local path is kept.
     */
    public void sendChatFile(ChatSendFileTask task) {
        String fromJid = PreferencesUtil.getUserJid(context);

        for (ChatReceiver chatReceiver : task.getChatReceiverList()) {
            FileBean msg = new FileBean();
            msg.setChatEventId(-1L);     // 初始值
            msg.setSyncEventId(-1L);     // 初始值
            msg.setChatRoomId(chatReceiver.getReceiverJid());
            msg.setPacketId(chatReceiver.getPacketId());
            msg.setStatus("N");
            msg.setFromJid(fromJid);
            msg.setToJid(chatReceiver.getReceiverJid());
            msg.setFileContent(task.getThumbnail());
            msg.setFileName(task.getFileName());
            msg.setFileLocalPath(null);
            msg.setFileSize(task.getFileSize());
            msg.setFileDownloadURL(task.getFileDownloadUrl());
            msg.setMsgType(task.getMsgType());
            msg.setDuration((task.getDuration() != null) ? task.getDuration().longValue() : 0L);
            msg.setRead(true);
            msg.setPlayed(true);
            msg.setReadCount(0);
            msg.setReaderList(null);
            msg.setLazy(false);
            msg.setMimeType(task.getMimeType());
            msg.setExtraText(task.getFileExtraInfo());

            ChatRoomManager.newChatFile(context, chatReceiver.getReceiverJid(), msg);
        }
        ChatMsgChangedEvent changedEvent = new ChatMsgChangedEvent(true);
        for (ChatReceiver r : task.getChatReceiverList()) {
            changedEvent.addJid(r.getReceiverJid());
        }
        EventBus.getDefault().post(changedEvent);
        EventBus.getDefault().post(new ContactHistoryChangedEvent());
        ChatMsgQueueController.getInstance(context).addTask(task);
    }

    /**
     * Stores the message with status "UPLOADING", the local path and no download URL before
     * queueing. sendChatFileAfterUpload hands such a task to doSendMsgOut.
     */
    public void uploadChatFile(ChatUploadSendFileTask task) {
        String fromJid = PreferencesUtil.getUserJid(context);
        for (ChatReceiver chatReceiver : task.getChatReceiverList()) {
            FileBean msg = new FileBean();
            msg.setChatEventId(-1L);     // 初始值
            msg.setSyncEventId(-1L);     // 初始值
            msg.setChatRoomId(chatReceiver.getReceiverJid());
            msg.setPacketId(chatReceiver.getPacketId());
            msg.setStatus("UPLOADING");
            msg.setFromJid(fromJid);
            msg.setToJid(chatReceiver.getReceiverJid());
            msg.setFileContent(task.getThumbnail());
            msg.setFileName(task.getFileName());
            msg.setFileLocalPath(task.getFileLocalPath());
            msg.setFileSize(task.getFileSize());
            msg.setFileDownloadURL(null);   // 上傳檔案時是空的
            msg.setMsgType(task.getMsgType());
            msg.setDuration((task.getDuration() != null) ? task.getDuration().longValue() : 0L);
            msg.setRead(true);
            msg.setPlayed(true);
            msg.setReadCount(0);
            msg.setReaderList(null);
            msg.setLazy(false);
            msg.setMimeType(task.getMimeType());
            msg.setExtraText(task.getFileExtraInfo());

            ChatRoomManager.newChatFile(context, chatReceiver.getReceiverJid(), msg);
        }
        ChatMsgChangedEvent changedEvent = new ChatMsgChangedEvent(true);
        for (ChatReceiver r : task.getChatReceiverList()) {
            changedEvent.addJid(r.getReceiverJid());
        }
        EventBus.getDefault().post(changedEvent);
        EventBus.getDefault().post(new ContactHistoryChangedEvent());
        ChatMsgQueueController.getInstance(context).addTask(task);
    }

    public void sendChatFileAfterUpload(ChatUploadSendFileTask task) {
        ChatMsgQueueController.getInstance(context).doSendMsgOut(task);
    }

    /**
     * The packetId selects the queued message to cancel.
     */
    public void cancelUploading(String packetId) {
        ChatMsgQueueController.getInstance(context).cancelMsg(packetId);
    }

    public void fetchPunchSystemTime() {
        ActionObj action = new ActionObj("punch.fetchServerTime");
        sendAction(action);
    }

    /**
     * location must be non-null because it is read directly. Device name, OS and id come from the
     * listener created with the connection. WLAN fields are left out when blank.
     */
    public void punchInOut(int punchType, Location location, long workStationId, long time,
                           String wlanName, String wlanMac) {
        ActionObj action = new ActionObj("punch.punchInOut");
        action.setValue("punchType", punchType);
        action.setValue("latitude", location.getLatitude());
        action.setValue("longitude", location.getLongitude());
        action.setValue("workStationId", workStationId);
        action.setValue("punchTime", time);
        action.setValue("deviceName", mCallback.getDeviceName());
        action.setValue("deviceOs", "Android " + mCallback.getDeviceOS());
        action.setValue("deviceUniqueId", mCallback.getDeviceId());
        if (StringUtils.isNotBlank(wlanName)) {
            action.setValue("wifiSSID", wlanName);
        }
        if (StringUtils.isNotBlank(wlanMac)) {
            action.setValue("wifiMacAddress", wlanMac);
        }
        sendAction(action);
    }

    /**
     * checkDeleted mirrors isInit.
     */
    public void getPunchRecordsList(boolean isInit) {
        long timeStamp = PreferencesUtil.getTimeStamp(context, "punch.fetchPunchInfoTimeStamp");
        ActionObj action = new ActionObj("punch.fetchPunchInfo");
        action.setValue("timeStamp", timeStamp);
        action.setValue("checkDeleted", isInit);
        sendAction(action);
    }

    public void markPunchReminderAsRead() {
        ActionObj action = new ActionObj("punch.clearReminderFlag");
        sendAction(action);
    }

    public void getDeletedPunchRecordsList() {
        long timeStamp = PreferencesUtil.getTimeStamp(context, "punch.fetchPunchDeletedListTimeStamp");
        // With no stored timestamp, the earliest local punch time is used as the starting point.
        if (timeStamp == -1) {
            timeStamp = UCDBPunchRecord.getMinPunchTime(context);
        }
        ActionObj action = new ActionObj("punch.fetchPunchDeletedList");
        action.setValue("timeStamp", timeStamp);
        sendAction(action);
    }

    /**
     * Null until set or loaded from preferences by fuzzyNum.
     */
    private MaskOptions cacheMaskOptions = null;

    public void setCacheMaskOptions(MaskOptions cacheMaskOptions) {
        this.cacheMaskOptions = cacheMaskOptions;
    }

    /**
     * Loads the mask options from preferences on first use. If none are stored, the cache stays
     * null, so each call retries the load and falls back to legacy rules derived from rawNum
     * itself.
     */
    public String fuzzyNum(String rawNum) {
        if (cacheMaskOptions == null) {
            cacheMaskOptions = PreferencesUtil.getNumMaskOption(context);
        }
        return cacheMaskOptions == null
                ? MaskNumberUtil.convert(rawNum, MaskNumberUtil.legacyRuleOptions(rawNum))
                : MaskNumberUtil.convert(rawNum, cacheMaskOptions);
    }
}
