/*
 * Drives reconnection of a web connection (WebAgent) and a phone engine (PhoneAgent) from EventBus
 * messages, and decides whether the device is on the office network. onMessage turns event tags
 * into start/stop calls; each start computes a back-off delay, cancels the pending plan and either
 * runs the connect step at once on the AsyncTask pool or posts it to a private HandlerThread. The
 * connect steps re-check state while holding the agent's monitor before connecting, so duplicate
 * plans do not both connect. Try counters, expected times and running flags are shared between the
 * event thread, the handler thread and the pool, and are reset by success events, forced starts
 * and stops. A one-thread scheduler periodically probes the configured host over HTTPS, and a
 * positive probe triggers a full reconnect.
 */
package com.torbeto.mobile.ezuc.agent;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.event.PhoneStateChangedEvent;
import com.torbeto.mobile.ezuc.manager.task.VerifyEnterpriseNoTask;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectionAgent {

	private static final String TAG = "ConnectionAgent";

	/**
	 * Volatile so the double-checked locking in getInstance never publishes a half-built agent to
	 * another thread.
	 */
	private static volatile ConnectionAgent instance;

	/**
	 * Not final because onDestroy clears it before quitting the thread, so a second onDestroy
	 * skips the quit.
	 */
	private HandlerThread handlerThread;
	private final Handler connectionHandler;
	private final Context mCtx;

	/**
	 * Back-off counters: each delayed start raises the count and lengthens the next wait; forced
	 * starts, stops and the success tags 1004 and 4013 set them back to zero.
	 */
	public int ucrmTryCount = 0;//断开重连尝试次数 
	public int phoneTryCount = 0;//断开重连尝试次数 

	/**
	 * Set to now plus the planned delay, or -1 after a stop; ucrmConnectProcess logs the gap
	 * between this value and the real start time.
	 */
	public long expectedConnectionTime = -1;//预期的连接执行时间 
	/**
	 * False while an attempt is only planned, set true once a connect step actually begins.
	 */
	public boolean isUcrmRunning = false;
	public long expectedPhoneTime = -1;//预期的连接执行时间 
	public boolean isPhoneRunning = false;
	/**
	 * Guards both creation and teardown, so stopInstance cannot race a concurrent getInstance.
	 */
	private static final Object lock = new Object();

	private static final int SECOND = 1000;//重连等待时间单位

	/**
	 * Cap on the back-off in seconds; multiplied by SECOND it gives 30000 ms.
	 */
	private static final int MAX_UCRM_WAIT_TIME_IN_SECOND = 30;//最长重新连接时间 30s
	private static final int MAX_PHONE_WAIT_TIME_IN_SECOND = 30;//最长重新连接时间 30s


	/**
	 * The context is only used when the agent is first created; later calls ignore it and return
	 * the existing agent.
	 */
	public static ConnectionAgent getInstance(Context context) {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					Log.w(TAG, "Connection agent instance is null, recreate now !");
					instance = new ConnectionAgent(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Destroys and clears the singleton, so the next getInstance builds a fresh agent with a new
	 * thread, scheduler and EventBus registration.
	 */
	public static void stopInstance() {
		synchronized (lock) {
			if (instance != null) {
				instance.onDestroy();
				instance = null;
			}
		}
	}


	/**
	 * Stores the application context, starts the handler thread, builds the timer runnables,
	 * schedules the office check (first run after 60000 ms, then 180000 ms after each run ends)
	 * and registers on EventBus last. The executorService field initializer runs before this body,
	 * so the scheduler already exists here.
	 */
	private ConnectionAgent(Context context) {
		Log.i(TAG, "ConnectionAgent init .........");
		this.mCtx = context.getApplicationContext();

		handlerThread = new HandlerThread("torbeto_connection_service");
		this.handlerThread.start();
		// Every delayed plan and status timer runs on this one looper, in posting order.
		connectionHandler = new Handler(this.handlerThread.getLooper());

		//超时后直接启动执行 
		ucrmConnectTimer = () -> {
			// Any throwable is logged and swallowed so a failing attempt cannot kill the handler
			// thread.
			try {
				ucrmConnectProcess();
			} catch (Throwable e) {
				Log.e(TAG, "ERROR:" + e.getLocalizedMessage(), e);
			}
		};

		//超时后直接启动执行 
		phoneConnectTimer = () -> {
			try {
				phoneConnectProcess();
			} catch (Throwable e) {
				Log.e(TAG, "ERROR:" + e.getLocalizedMessage(), e);
			}
		};

		/**
		 * Sub Process to handle status bar UI
		 **/
		statusBarTimer = () -> EventBus.getDefault().post(new EventBusMessage(3001));

		/**
		 * Sub Process to handle status button UI
		 **/
		statusButtonTimer = () -> EventBus.getDefault().post(new EventBusMessage(3002));


		/**
		 * Start a scheduler task to check the local office connection
		 */
		executorService.scheduleWithFixedDelay(this::checkLocalConnection, 1 * 60 * 1000, 3 * 60 * 1000, TimeUnit.MILLISECONDS);

		EventBus.getDefault().register(this);

		Log.i(TAG, "ConnectionAgent init .........done");
	}

	/**
	 * Connect step for the web link. It bails out when offline or no host is stored, then repeats
	 * the online check and skips if already connected or connecting, all while holding the
	 * WebAgent monitor, so two queued plans cannot both call connect.
	 */
	private void ucrmConnectProcess() {

		Log.i(getClass().getSimpleName(), ">> ucrmConnectProcess start running [" +
				(System.currentTimeMillis() - expectedConnectionTime) + "]");
		if (!NetworkService.getInstance(mCtx).isOnline()) {
			Log.w(getClass().getSimpleName(), "ucrmConnectProcess isNetworkConnected is false, skip!`");
			return;
		}
		if (isUriNotReady()) {
			Log.w(getClass().getSimpleName(), "ucrmConnectProcess isUriNotReady is true, skip!`");
			return;
		}

		Log.i(getClass().getSimpleName(), "ucrmConnectProcess connect check now ....");

		WebAgent webAgent = WebAgent.getInstance(mCtx);
		synchronized (webAgent) {
			if (!NetworkService.getInstance(mCtx).isOnline()) {
				Log.w(getClass().getSimpleName(), "isNetworkConnected is not connected, skip!`");
				return;
			}
			if (webAgent.isConnected()) {
				Log.w(getClass().getSimpleName(), "ucrmConnectProcess ucrm isConnected is true, skip!");
				return;
			}
			if (webAgent.isConnecting()) {
				Log.w(getClass().getSimpleName(), "ucrmConnectProcess ucrm isConnecting is true, skip!");
				return;
			}

			// Refreshes the office flag (a blocking HTTPS probe of up to about 3 s) before
			// connecting and re-arms the periodic check by clearing its counter.
			isUcrmRunning = true;
			checkInOfficeFlag("process");
			checkOffieCount = 0;

			Log.i(getClass().getSimpleName(), "ucrmConnectProcess connect ucrm now ....");
			webAgent.connect();

			Log.i(getClass().getSimpleName(), "ucrmConnectProcess ucrmConnectTimer end <<");
		}
	}

	/**
	 * 处理UC重连的详细代码 定时执行
	 */
	private final Runnable ucrmConnectTimer;

	/**
	 * Connect step for the phone engine; runs only when online and PhoneAgent.isRegistered is
	 * exactly 0, checked while holding the PhoneAgent monitor.
	 */
	private void phoneConnectProcess() {
		Log.i(getClass().getSimpleName(), ">> phoneConnectProcess start running [" +
				(System.currentTimeMillis() - expectedPhoneTime) + "]");
		if (!NetworkService.getInstance(mCtx).isOnline()) {
			Log.w(getClass().getSimpleName(), "phoneConnectProcess network is done skip!");
			return;
		}
		PhoneAgent phoneAgent = PhoneAgent.getInstance(mCtx);
		synchronized (phoneAgent) {
			if (PhoneAgent.isRegistered != 0) {
				Log.w(getClass().getSimpleName(), "phoneConnectProcess PhoneAgent.isRegistered:"
						+ PhoneAgent.isRegistered + " skip!");
				return;
			}

			isPhoneRunning = true;

			Log.i(getClass().getSimpleName(), "phoneConnectProcess connect phone service now ....");
			phoneAgent.startPhoneEngine();
			Log.i(getClass().getSimpleName(), "phoneConnectProcess end << ");
		}
	}

	/**
	 * Stops the phone engine under the same PhoneAgent monitor as the start step, so a stop and a
	 * start never interleave.
	 */
	private void phoneDisconnectProcess(boolean force, String reason) {
		Log.i(getClass().getSimpleName(), ">> phoneDisconnectProcess start running ...forceStop:"
				+ force + " reason:" + reason);

		PhoneAgent phoneAgent = PhoneAgent.getInstance(mCtx);
		synchronized (phoneAgent) {
			Log.e(getClass().getSimpleName(), "phoneDisconnectProcess stop phone service now ....");
			phoneAgent.stopPhoneEngine(force, reason);
			Log.i(getClass().getSimpleName(), "phoneDisconnectProcess end << ");
		}
	}

	/**
	 * 处理VoIP重连的详细代码 定时执行
	 */
	private final Runnable phoneConnectTimer;


	/**
	 * Delivered on the main thread; only schedules both status refreshes with no delay.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(PhoneStateChangedEvent event) {
		updateStatusBar(0);
		updateStatusBtn(0);
	}

	/**
	 * Runs on an EventBus background thread. The first switch maps tags to connection actions; the
	 * second schedules status refreshes. Tags handled only in the second switch, such as 2001 or
	 * 8100, change no connection state.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onMessage(EventBusMessage msg) {
		switch (msg.getTag()) {
			case 1010:
				Log.i(getClass().getSimpleName(), "[EVENT] network connected received ......");
				startUcrmProcess(true);
				break;

			case 1009:
			case 1020:
				Log.e(getClass().getSimpleName(), "[EVENT] network changed received ......");
				handleNetworkChanged();
				break;

			case 1008:
				Log.e(getClass().getSimpleName(), "[EVENT] network disconnected received ......");
				stopPhoneProcess(true, "network disconnected event");
				stopUcrmProcess();
				break;

			case 1007:
				Log.i(getClass().getSimpleName(), "[EVENT] connection request received ......");
				stopUcrmProcess();
				startUcrmProcess(true);
				// Stop first clears the counter and drops the connection, so the forced start that
				// follows begins from a clean state.
				break;
			case 1003:
				Log.e(getClass().getSimpleName(), "[EVENT] ucrm connection lost received ......");
				startUcrmProcess(false);
				break;
			case 1006:
				Log.e(getClass().getSimpleName(), "[EVENT] ucrm connection exception received ......");
				// When an enterprise recheck is launched its own callback schedules the reconnect,
				// so a reconnect is only started here when no recheck was launched.
				if (!recheckEnterpriseNo()) {
					startUcrmProcess(false);
				}
				break;
			case 1005:
				Log.i(getClass().getSimpleName(), "[EVENT] connection timeout received ......");
				stopUcrmProcess();
				startUcrmProcess(false);
				break;
			case 1004:
				Log.i(getClass().getSimpleName(), "[EVENT] connection open received ......");
				// A successful open ends the back-off, so the next loss waits only the base delay.
				ucrmTryCount = 0;
				break;

			case 4001:
				String startReason = msg.getStringData();
				Log.i(getClass().getSimpleName(), "[EVENT] phone service start received ......" + startReason);
				startPhoneProcess(true, "start_after_login");
				break;

			case 4002:
				String stopReason = msg.getStringData();
				Log.e(getClass().getSimpleName(), "[EVENT] phone service stop received ......" + stopReason);
				stopPhoneProcess(false, stopReason);
				break;

			case 4003:
				String reason = msg.getStringData();
				Log.i(getClass().getSimpleName(), "[EVENT] phone service restart received ......" + reason);
				// A restart stops with force, then starts with no delay; both reasons carry the
				// sender's text.
				stopPhoneProcess(true, "restart_request [" + reason + "]");
				startPhoneProcess(true, "restart_request [" + reason + "]");
				break;

			case 4000:
				Log.i(getClass().getSimpleName(), "[EVENT] phone service bounded ......");
				startPhoneProcess(true, "phone_service_bounded");
				break;

			case 4013:
				Log.i(getClass().getSimpleName(), "[EVENT] phone service registration success received ......");
				phoneTryCount = 0;
				break;

			case 4015:
				Log.e(getClass().getSimpleName(), "[EVENT] phone service connection failed received ......");
				startPhoneProcess(false, "sip_connection_failed");
				break;
			case 4005:
				Log.e(getClass().getSimpleName(), "[EVENT] phone service registration request received ......");
				startPhoneProcess(false, "request_registration");
				break;

			case 2000:
				Log.i(getClass().getSimpleName(), "[EVENT] login request received ......");
				startUcrmLoginProcess();
				break;

			case 2010:
				// The payload must be a Boolean; a null object throws on unboxing before
				// serviceCheck runs.
				boolean needWakeup = (boolean) msg.object;
				serviceCheck(needWakeup);
				break;

			// screen turned on
			case 905:
				Log.i(TAG, "ACTION_SCREEN_ON ........");
				if (WebAgent.getInstance(mCtx).isConnecting()) {
					Log.e(TAG, "ACTION_SCREEN_ON WebAgent.isConnecting ... skip check connection!");
					// Returning here also skips the status refresh switch below.
					return;
				}
				boolean isUCConnected = WebAgent.getInstance(mCtx).isConnected();
				Log.i(TAG, "ACTION_SCREEN_ON WebAgent.isConnected:" + isUCConnected
						+ ", PhoneAgent" + ".isRegistered:" + PhoneAgent.isRegistered);
				// A missing web link takes priority; the phone is only woken when the web link is
				// up and isRegistered is not 2.
				if (!isUCConnected) {
					stopUcrmProcess();
					startUcrmProcess(true);
				} else if (PhoneAgent.isRegistered != 2) {
					//检测到屏幕点亮且phone处于离线，立即开启phone重连
					startPhoneProcess(true, "screenOn");
				}
				break;

			default:
				break;
		}

		// Tags in the first group refresh the status after 300 ms, those in the second group at
		// once; posting again cancels any pending refresh.
		switch (msg.getTag()) {
			case 2013:
			case 1008:
			case 1009:
			case 1010:
			case 4014:
			case 4015:
			case 4016:
			case 8101:
				updateStatusBar(300);
				updateStatusBtn(300);
				return;

			case 2001:
			case 4013:
			case 8100:
			case 8102:
				updateStatusBar(0);
				updateStatusBtn(0);
				return;

			default:
				break;
		}
	}

	/**
	 * 处理网络状态变更的详细代码
	 */
	private void handleNetworkChanged() {
		// The work is posted to the handler thread so the blocking office probe does not run on
		// the EventBus thread.
		connectionHandler.postDelayed(() -> {
			//判断当前状态 查询是否在公司 准确的 异步调用
			//如果发生了网络切换 进入到公司 或者离开公司 那么需要进一步处理
			boolean oldInOffice = PreferencesUtil.isInOffice(mCtx);
			checkInOfficeFlag("network changed");
			boolean newInOffice = PreferencesUtil.isInOffice(mCtx);
			Log.i("NetworkService", "old in office:"
					+ oldInOffice + " vs new in office:" + newInOffice);
			// A change of office state tears down both phone and web link, reconnects the web link
			// at once and posts tag 1500; with no change only the phone is asked to refresh its
			// IP.
			if (oldInOffice != newInOffice) {
				// 如果发生了网络状态切换 就注销然后从新登入
				stopPhoneProcess(true, "network disconnected event");
				stopUcrmProcess();

				startUcrmProcess(true);

				EventBus.getDefault().post(new EventBusMessage(1500));
			} else {
				PhoneAgent phoneAgent = PhoneAgent.getInstance(mCtx);
				//刷新当前的IP
				phoneAgent.changeIp();
			}
		}, 0);

	}

	/***
	 * 判断连接的具体逻辑处理
	 * @param needWakeup 是否需要尝试重连电话
	 */
	private void serviceCheck(boolean needWakeup) {
		// Health check: reconnects the web link if it is down or if no message arrived for more
		// than 120000 ms; otherwise, when needWakeup is set and isRegistered is not 2, restarts
		// the phone at once.
		WebAgent webAgent = WebAgent.getInstance(mCtx);
		boolean ucrmConnected = webAgent.isConnected();
		long lastMsgTime = webAgent.getLastMessageTime();
		long diffTime = System.currentTimeMillis() - lastMsgTime;

		Log.i(TAG, "serviceCheck WebAgent.isConnected:" + ucrmConnected
				+ ", WebAgent.getLastMessageDiff:" + diffTime
				+ ", PhoneAgent" + ".isRegistered:" + PhoneAgent.isRegistered);

		//the first priority
		if (!ucrmConnected) {
			startUcrmProcess(true);
		} else {
			if (diffTime > 120000L) {
				stopUcrmProcess();
				startUcrmProcess(true);
			} else if (needWakeup && PhoneAgent.isRegistered != 2) {
				startPhoneProcess(true, "wake_up_reconnect");
			}
		}

	}

	/**
	 * 启动登陆流程
	 */
	private void startUcrmLoginProcess() {
		// Unlike startUcrmProcess, this path does not check the stay-logged-in preference and
		// always runs the connect step on the handler thread, ahead of any queued work.
		Log.i(getClass().getSimpleName(), "startUcrmLoginProcess ....... ");

		if (!NetworkService.getInstance(mCtx).isOnline()) {
			Log.w(getClass().getSimpleName(), "startUcrmLoginProcess ........ no network skip!");
			return;
		}

		ucrmTryCount = 0; //重置
		phoneTryCount = 0; //重置

		/**
		 * Remove previous plan if has
		 */
		connectionHandler.removeCallbacks(ucrmConnectTimer);

		/**
		 * Start new plan now ...
		 */
		expectedConnectionTime = System.currentTimeMillis();
		isUcrmRunning = false;

		Log.i(getClass().getSimpleName(), "startUcrmLoginProcess ....... [delay: " + 0 + "]");
		connectionHandler.postAtFrontOfQueue(ucrmConnectTimer);
	}

	/**
	 * 启动uc的重连流程
	 */
	private void startUcrmProcess(boolean speedUp) {
		Log.i(getClass().getSimpleName(), "startUcrmProcess ....... [speed: " + speedUp + "]");

		if (!NetworkService.getInstance(mCtx).isOnline()) {
			Log.w(getClass().getSimpleName(), "startUcrmProcess ........ no network skip!");
			return;
		}
		// Reconnecting is skipped unless the user chose to stay logged in.
		if (!PreferencesUtil.isRemainLoggedIn(mCtx)) {
			Log.w(getClass().getSimpleName(), "startUcrmProcess skip! ==> isLogin:" +
					PreferencesUtil.isRemainLoggedIn(mCtx) + ", speed:" + speedUp);
			return;
		}

		// Delay is 1000 ms plus 5000 ms per prior try, capped at 30000 ms, plus 0 or 500 ms at
		// random. Example: ucrmTryCount 3 gives 1000 + 15000 = 16000 ms, or 16500; ucrmTryCount 6
		// gives 31000, capped to 30000 or 30500.
		long delayTime = 0;
		if (!speedUp) {
			int rand = (new Random()).nextInt(2);
			int timer = SECOND + ucrmTryCount * 5 * SECOND;
			delayTime = Math.min(MAX_UCRM_WAIT_TIME_IN_SECOND * SECOND, timer) +
					(rand == 1 ? 500 : 0);
			ucrmTryCount += 1;
		} else {
			ucrmTryCount = 0; //重置
		}

		/**
		 * Remove previous plan if has
		 */
		connectionHandler.removeCallbacks(ucrmConnectTimer);

		/**
		 * Start new plan now ...
		 */
		expectedConnectionTime = System.currentTimeMillis() + delayTime;
		isUcrmRunning = false;

		Log.i(getClass().getSimpleName(), "startUcrmProcess ....... [delay: " + delayTime + "]");
		// A zero delay skips the handler and runs the step on the AsyncTask pool; the
		// removeCallbacks above cannot cancel that run.
		if (delayTime == 0) {
			AsyncTask.execute(this::ucrmConnectProcess);
		} else {
			connectionHandler.postDelayed(ucrmConnectTimer, delayTime);
		}
	}

	/**
	 * 停止uc的流程
	 */
	private synchronized void stopUcrmProcess() {
		Log.i(getClass().getSimpleName(), "  stopUcrmProcess ......");
		ucrmTryCount = 0; //重置次数
		connectionHandler.removeCallbacks(ucrmConnectTimer);
		expectedConnectionTime = -1;
		isUcrmRunning = false;

		WebAgent.getInstance(mCtx).cleanConnection();
	}

	/**
	 * 是否没有相应的url地址
	 *
	 * @return 是否
	 */
	protected boolean isUriNotReady() {
		// True when the stored host is null, empty or whitespace.
		String uri = PreferencesUtil.getHost(mCtx);
		return StringUtils.isBlank(uri);
	}

	private static final long CHECKDURATION = 10 * 60 * 1000L; // 10 minutes

	private TaskRunner taskRunner;

	/**
	 * Returns true only when in enterprise-number mode and the last check was at least 600000 ms
	 * ago or never stored; it then stores the time, replaces any earlier runner and launches the
	 * verification. Example: a check 300000 ms ago returns false and the caller reconnects
	 * normally.
	 */
	private boolean recheckEnterpriseNo() {// check enterprise mode
		String nedStr = PreferencesUtil.getEnterpriseNoMode(mCtx);
		if ("MODE_ENT_NO".equalsIgnoreCase(nedStr)) {
			// enterprise Mode =>double check
			long checkTime = PreferencesUtil.getUCRMCheckTime(mCtx);

			Log.i(TAG, "recheckEnterpriseNo: server exception checktime:" + checkTime);

			if (checkTime > 0) {
				long currentTime = System.currentTimeMillis();

				long diff = currentTime - checkTime;
				Log.i(TAG, "recheckEnterpriseNo: server exception current time diff:" + diff);

				if (diff < CHECKDURATION) {
					return false;
				}
			}

			Log.i(TAG, "recheckEnterpriseNo: processing now ...");

			long currentTime = System.currentTimeMillis();
			PreferencesUtil.setUCRMCheckTime(mCtx, currentTime);
			Log.i(TAG, "recheckEnterpriseNo: server exception:refetch enterprise data:" + currentTime);

			// Destroying the previous runner before creating a new one keeps at most one
			// verification alive.
			if (taskRunner != null) {
				taskRunner.onDestroy();
			}

			taskRunner = MyApplication.newTaskRunner();
			// On result 0 tag 1011 is posted and a backed-off reconnect is planned; any other
			// result plans nothing here.
			taskRunner.executeAsync(new VerifyEnterpriseNoTask(mCtx, PreferencesUtil.getEnterpriseNo(mCtx)), result -> {
				if (result == 0) {
					Log.i(TAG, "recheckEnterpriseNo: recheckEnterpriseNo got result back:");
					EventBus.getDefault().post(new EventBusMessage(1011));

					startUcrmProcess(false);
				}
			});

			return true;
		}

		return false;
	}


	/**
	 * 启动VoIP的处理流程
	 * @param speedUp 是否立即执行
	 * @param reason 执行的理由
	 */
	public void startPhoneProcess(boolean speedUp, String reason) {
		// The phone is only started when online, licensed for calls, the web link is connected and
		// no site selection is pending; each failed check returns without touching the counter.
		Log.i(getClass().getSimpleName(), "startPhoneProcess .......... [speed: " + speedUp + "] " + reason);

		if (!NetworkService.getInstance(mCtx).isOnline()) {
			Log.w(getClass().getSimpleName(), "startPhoneProcess ........ no network, skip!");
			return;
		}

		if (!PreferencesUtil.hasPhoneCallLicense(mCtx)) {
			Log.w(getClass().getSimpleName(), "startPhoneProcess ........ no voice license, skip!");
			return;
		}

		if (!WebAgent.getInstance(mCtx).isConnected()) {
			Log.w(getClass().getSimpleName(), "startPhoneProcess ........ " +
					" WebAgent.getInstance(mCtx).isConnected() is " + WebAgent.getInstance(mCtx).isConnected()
					+ ", skip!");
			return;
		}

		if (WebAgent.siteSelectionListRequired) {
			Log.w(getClass().getSimpleName(), "startPhoneProcess ........ " +
					" WebAgent.siteSelectionListRequired is " + WebAgent.siteSelectionListRequired
					+ ", skip!");
			return;
		}

		/**
		 * Remove previous plan if has
		 */
		connectionHandler.removeCallbacks(phoneConnectTimer);

		/**
		 * Start new plan now ...
		 */
		long delayTime = 0;
		// Delay is 1000 ms plus 2000 ms per prior try, capped at 30000 ms, with no random part.
		// Example: phoneTryCount 5 gives 11000 ms; phoneTryCount 15 gives 31000, capped to 30000.
		if (!speedUp) {
			int timer = SECOND + phoneTryCount * 2 * SECOND;
			delayTime = Math.min(MAX_PHONE_WAIT_TIME_IN_SECOND * SECOND, timer);
			phoneTryCount += 1;
		} else {
			phoneTryCount = 0; //重置次数
		}

		Log.i(getClass().getSimpleName(), "startPhoneProcess ....... [delay: " + delayTime + "]");
		expectedPhoneTime = System.currentTimeMillis() + delayTime;
		isPhoneRunning = false;

		if (delayTime == 0) {
			AsyncTask.execute(this::phoneConnectProcess);
		} else {
			connectionHandler.postDelayed(phoneConnectTimer, delayTime);
		}
	}

	/**
	 * 停止VoIP注册流程
	 * @param force 是否强制停止
	 * @param reason 停止原因
	 */
	public void stopPhoneProcess(boolean force, String reason) {
		Log.i(getClass().getSimpleName(), "  stopPhoneProcess ........... [" + reason + "]");
		phoneTryCount = 0; //重置次数
		connectionHandler.removeCallbacks(phoneConnectTimer);
		expectedPhoneTime = -1;
		isPhoneRunning = false;
		phoneDisconnectProcess(force, reason);
	}

	private final Runnable statusBarTimer;

	/**
	 * 更新界面中通话状态处理的定时句柄
	 */
	public void updateStatusBar(int delay) {
		// Debounces status refreshes: each call replaces the pending post, so a burst of events
		// yields one message 3001 after the last delay.
		synchronized (ConnectionAgent.this) {
			connectionHandler.removeCallbacks(statusBarTimer);
			connectionHandler.postDelayed(statusBarTimer, delay);
		}
	}

	private final Runnable statusButtonTimer;


	/**
	 * Same debounce for message 3002.
	 */
	public void updateStatusBtn(int delay) {
		synchronized (ConnectionAgent.this) {
			connectionHandler.removeCallbacks(statusButtonTimer);
			connectionHandler.postDelayed(statusButtonTimer, delay);
		}
	}

	/**
	 * Stops the task runner and scheduler before unregistering from EventBus, then quits the
	 * handler thread; plans still queued on that thread are dropped with it.
	 */
	public void onDestroy() {
		Log.i(TAG, "Connection agent onDestroy!");

		if (taskRunner != null) {
			taskRunner.onDestroy();
			taskRunner = null;
		}

		shutdownScheduler();

		EventBus.getDefault().unregister(this);

		HandlerThread t = handlerThread;
		if (t != null) {
			handlerThread = null;
			t.quit();
		}
	}

	/**
	 * 每三分钟 执行一次，判断是否处于公司中
	 */
	private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);

	/**
	 * Blocks the caller for up to 10 seconds waiting for a running check, then interrupts it; an
	 * interrupt while waiting also forces shutdown and restores the interrupt flag.
	 */
	public void shutdownScheduler() {
		executorService.shutdown();
		try {
			if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
				executorService.shutdownNow();
			}
		} catch (InterruptedException e) {
			executorService.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}


	/**
	 * Limits the periodic probe to three attempts; only a connect step resets it.
	 */
	private int checkOffieCount = 0;

	/**
	 * 本地网络下检查连接的工作流程
	 */
	private void checkLocalConnection() {
		// Runs on the scheduler thread. Probes only when logged in, not on mobile data, not forced
		// to the external address, the host is local and the stored flag says not in office.
		NetworkService networkService = NetworkService.getInstance(mCtx);
		if (WebAgent.isLogin && !networkService.isMobileConnected()
				&& !PreferencesUtil.isForceExternalIP(mCtx)
				&& !isNotLocalIp(PreferencesUtil.getHost(mCtx))//本地IP
				&& !PreferencesUtil.isInOffice(mCtx)) {
			// After three probes the check does nothing until ucrmConnectProcess resets the
			// counter.
			if (checkOffieCount < 3) {
				checkOffieCount++;

				Integer status = doCheckOffice(PreferencesUtil.getHost(mCtx), 8443);
				if (status != null) {
					Log.i(TAG, "checkLocalConnection statusCode:" + status + ", reconnect now ...");
					// A positive probe posts tag 1007 and tag 4003, which onMessage handles as a
					// forced web reconnect and a phone restart.
					EventBus.getDefault().post(new EventBusMessage(1007));
					EventBus.getDefault().post(new EventBusMessage(4003,
							"reconnect btn clicked"));
				}
			}
			return;
		}
	}

	/**
	 * 检查是否在公司中
	 *
	 * @param reason 检查原因
	 */
	public synchronized void checkInOfficeFlag(String reason) {
		// Sets the office flag to the probe result only when on a non-mobile network, not forced
		// external and the host is local; every other case stores false. Synchronized, so
		// concurrent callers run their probes one at a time.
		if (!NetworkService.getInstance(mCtx).isMobileConnected()
				&& !PreferencesUtil.isForceExternalIP(mCtx)
				&& !isNotLocalIp(PreferencesUtil.getHost(mCtx))) {//本地IP
			Log.i(TAG, "check checkInOfficeFlag now ..." + reason);
			Integer status = doCheckOffice(PreferencesUtil.getHost(mCtx), 8443);
			if (status != null) {
				Log.i(TAG, "checkInOffice statusCode:" + status);
				PreferencesUtil.setInOfficeFlag(mCtx, true);
			} else {
				PreferencesUtil.setInOfficeFlag(mCtx, false);
			}
		} else {
			//移动网络 或者 强制外网的情况 或者 不是本地IP 不在公司中
			PreferencesUtil.setInOfficeFlag(mCtx, false);
		}
	}

	/**
	 * 检查VOIP是否在公司中
	 * @param reason 检查原因
	 */
	public synchronized void checkInOfficePbxFlag(String reason) {
		// Same rule as checkInOfficeFlag, applied to the SIP address and stored in the separate
		// PBX flag.
		if (!NetworkService.getInstance(mCtx).isMobileConnected()
				&& !PreferencesUtil.isForceExternalIP(mCtx)
				&& !isNotLocalIp(PreferencesUtil.getSipIpAddress(mCtx))) {//本地IP
			Log.i(TAG, "check checkInOfficePbxFlag now ..." + reason);
			Integer status = doCheckOffice(PreferencesUtil.getSipIpAddress(mCtx), 8443);
			if (status != null) {
				Log.i(TAG, "checkInOffice statusCode:" + status);
				PreferencesUtil.setInOfficePbxFlag(mCtx, true);
			} else {
				PreferencesUtil.setInOfficePbxFlag(mCtx, false);
			}
		} else {
			//移动网络 或者 强制外网的情况 或者 不是本地IP 不在公司中
			PreferencesUtil.setInOfficePbxFlag(mCtx, false);
		}
	}

	/**
	 * 确认是否不是内网 IP地址
	 * 
	 * @param ipAddress
	 *            IP地址
	 * @return 非内网IP 返回true else false
	 */
	public static boolean isNotLocalIp(String ipAddress) {
		// getByName may resolve a host name through DNS. An unresolvable name and any IPv6 address
		// both return true; an IPv4 address returns false when it is site-local, wildcard,
		// link-local, loopback or multicast.
		try {
			InetAddress inetAddr = InetAddress.getByName(ipAddress);
			if (inetAddr instanceof Inet4Address) {
				return (!inetAddr.isSiteLocalAddress() && !inetAddr.isAnyLocalAddress()
						&& !inetAddr.isLinkLocalAddress() && !inetAddr.isLoopbackAddress()
						&& !inetAddr.isMulticastAddress());
			}
		} catch (UnknownHostException e) {
			return true;
		}
		return true;
	}

	/**
	 * 根据Host地址 确认是否在公司
	 * 
	 * @return 此host 有效时返回响应码, 否则 null
	 */
	private Integer doCheckOffice(final String host, int port) {
		String url = "https://" + host + ":" + port + "/index.jsp";
		Log.d(TAG, "checkInOffice start ..... url:" + url);
		long startTime = System.currentTimeMillis();
		HttpURLConnection urlConnection = null;
		try {
			URL urlObj = new URL(url);
			urlConnection = (HttpURLConnection) urlObj.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			// Connect and read timeouts are 1500 ms each, so one probe blocks for about 3 s at
			// most.
			urlConnection.setConnectTimeout(3 * 500);// 1.5 seconds
			urlConnection.setReadTimeout(3 * 500);
			urlConnection.connect();
			int responseCode = urlConnection.getResponseCode();

			Log.i("CommonUtil", "responseCode:" + responseCode);

			if (responseCode == 200) {
				InputStream in = null;
				try {
					in = urlConnection.getInputStream();
					String fetchData = CommonUtil.convertStreamToString(in);
					long endTime = System.currentTimeMillis();
					Log.i(TAG, "Normal office check link:" + urlObj + ", time spent: " + (endTime - startTime) + " ms");
					if (fetchData.contains("/ucrm") || fetchData.contains("/ucpbx")) {
						return responseCode;
					}
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
							Log.e(TAG, "office check failed", e);
						}
					}
				}
			}
		} catch (Throwable e) {
			// Any failure, including TLS or timeout errors, is logged with the elapsed time and
			// ends as null.
			long endTime = System.currentTimeMillis();
			Log.e(TAG, "office check failed:" + url + ", time spent: " + (endTime - startTime) + " ms");
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return null;
	}

}
