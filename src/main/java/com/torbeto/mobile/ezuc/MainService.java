package com.torbeto.mobile.ezuc;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.app.TaskStackBuilder;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.agent.ConnectionAgent;
import com.torbeto.mobile.ezuc.agent.NetworkService;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.badge.BadgeUtil;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonModel;
import com.torbeto.mobile.ezuc.db.UCDBBulletin;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.db.UCDBFaxDoc;
import com.torbeto.mobile.ezuc.db.UCDBHelper;
import com.torbeto.mobile.ezuc.event.ChagMsgPlayedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgChangedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgDeletedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgReadEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgRecallEvent;
import com.torbeto.mobile.ezuc.event.ChatRoomMsgClearEvent;
import com.torbeto.mobile.ezuc.event.ContactPhotoChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.event.NotificationMissCallPopUpEvent;
import com.torbeto.mobile.ezuc.event.NotificationPopUpEvent;
import com.torbeto.mobile.ezuc.event.PhoneStateChangedEvent;
import com.torbeto.mobile.ezuc.event.WebLoginFailedEvent;
import com.torbeto.mobile.ezuc.event.WebLogoutDoneEvent;
import com.torbeto.mobile.ezuc.login.LoginActivity;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;
import com.torbeto.mobile.ezuc.manager.task.BadgeUnreadCountTask;
import com.torbeto.mobile.ezuc.manager.task.ChatEventDownloadController;
import com.torbeto.mobile.ezuc.manager.task.ChatMsgQueueController;
import com.torbeto.mobile.ezuc.manager.task.CleanAllTask;
import com.torbeto.mobile.ezuc.manager.task.EventController;
import com.torbeto.mobile.ezuc.manager.task.FetchEmpTaskController;
import com.torbeto.mobile.ezuc.manager.task.MsgUnreadCountTask;
import com.torbeto.mobile.ezuc.manager.task.PhotoContactCheckController;
import com.torbeto.mobile.ezuc.manager.task.PhotoEmpCheckController;
import com.torbeto.mobile.ezuc.manager.task.PhotoTaskController;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.manager.task.VerifyVerionCheckTask;
import com.torbeto.mobile.ezuc.notice.NoticeService;
import com.torbeto.mobile.ezuc.phone.PhoneActivity;
import com.torbeto.mobile.ezuc.phone.PhoneIncomeActivity;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.ChatRoomUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.KeyStoreLoader;
import com.torbeto.mobile.ezuc.util.MobileAddressBookUtil;
import com.torbeto.mobile.ezuc.util.PhotoCache;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.ScreenUtil;
import com.torbeto.mobile.ezuc.util.VersionCheckUtils;
import com.torbeto.mobile.ezuc.util.ViewUtils;
import com.torbeto.mobile.view.ToastUtil;
import com.google.firebase.installations.FirebaseInstallations;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * onStartCommand only handles an optional wake request. All other work after onCreate happens in
 * reaction to broadcasts and EventBus events, until onDestroy tears everything down.
 */
public class MainService extends Service {
	private static final String LOGGER_NAME = "MainService";
    /**
     * Delay in milliseconds before the screen-off timer runs: 180000 ms is three minutes.
     */
    private static final int SUSPEND_PHONE_TIMEOUT = 180000;
    /**
     * Refreshed by checkBatteryStatus from the sticky battery broadcast. It is true while any
     * charger is plugged in, and that stops the screen-off timer from being scheduled or from
     * acting.
     */
    private boolean isPowerOn = false;
    /**
     * Two-thread scheduler shared with NoticeService, which receives it in onCreate, and used for
     * the delayed version check. shutdownScheduler stops it in onDestroy, and the executor rejects
     * anything scheduled after that.
     */
    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(2);
	private NotificationManager notificationManager;
    /**
     * Set by tag 8100 and cleared by tag 8102, so the completion toast only shows when an 8102
     * follows an 8100 seen by this service.
     */
    private boolean downloadDataFlag = false;
    /**
     * Pending delayed VersionCheckTask, kept so that a new 2001 event can cancel the earlier one
     * before scheduling again.
     */
    private ScheduledFuture<?> mVersionCkeckFuture;
    private BroadcastReceiver receiver;
    private NoticeService mNoticeService;
    private WifiManager.WifiLock mWifiLock;
    private IntentFilter filter;
    private KeyguardManager mKeyguardManager;
    private PowerManager mPowerManager;
    /**
     * Private looper thread on which the screen-off timer runs. It and its handler are created in
     * onCreate, so checkAddScreenOffTimer must not run before onCreate has reached that point.
     */
    private HandlerThread handlerThread = null;
    private Handler mainServiceHandler = null;
    /**
     * Runner of the latest badge count query; doCalculateBadgeCount destroys it and replaces it on
     * every recount.
     */
    private TaskRunner msgCountTaskRunner;
    /**
     * Runner of the latest version query, replaced on each VersionCheckTask run and destroyed in
     * onDestroy.
     */
    private TaskRunner mVersionCheckTaskRunner;

    /**
     * Posted with a 180000 ms delay by checkAddScreenOffTimer. On run it re-reads battery, screen
     * and call state, because any of them may have changed during the wait, and it does nothing if
     * the device is charging, the screen is on or a call is active.
     */
    final private Runnable shutdownPhoneServiceTimer = () -> {
        Context ctx = getApplicationContext();
        checkBatteryStatus();
        boolean screenOn = ScreenUtil.isScreenOn(ctx);
        boolean phoneBusy = !getPhoneAgent().isCallIdle();
        Log.i(LOGGER_NAME, "shutdownPhoneServiceTimer isPowerOn:" + isPowerOn + ", screenOn:" + screenOn + ", phoneBusy:" + phoneBusy);
        if (isPowerOn || screenOn || phoneBusy) {
            Log.i(LOGGER_NAME, "shutdownPhoneServiceTimer skip ............................");
            return;
        }
        Log.i(LOGGER_NAME, "shutdownPhoneServiceTimer run ............................");
        // Tag 4002 is posted only when PhoneAgent.isRegistered equals 2 and every call is idle.
        // Web event requests are switched off separately, and isStatusOff records this so the
        // screen-on branch of the receiver can switch them back on.
        if (PhoneAgent.isRegistered == 2 && getPhoneAgent().isCallIdle()) {
            EventBus.getDefault().post(new EventBusMessage(4002, "ACTION_SCREEN_OFF"));
        }
        if (WebAgent.isLogin) {
            getWebAgent().switchEventRequestStatus(false);
            WebAgent.isStatusOff = true;
        }
    };
	/**
	 * Held during outgoing and incoming calls with a four-hour timeout. unregisterSensor releases
	 * it when all lines are idle, on tag 4016, and in onDestroy.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * One-minute partial wake lock taken by wakeUpAppForAccurateTimer. Nothing in this class
	 * releases it, so it ends through its timeout.
	 */
	private PowerManager.WakeLock mInitWakeLock;

    /**
     * Cancels any pending screen-off timer and then reposts it only when the device is unplugged,
     * the screen is off and no call is active. Example: the screen turns off while unplugged and
     * idle, so the timer is set for three minutes. If the screen turns on before then, the same
     * call removes the timer and, because the screen is now on, posts nothing.
     */
    private void checkAddScreenOffTimer() {
        Context ctx = getApplicationContext();
        checkBatteryStatus();
        // Removing first means a state change that makes the timer unnecessary also cancels the
        // one already pending.
        mainServiceHandler.removeCallbacks(shutdownPhoneServiceTimer);
        Log.i(LOGGER_NAME, "clean timer ...");
        boolean screenOn = ScreenUtil.isScreenOn(ctx);
        boolean phoneBusy = !getPhoneAgent().isCallIdle();
        Log.i(LOGGER_NAME, "checkAddScreenOffTimer isPowerOn:" + isPowerOn + ", screenOn:" + screenOn + ", phoneBusy:" + phoneBusy);
        if (isPowerOn || ScreenUtil.isScreenOn(ctx) || phoneBusy) {
            return;
        }

        Log.i(LOGGER_NAME, "checkAddScreenOffTimer add timer ...");
        // Removing again right before posting keeps at most one copy of the timer queued.
        mainServiceHandler.removeCallbacks(shutdownPhoneServiceTimer);
        mainServiceHandler.postDelayed(shutdownPhoneServiceTimer, SUSPEND_PHONE_TIMEOUT);
    }

    /**
     * Receives the Bundle from VersionCheckTask and ignores any other object type. When
     * isSameVersion reports false, the stored version data and notification 1004 are cleared.
     * Otherwise a bundle versionCode that differs from the stored one is saved and announced with
     * tag 2006.
     */
    public void onCheckCompleted(Object obj) {
        if (obj instanceof Bundle) {
            try {
                Context ctx = getApplicationContext();
                Bundle data = (Bundle) obj;
                // Compares the bundle against this install's own versionCode; the boolean result
                // chooses between clearing and recording the version data below.
                boolean isNewVersion = VersionCheckUtils.isSameVersion(data, VersionCheckUtils.getVersionInfo(ctx).getVersionCode());
                if (!isNewVersion) {
                    PreferencesUtil.cleanLastVersionData(ctx);
                    notificationManager.cancel(1004);
                    EventBus.getDefault().post(new EventBusMessage(2006));
                } else {
                    int currentVc = PreferencesUtil.getLastVersionCode(ctx);
                    // A missing versionCode defaults to the stored code, so the comparison below
                    // sees no change and nothing is saved or posted.
                    int lastVc = data.getInt("versionCode", currentVc);
                    String lastVn = data.getString("versionName");
                    // Read before setLastVersionCode runs, so the one-day check uses the time
                    // saved by an earlier run. Example: stored code 40, bundle code 41, last
                    // notice 30 hours ago. Code 41 is stored, 2006 is posted, and because 30 hours
                    // exceeds 24 hours the new-version notification is shown.
                    long nt = PreferencesUtil.getLastVersionNoticeTime(ctx);
                    if (currentVc != lastVc) {
                        PreferencesUtil.setLastVersionCode(ctx, lastVc, System.currentTimeMillis(), lastVn);
                        EventBus.getDefault().post(new EventBusMessage(2006));
                        if (System.currentTimeMillis() - nt > 86400000) { // 1 day = 86400000ms
                            mNoticeService.setNewVersionNotification(ctx, data);
                        }
                    }
                }
            } catch (Throwable ex) {
                // Any failure in the comparison is logged and swallowed, so the version callback
                // never throws.
                Log.e(LOGGER_NAME, ex.getLocalizedMessage(), ex);
            }
        }
    }

	/**
	 * Builds the service in a fixed order. The handler thread, locks, notification manager and
	 * channels exist before EventBus registration, because subscribers use them as soon as events
	 * arrive. Any throwable skips the remaining steps and is only logged, which can leave later
	 * fields such as the receiver null; onDestroy checks for that.
	 */
	@Override
	public void onCreate() {
		Log.i(LOGGER_NAME, "MainService.onCreate()");
		try {
			final Context ctx = getApplicationContext();
            // A token is fetched only when none is stored. The listener saves it asynchronously,
            // so it may arrive after onCreate has returned.
            String fbToken = PreferencesUtil.getFirebaseRegKey(ctx);
            Log.i("Firebase", "current token: " + fbToken);
            if(StringUtils.isBlank(fbToken)) {
                FirebaseInstallations.getInstance().getToken(true).addOnSuccessListener(result -> {
                    String token = result.getToken();
                    PreferencesUtil.setFirebaseRegKey(ctx, token);
                    Log.i("Firebase", "fetch token: " + token);
                });
            }
			// Replaces the process-wide default handler. An uncaught exception on any thread
			// without its own handler is logged and then kills the whole process.
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                Log.e(LOGGER_NAME, "main service ==>>" + e.getLocalizedMessage(), e);
                Process.killProcess(Process.myPid());
                System.exit(1);
            });
			handlerThread = new HandlerThread("torbeto_main_service");
			handlerThread.start();
			// Handler bound to the background looper; shutdownPhoneServiceTimer is posted and
			// removed here.
			mainServiceHandler = new Handler(handlerThread.getLooper());
			// NoticeService shares this service's two-thread scheduler.
			mNoticeService = new NoticeService(executorService);
			mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EZUC:MainServiceFulllock");
            mInitWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EZUC:MainServiceWakelock");
			mKeyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // On Android 8 and later a notification must name an existing channel, so the channels
            // are created before any notification below or in the event handlers can be posted.
            createNotificationChannel();
            EventBus.getDefault().register(MainService.this);
			// Obtains the singletons that the handlers later look up with getInstance.
			preparingInstance(ctx);
			// clean tmp contact
            UCDBContact.deleteConfContacts(ctx);
			// set not sending msg to error
            ChatRoomManager.markSendinMsgAsError(ctx);
			PreferencesUtil.cleanLastVersionData(ctx);
			// Taken once here and released in onDestroy.
			_acquireWifiLock();
			// Sets the initial foreground state from the current login and call state.
			serviceBackgroundSettingCheck();
            initReceiver();
			// The receiver and filter come from initReceiver on the line above, so the two calls
			// must stay in this order.
			registerReceiver(receiver, filter);
            // Seeds isPowerOn before the first screen or power broadcast arrives.
            checkBatteryStatus();
			Log.d(LOGGER_NAME, "MainService.onCreate() done!");
		} catch (Throwable ex) {
			Log.e(LOGGER_NAME, "ERROR:" + ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Static and taking any Context, so the same set of singletons can be prepared outside this
	 * service. NetworkService also gets one onNetworkChanged call after it is obtained.
	 */
	public static void preparingInstance(Context context) {
	    Log.i(LOGGER_NAME, "MainService ... preparing instance now ...");
		UCDBHelper.getInstance(context);
		PhoneAgent.getInstance(context);
		WebAgent.getInstance(context);
		ConnectionAgent.getInstance(context);
		EmoticonModel.getInstance(context);
		NetworkService.getInstance(context).onNetworkChanged();
		ChatEventDownloadController.getInstance(context);
		EventController.getInstance(context);
		FetchEmpTaskController.getInstance(context);
		PhotoContactCheckController.getInstance(context);
		PhotoEmpCheckController.getInstance(context);
		PhotoTaskController.getInstance(context);
		ChatMsgQueueController.getInstance(context);
		KeyStoreLoader.init(context);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(LOGGER_NAME, "onStartCommand ............................... START_NOT_STICKY");
		// Only an intent carrying a true screenOn extra takes the one-minute wake lock; a null
		// intent or a missing extra just returns.
		if (intent != null && intent.getBooleanExtra("screenOn", false)) {
		    Log.i(LOGGER_NAME, "onStartCommand screenOn .....");
			wakeUpAppForAccurateTimer();
		}
		// START_NOT_STICKY: if the system kills the process, the service is not recreated until
		// something starts it again.
		return START_NOT_STICKY;
	}

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; returning null refuses every bind request.
        return null;
    }

    /**
     * Cancels notification 1004 and, on Android 8 and later, creates eight channels. The
     * incoming-call, media-state and service channels are the ones this class uses directly.
     * Creating a channel that already exists does not fail, so running this on every onCreate is
     * allowed.
     */
    private void createNotificationChannel() {
        this.notificationManager.cancel(1004);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_channel_chatunread);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("com.torbeto.mobileapp.ezuc.notice.chatunread", name, importance);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            this.notificationManager.createNotificationChannel(channel);

            name = getString(R.string.notification_channel_bulletinunread);
            importance = NotificationManager.IMPORTANCE_HIGH;
            channel = new NotificationChannel("com.torbeto.mobileapp.ezuc.notice.bulletinunread", name, importance);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            this.notificationManager.createNotificationChannel(channel);

            name = getString(R.string.notification_channel_remind);
            importance = NotificationManager.IMPORTANCE_HIGH;
            channel = new NotificationChannel("com.torbeto.mobileapp.ezuc.notice.remind", name, importance);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            this.notificationManager.createNotificationChannel(channel);

            name = getString(R.string.notification_channel_faxunread);
            importance = NotificationManager.IMPORTANCE_HIGH;
            channel = new NotificationChannel("com.torbeto.mobileapp.ezuc.notice.faxunread", name, importance);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            this.notificationManager.createNotificationChannel(channel);

            name = getString(R.string.notification_channel_newversion);
            // The new-version channel uses default importance, unlike the four high-importance
            // channels before it.
            int importance2 = NotificationManager.IMPORTANCE_DEFAULT;
            channel = new NotificationChannel("com.torbeto.mobileapp.ezuc.notice.newversion", name, importance2);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            this.notificationManager.createNotificationChannel(channel);

            // Silent channel, with its sound set to null and no badge. handleIncomingNotice uses
            // it only while the app is in the background.
            name = getString(R.string.notification_channel_incoming_call);
            importance2 = NotificationManager.IMPORTANCE_HIGH;
            channel = new NotificationChannel("com.torbeto.mobileapp.ezuc.noticeChannel.incomingcall", name, importance2);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setSound(null, null);
            this.notificationManager.createNotificationChannel(channel);

            // Low-importance channel for the persistent notification that mainStartForeground
            // shows.
            name = getString(R.string.notification_channel_newservice);
            importance2 = NotificationManager.IMPORTANCE_LOW;
            channel = new NotificationChannel("com.torbeto.mobileapp.ezuc.noticeChannel.service", name, importance2);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            this.notificationManager.createNotificationChannel(channel);

            // Low-importance channel for call-status notices and for incoming-call notices while
            // the app is not in the background.
            name = getString(R.string.notification_channel_mediastate);
            importance2 = NotificationManager.IMPORTANCE_LOW;
            channel = new NotificationChannel("com.torbeto.mobileapp.ezuc.noticeChannel.mediastate", name, importance2);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            this.notificationManager.createNotificationChannel(channel);
        }
    }

	/**
	 * ACTION_BATTERY_CHANGED is sticky, so registering a null receiver returns the last broadcast
	 * without subscribing. EXTRA_PLUGGED is 0 on battery and -1 here when the extra is missing,
	 * and both give isPowerOn false.
	 */
	private void checkBatteryStatus() {
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // With no sticky intent, isPowerOn keeps its previous value.
        if (batteryStatus == null) {
            return;
        }

        batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        isPowerOn = plugged > 0;
    }

	/**
	 * Opens LoginActivity from the service. NEW_TASK is needed to start an activity from a
	 * non-activity context, and REORDER_TO_FRONT brings an existing instance forward instead of
	 * stacking another one.
	 */
	private void gotoLoginPage(int reason, String info) {
	    Log.d(getClass().getSimpleName(), "GotoLoginPage from MainService");
		final Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if (StringUtils.isNotBlank(info)) {
			// returnInfo is added only when it is non-blank, while LOGOUTREASON is always present.
			intent.putExtra("returnInfo", info);
		}
		intent.putExtra("LOGOUTREASON", reason);
		startActivity(intent);
	}

	/**
	 * Builds the receiver and its filter without registering them; onCreate registers them right
	 * afterwards.
	 */
	protected void initReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// Each action maps to one branch, and most branches only forward a fixed tag
					// to EventBus. Any exception is logged inside onReceive, so one bad broadcast
					// does not escape the receiver.
					String action = intent.getAction();
					if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
						WebAgent.getInstance(context).changeLocale();
						WebAgent.getInstance(context).getCompanyName();
						getWebAgent().getLanguageList();
					} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
						Log.i(LOGGER_NAME, "Screen on ...");
						checkAddScreenOffTimer();
						if (WebAgent.isLogin && WebAgent.isStatusOff) {
							WebAgent.getInstance(context).switchEventRequestStatus(true);
							WebAgent.isStatusOff = false;
							WebAgent.getInstance(context).queryPhoneEmpStatusList();
							WebAgent.getInstance(context).queryPhoneLocStatusList();
						}
						EventBus.getDefault().post(new EventBusMessage(905));
					} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
						Log.i(LOGGER_NAME, "Screen off ...");
						checkAddScreenOffTimer();
						EventBus.getDefault().post(new EventBusMessage(906));
					} else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
					    Log.i(LOGGER_NAME, "Power connected ...");
                        checkAddScreenOffTimer();
                    } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
					    Log.i(LOGGER_NAME, "Power disconnected ...");
                        checkAddScreenOffTimer();
                    } else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
						EventBus.getDefault().post(new EventBusMessage(900));
					} else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
						// state is -1 when the extra is missing.
						int state = intent.getIntExtra("state", -1);
						EventBus.getDefault().post(new EventBusMessage(901, Integer.valueOf(state)));
					} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) || BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)
							|| BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
							|| BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
						EventBus.getDefault().post(new EventBusMessage(902));
					} else if (AudioManager.ACTION_SPEAKERPHONE_STATE_CHANGED.equals(action)) {
						EventBus.getDefault().post(new EventBusMessage(903));
					} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
						String sState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
						EventBus.getDefault().post(new EventBusMessage(904, sState));
					}
				} catch (Throwable ex) {
					Log.e(LOGGER_NAME, "ERROR:" + ex.getLocalizedMessage(), ex);
				}
			}
		};
		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		filter.addAction(Intent.ACTION_LOCALE_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		// The speakerphone broadcast action exists only from Android 10 (API 29), so it is added
		// conditionally.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			filter.addAction(AudioManager.ACTION_SPEAKERPHONE_STATE_CHANGED);
		}

		// The platform delivers phone-state broadcasts only to apps that hold the READ_PHONE_STATE
		// permission.
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
	}

	/**
	 * Runs on an EventBus background thread. Unlike the NotificationPopUpEvent handler it skips
	 * the CustomActivityManager count check, but it still waits for the old chat sync and respects
	 * the message notification setting.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onMessage(NotificationMissCallPopUpEvent event) {
		if (!PreferencesUtil.isSyncOldChatEventDone(this)) {
			return;
		}
		if (!UserDatabaseManager.isNotifyMessageOn(this)) {
			return;
		}
		if (event.isShowContent()) {
			// The notification id is a hash of the jid, so each conversation gets its own
			// notification, and handleMsgRead can cancel it with the same hash.
			mNoticeService.setUnreadContentNotification(this, AppUtils.getIntHash(event.getJid()), event.getJid(), event.getPhoto(), R.drawable.notification_icon,
					event.getTitle(), event.getContent(), event.isOldChatEvent(), event.isRecall());
		} else {
			// Without content, a single summary notification is used instead of one per jid.
			mNoticeService.setUnreadNotification(this, event.isOldChatEvent(), event.isRecall());
		}
	}

	/**
	 * Each chat message event triggers a badge recount. This subscriber runs on a background
	 * thread, while the other recount subscribers run on the main thread.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onMessage(ChatMsgChangedEvent event) {
		doCalculateBadgeCount();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(ChagMsgPlayedEvent event) {
		doCalculateBadgeCount();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(ChatMsgReadEvent event) {
		doCalculateBadgeCount();
		// Only a non-blank room id leads to notification cleanup.
		if(StringUtils.isNotBlank(event.getRoomJid())) {
			handleMsgRead(event.getRoomJid());
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(ChatMsgDeletedEvent event) {
		doCalculateBadgeCount();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(ChatRoomMsgClearEvent event) {
		doCalculateBadgeCount();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(ChatMsgRecallEvent event) {
		doCalculateBadgeCount();
	}

	/**
	 * Subscribed with an empty body, so this event has no effect here.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(ContactPhotoChangedEvent event) {
	}

	/**
	 * Skipped while CustomActivityManager counts any activity, before the old chat events are
	 * synced, or when message notifications are off. Otherwise it posts either a per-jid content
	 * notification or the summary one.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onMessage(NotificationPopUpEvent event) {
		if (CustomActivityManager.getInstance().getCount() > 0) {
			return;
		}
		if (!PreferencesUtil.isSyncOldChatEventDone(this)) {
			return;
		}
		if (!UserDatabaseManager.isNotifyMessageOn(this)) {
			return;
		}
		if (event.isShowContent()) {
			mNoticeService.setUnreadContentNotification(this, AppUtils.getIntHash(event.getJid()), event.getJid(), event.getPhoto(), R.drawable.notification_icon,
					event.getTitle(), event.getContent(), event.isOldChatEvent(), event.isRecall());
		} else {
			mNoticeService.setUnreadNotification(this, event.isOldChatEvent(), event.isRecall());
		}
	}

	/**
	 * Cancels the notification whose id is AppUtils.getIntHash of the key. This is the same scheme
	 * tag 9055 uses for REMINDER_PUNCH, so the key passed in must be the one the reminder was
	 * posted under.
	 */
	private void handleNotificationClean(String reminderKey) {
		if (notificationManager == null) {
			return;
		}
		notificationManager.cancel(AppUtils.getIntHash(reminderKey));
	}

	/**
	 * With content hidden, notification 1003 is cancelled once MsgUnreadCountTask reports zero for
	 * a null key. With content shown, the per-room notification hashed from the key is cancelled
	 * once that room's count is zero. Both counts are computed asynchronously, so the cancel
	 * happens after this method returns.
	 */
	private void handleMsgRead(String key) {
		if (notificationManager == null) {
			return;
		}
		boolean isShowContent = UserDatabaseManager.isShowContent(this);
		if (!isShowContent) {
            MyApplication.newTaskRunner().executeAsync(new MsgUnreadCountTask(this, null), result -> {
                int count = result.intValue();
                if (count == 0) {
                    notificationManager.cancel(1003);
                }
            });
		} else {
		    // A blank key is ignored when content is shown.
		    if(StringUtils.isBlank(key)) {
		        return;
            }
            MyApplication.newTaskRunner().executeAsync(new MsgUnreadCountTask(this, key), result -> {
                if (result == 0) {
                    notificationManager.cancel(AppUtils.getIntHash(key));
                }
            });
		}
	}

	/**
	 * Maps the changed line's state to its notification. IDLE clears it; in-call, dialing and hold
	 * show a status notice; ringing shows the incoming-call notice. Every branch that breaks ends
	 * in serviceBackgroundSettingCheck, while the early returns for missing line info or a refused
	 * incoming call skip it.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(PhoneStateChangedEvent event) {
        Context ctx = getApplicationContext();
	    int lineId = event.getLine();
        CallLine callLine = PhoneAgent.getInstance(ctx).getCallLine(lineId);
        Log.d(LOGGER_NAME, "phone state:" + callLine.getState());
        switch (callLine.getState()) {
            case IDLE:
                if (lineId == 0) {
                    notificationManager.cancel(1001);
                } else {
                    notificationManager.cancel(1002);
                }
                // The wake lock and timer are touched only when all lines are idle, so hanging up
                // one of two calls keeps them.
                if (getPhoneAgent().isCallIdle()) {
                    unregisterSensor();
                    checkAddScreenOffTimer();
                }
                break;

            case INCALL:
                PhoneLineInfo pInfoInCall = callLine.getLineInfo();
                if (pInfoInCall == null) {
                    return;
                }
                // Conference and chat-room calls show the room title and open the room on tap;
                // other calls show the peer's display name.
                if (pInfoInCall.isMeetme()) {
                    updatePhoneState(this, lineId, pInfoInCall.getJid());
                } else {
                    final String content = getString(R.string.notification_phone_talking, pInfoInCall.getMainDispName(this));
                    setPhoneNotificationStateNormal(this, lineId, content);
                }
                break;

            case OUTGOING_CALL:
                if (!this.mWakeLock.isHeld()) {
                    // Four-hour timeout: 4 * 60 * 60 * 1000 = 14400000 ms, after which the lock
                    // frees itself even if it is never released.
                    this.mWakeLock.acquire(4 * 60 * 60 * 1000L);
                }
                PhoneLineInfo pInfoOutgoingCall = callLine.getLineInfo();
                if (pInfoOutgoingCall == null) {
                    return;
                }
                if (pInfoOutgoingCall.isMeetme()) {
                    updatePhoneState(this, lineId, pInfoOutgoingCall.getJid());
                } else {
                    final String content = getString(R.string.notification_phone_dialing, pInfoOutgoingCall.getMainDispName(this));
                    setPhoneNotificationStateNormal(this, lineId, content);
                }
                break;

            case INCOMING_CALL:
                // An incoming call makes no wake lock or notice while the PSTN state is not 0 or
                // the web side is not logged in.
                if (getPhoneAgent().getPstnState() != 0) {
                    Log.w(LOGGER_NAME, "onCallIncoming pstn not idle");
                    return;
                }
                if (!WebAgent.isLogin) {
                    return;
                }

                if (!this.mWakeLock.isHeld()) {
                    this.mWakeLock.acquire(4 * 60 * 60 * 1000L);
                }

                PhoneLineInfo pInfoIncomingCall = callLine.getLineInfo();
                if (pInfoIncomingCall == null) {
                    return;
                } else if (pInfoIncomingCall.isMeetme()) {
                    updatePhoneState(this, lineId, pInfoIncomingCall.getJid());
                } else {
                    handleIncomingNotice(this, lineId, pInfoIncomingCall);
                }
                break;

            // Hold always uses the normal status notice, even for conference calls.
            case HOLD:
                PhoneLineInfo pHoldPhone = callLine.getLineInfo();
                if (pHoldPhone == null) {
                    return;
                }
                final String content = getString(R.string.notification_phone_hold, pHoldPhone.getMainDispName(this));
                setPhoneNotificationStateNormal(this, lineId, content);
                break;

            default:
                break;
        }
        // Calls change whether the service has to run in the foreground, so the state is
        // recomputed after each handled change.
        serviceBackgroundSettingCheck();
	}

	/**
	 * Reason 2002 stops all services. Any other reason returns to the login page, and reason 2003
	 * also runs CleanAllTask in the background. In every case the background controllers are
	 * stopped and all of this app's notifications are cancelled.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(WebLogoutDoneEvent event) {
		final int reason = event.getReason();
		if (reason == 2002) {
			ServiceHelper.stopAllService(this);
		} else {
			gotoLoginPage(reason, event.getResult());

			if (reason == 2003) {
                // The callback is empty; CleanAllTask runs only for its side effects.
                MyApplication.newTaskRunner().executeAsync(new CleanAllTask(MainService.this), v -> { });
			}
		}
		serviceBackgroundSettingCheck();
        PhotoTaskController.stopInstance();
        FetchEmpTaskController.stopInstance();
        PhotoContactCheckController.stopInstance();
        PhotoEmpCheckController.stopInstance();
        ChatMsgQueueController.stopInstance();
        notificationManager.cancelAll();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(WebLoginFailedEvent event) {
		// Avoids opening the login page again when it is already the top activity.
		if (!isCurrentLoginActivity()) {
			gotoLoginPage(event.getReason(), event.getResult());
		}
	}

	/**
	 * Takes the partial wake lock for up to one minute (60000 ms). If it is already held, nothing
	 * happens, so repeated calls do not extend it.
	 */
	public void wakeUpAppForAccurateTimer() {
		if (!mInitWakeLock.isHeld()) {
			mInitWakeLock.acquire(1 * 60 * 1000L);
		}
	}

	// notification ids: 1001/1002 call on line 1/2, 1006 bulletin, 1008 fax
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(EventBusMessage event) {
		// Dispatches on the message tag, and unknown tags do nothing. Several cases recount the
		// badge and then clear the matching notification once its unread count reaches zero.
		switch (event.getTag()) {
		case 1019:
			serviceBackgroundSettingCheck();
			break;
		case 2001:
            cancelVersionCheckTask();
            // Cancels and then reschedules, so a burst of 2001 events runs a single version check
            // 10 seconds after the last one.
            mVersionCkeckFuture = executorService.schedule(new VersionCheckTask(), 10000L, TimeUnit.MILLISECONDS);
			break;

		case 2010:
			// Unboxes object directly, so tag 2010 must carry a non-null Boolean.
			if ((Boolean) event.object) {
				wakeUpAppForAccurateTimer();
			}
			break;
		case 4003:
			if ("SIP_WAKEUP".equals(event.object)) {
				wakeUpAppForAccurateTimer();
			}
			break;
		case 2016:
		case 8104:
			doCalculateBadgeCount();
			break;
		case 6101:
		case 6104:
			doCalculateBadgeCount();
			// Bulletin notification 1006 is removed only when no bulletin is unread.
			if (UCDBBulletin.countBulletinUnread(this) == 0) {
				notificationManager.cancel(1006);
			}
			break;
		case 8301:
		case 8302:
		case 8304:
			doCalculateBadgeCount();
			// Fax notification 1008 is removed when lastFaxInUnread returns 0.
			if (UCDBFaxDoc.lastFaxInUnread(this) == 0) {
				notificationManager.cancel(1008);
			}
			break;
		case 8303:
			doCalculateBadgeCount();
			int unreadFaxSize = event.getIntData();
			if (unreadFaxSize > 0) {
				// Returns without notifying while CustomActivityManager counts any activity; the
				// badge has already been recounted above.
				if (CustomActivityManager.getInstance().getCount() > 0) {
					return;
				}
				mNoticeService.setNewFaxNotification(this, unreadFaxSize);
			} else {
				notificationManager.cancel(1008);
			}
			break;
		case 8100:
			downloadDataFlag = true;
			break;
		case 8102:
			// Example: 8100 followed by 8102 shows the toast once, but a second 8102 on its own
			// shows nothing because the flag was cleared.
			if (downloadDataFlag) {
				ToastUtil.show(this, getString(R.string.init_data_notice_done), Toast.LENGTH_LONG);
			}
			downloadDataFlag = false;
			break;

		case 6100:
			int unreadBulletinSize = event.getIntData();
			if (unreadBulletinSize > 0) {
				if (CustomActivityManager.getInstance().getCount() > 0) {
					return;
				}
				mNoticeService.setNewBulletinNotification(this, unreadBulletinSize);
			} else {
				notificationManager.cancel(1006);
			}
			break;
		case 8514:
			// object must be the reminder id as a String, since it is cast directly.
			String reminderId = (String) event.object;
			doCalculateBadgeCount();
			handleNotificationClean(reminderId);
			break;
		case 9054:
			doCalculateBadgeCount();
			// optString turns missing fields into empty strings, and a blank key falls back to
			// REMINDER, so NoticeService always receives a key.
			JSONObject j = event.getJsonData();
			String title = j.optString("subject");
			String content = j.optString("content");
			String reminderKey = j.optString("reminderKey");
			if (StringUtils.isBlank(reminderKey)) {
				reminderKey = "REMINDER";
			}
			mNoticeService.setReminderNotification(this, title, content, reminderKey);
			break;

		case 9055:
			doCalculateBadgeCount();
			if (notificationManager != null) {
				// Uses the same hash-of-key id scheme as handleNotificationClean.
				notificationManager.cancel(AppUtils.getIntHash("REMINDER_PUNCH"));
			}
			break;
		case 4016:
			// Clears both call notifications and releases the call wake lock.
			notificationManager.cancel(1001);
			notificationManager.cancel(1002);
			unregisterSensor();
			break;
		case 4020:
        case 4021:
        case 4022: {
            // Rebuilds the notice for the current call line only, using that line's own id to
            // choose 1001 or 1002.
            CallLine callLine = getPhoneAgent().getCurrentCallLine();
            int lineType = callLine.getLineId();
            PhoneLineInfo pInfoRetrieve = callLine.getLineInfo();
            if (pInfoRetrieve == null) {
                break;
            } else if (pInfoRetrieve.isMeetme()) {
                updatePhoneState(this, lineType, pInfoRetrieve.getJid());
            } else {
                final String talkingContent = getString(R.string.notification_phone_talking, pInfoRetrieve.getMainDispName(this));
                setPhoneNotificationStateNormal(this, lineType, talkingContent);
            }
            break;
        }
        case 4024: {
            // Clears both call notifications but, unlike tag 4016, keeps the wake lock.
            notificationManager.cancel(1001);
            notificationManager.cancel(1002);
            break;
        }
        case 4030: {
            int type = event.getIntData();
            if (type == 0) {
                ToastUtil.show(this, getString(R.string.phone_line1_remote_video_disabled), Toast.LENGTH_SHORT);
            } else if (type == 1) {
                ToastUtil.show(this, getString(R.string.phone_line2_remote_video_disabled), Toast.LENGTH_SHORT);
            }
            break;
        }
        }
	}

    /**
     * cancel(true) may interrupt a check that is already running. The field is cleared so that a
     * later call does nothing.
     */
    private void cancelVersionCheckTask() {
        if (mVersionCkeckFuture != null) {
            boolean isCanceled = mVersionCkeckFuture.cancel(true);
            Log.i(LOGGER_NAME, "mVersionCkeckFuture cancelled: " + isCanceled);
            mVersionCkeckFuture = null;
        }
    }

    /**
     * Builds an ongoing high-priority call notification with a full-screen intent. Its back stack
     * is MainActivity on tab 0, then PhoneIncomeActivity. It is posted as 1001 or 1002 by line,
     * and when the app is in the foreground PhoneIncomeActivity is also opened directly. Any
     * failure is only logged.
     */
    private void handleIncomingNotice(Context context, int type, PhoneLineInfo userInfo) {
        try {
            PendingIntent contentIntent;
            NotificationCompat.Builder builder;
            int imgId = R.drawable.notification_small_incall;
            if (userInfo.isIncomingCall()) {
                imgId = R.drawable.notification_phone_income;
            }
            String content = getString(R.string.notification_phone_ringing, userInfo.getMainDispName(MainService.this));
            CustomActivityManager cm = CustomActivityManager.getInstance();
            final boolean inBackground = cm.isInBackground();
            // In the background the silent high-importance incoming-call channel is used;
            // otherwise the low-importance media-state channel is used.
            String channelId = (inBackground) ? "com.torbeto.mobileapp.ezuc.noticeChannel.incomingcall" : "com.torbeto.mobileapp.ezuc.noticeChannel.mediastate";
            builder = new NotificationCompat.Builder(this, channelId);
            builder.setOngoing(true);
            builder.setAutoCancel(false);
            builder.setSmallIcon(imgId);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setCategory(NotificationCompat.CATEGORY_CALL);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(content);
            Bitmap bmp = getCallInfoPhoto(context, type);
            builder.setColor(NoticeService.NOTIFY_BG_COLOR);
            if (bmp != null) {
                builder.setLargeIcon(bmp);
            }
            Intent launchIntent = null;
            TaskStackBuilder backStackBuilder = TaskStackBuilder.create(this);
            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            mainActivityIntent.putExtra("tab", "0");
            backStackBuilder.addNextIntent(mainActivityIntent);

            launchIntent = new Intent(this, PhoneIncomeActivity.class);
            // On a locked screen the activity is told the app is not in the foreground, whatever
            // CustomActivityManager reports.
            if (mKeyguardManager.isKeyguardLocked()) {
                launchIntent.putExtra("uc_in_foreground", false);
            } else {
                launchIntent.putExtra("uc_in_foreground", cm.isInForeground());
            }
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            backStackBuilder.addNextIntent(launchIntent);
            // The request code comes from uptime, so it usually differs between calls and an
            // earlier PendingIntent is not reused.
            contentIntent = backStackBuilder.getPendingIntent((int) SystemClock.uptimeMillis(), getPendingIntentFlag());
            builder.setContentIntent(contentIntent);
            builder.setFullScreenIntent(contentIntent, true);
            if (type == 0) {
                notificationManager.notify(1001, builder.build());
            } else {
                notificationManager.notify(1002, builder.build());
            }

            // App is in foreground
            if (cm.isInForeground()) {
                openForegroundIncomingView(cm.isInForeground());
            }
        } catch (Throwable ex) {
            Log.e(LOGGER_NAME, "ERROR:" + ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Starts from the application context, which is why NEW_TASK is set.
     */
    private void openForegroundIncomingView(boolean fromForeground) {
        Log.i(LOGGER_NAME, "Goto PHONE_INCOME_ACTIVITY");
        Context appCtx = getApplicationContext();
        Intent intent = new Intent(appCtx, PhoneIncomeActivity.class);
        intent.putExtra("uc_in_foreground", fromForeground);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appCtx.startActivity(intent);
    }

    /**
     * Chooses the conference or chat-room title according to the kind of jid. Any other jid leaves
     * content null, and the notice is still posted without text. A blank jid posts nothing.
     */
    private void updatePhoneState(Context context, int type, String chatId) {
        if (StringUtils.isBlank(chatId)) {
            return;
        }
        String content = null;
        ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(context, chatId);
        if (JidUtil.isConfJid(chatId)) {
            content = getString(R.string.notification_phone_conf, ChatRoomUtil.getConfRoomTitleSimple(context, roomInfo, MeetmeManager.getMeetme(context, chatId)));
        } else if (JidUtil.isChatJid(chatId)) {
            content = getString(R.string.notification_phone_chatroom, ChatRoomUtil.getChatRoomTitleSimple(context, roomInfo));
        }
        setPhoneNotificationStateMeetme(context, type, R.drawable.notification_small_incall, content, chatId);
    }
	
	/**
	 * Synchronized because both main-thread and background subscribers call it. Each call destroys
	 * the previous runner and starts a new BadgeUnreadCountTask. The result is summed as chat plus
	 * bulletin, plus index 2 when fax is enabled and index 3 when punch is enabled. Example: {3,
	 * 2, 1, 4} with fax on and punch off gives 3 + 2 + 1 = 6.
	 */
	private synchronized void doCalculateBadgeCount() {
	    if(msgCountTaskRunner != null) {
	        msgCountTaskRunner.onDestroy();
        }
        msgCountTaskRunner = MyApplication.newTaskRunner();
        msgCountTaskRunner.executeAsync(new BadgeUnreadCountTask(MainService.this), result -> {
            boolean isFaxOn = PreferencesUtil.isFaxEnabled(this);
            boolean isPunchOn = PreferencesUtil.isPunchEnabled(this);
            int chat = result[0];
            int bulletin = result[1];
            int badgeCount = chat + bulletin;
            if (isFaxOn) {
                badgeCount = badgeCount + result[2];
            }
            if (isPunchOn) {
                badgeCount = badgeCount + result[3];
            }

            // A badge is shown only while the remain-logged-in preference is set and the sum is
            // positive; otherwise it is reset.
            if(PreferencesUtil.isRemainLoggedIn(this) && badgeCount > 0) {
                BadgeUtil.setBadgeCount(this, badgeCount);
            } else {
                BadgeUtil.resetBadgeCount(MainService.this);
            }
        });
    }
	
	/**
	 * Removing the app's task stops the phone engine, passing false and the reason onTaskRemoved.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.i(getClass().getSimpleName(), "onTaskRemoved ...");
        PhoneAgent.getInstance(getApplicationContext()).stopPhoneEngine(false, "onTaskRemoved");
		Log.i(getClass().getSimpleName(), "onTaskRemoved ...done");
	}

    /**
     * Stops accepting work, waits up to 10 seconds for running tasks, and then interrupts them. An
     * interrupt during the wait also forces shutdownNow and restores the thread's interrupt flag.
     */
    public void shutdownScheduler() {
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException ie) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
	
	/**
	 * Three teardown groups sit in separate try blocks, so a failure in one still lets the later
	 * ones run. The version runner and future are cancelled before the scheduler they use is shut
	 * down.
	 */
	@Override
	public void onDestroy() {
		Log.d(getClass().getSimpleName(), "main service onDestroy now .....");
		try {
		    PhotoTaskController.stopInstance();
            FetchEmpTaskController.stopInstance();
            PhotoContactCheckController.stopInstance();
            PhotoEmpCheckController.stopInstance();
            ChatMsgQueueController.stopInstance();
            TaskController.getInstance().destroy();
			_releaseWifiLock();
		} catch (Throwable ex) {
			Log.e(LOGGER_NAME, "1ERROR:" + ex.getLocalizedMessage(), ex);
		}
        if (mVersionCheckTaskRunner != null) {
            this.mVersionCheckTaskRunner.onDestroy();
            this.mVersionCheckTaskRunner = null;
        }

		unregisterSensor();
		if (mNoticeService != null) {
			mNoticeService.onDestroy();
		}
		cancelVersionCheckTask();
        shutdownScheduler();
		try {
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
			EventBus.getDefault().unregister(this);
		} catch (Throwable ex) {
			Log.e(LOGGER_NAME, "2ERROR:" + ex.getLocalizedMessage(), ex);
		}
		try {
            PhoneAgent.stopInstance();
			WebAgent.stopInstance();
			ConnectionAgent.stopInstance();
			NetworkService.stopInstance();
		} catch (Throwable ex) {
			Log.e(LOGGER_NAME, "ERROR:" + ex.getLocalizedMessage(), ex);
		}
		// The timer is removed before the looper quits, so it cannot fire during shutdown.
		if (mainServiceHandler != null) {
			mainServiceHandler.removeCallbacks(shutdownPhoneServiceTimer);
		}
		if (handlerThread != null) {
			// quitSafely lets messages that are already due finish, then ends the thread.
			handlerThread.quitSafely();
		}
		receiver = null;
		super.onDestroy();
		Log.e(LOGGER_NAME, "UC+ Exit");
	}
	
	/**
	 * Picks the large icon from the line info's type, with each handled type reading a different
	 * source. Unknown types, missing line info or a missing contact return null, and callers then
	 * skip setLargeIcon.
	 */
	private Bitmap getCallInfoPhoto(Context context, int lineType) {
		Bitmap bmp = null;
		PhoneLineInfo pInfo = getPhoneAgent().getCallLine(lineType).getLineInfo();
		if (pInfo == null) {
			return bmp;
		}
		if (pInfo.getType() == 5) {
			bmp = PhotoCache.getInstance().getConference(this);
		} else if (pInfo.getType() == 4) {
			bmp = ViewUtils.generateMixBitmap(context, UCDBChatRoom.findChatRoomParticipants(this, pInfo.getJid()), null);
		} else if (pInfo.getType() == 2) {
			bmp = PhotoCache.getInstance().getPublicPhone(context);
		} else if (pInfo.getType() == 1) {
			LiteContact c = ContactManager.getContact(context, pInfo.getJid());
			if (c != null) {
			    bmp = PhotoCache.getInstance().getContactThumbnail(context, c);
			}
        } else if (pInfo.getType() == 6) {
            LiteMyContact c = UCDBExternalContact.getExternalContactById(context, JidUtil.trimExternalContactId(pInfo.getJid()));
            if (c != null) {
                bmp = PhotoCache.getInstance().getMyContactThumbnail(context, c);
            }
        } else if (pInfo.getType() == 7) {
            bmp = MobileAddressBookUtil.getPhoneAddressBookPhoto(this, JidUtil.trimMobileContactId(pInfo.getJid()));
        } else if (pInfo.getType() == 8 || pInfo.getType() == 10) {
            bmp = PhotoCache.getInstance().getDefaultImage(this);
        }
		return bmp;
	}

	/**
	 * Posts the ongoing call-status notice on the media-state channel; tapping it opens
	 * PhoneActivity on top of MainActivity tab 0. Failures are only logged.
	 */
	private void setPhoneNotificationStateNormal(Context context, int type, String content) {
		try {
		    NotificationCompat.Builder builderMediastate = new NotificationCompat.Builder(this, "com.torbeto.mobileapp.ezuc.noticeChannel.mediastate");
			Bitmap bmp = null;
			builderMediastate.setOngoing(true);
			builderMediastate.setAutoCancel(false);
			builderMediastate.setSmallIcon(R.drawable.notification_small_incall);
			builderMediastate.setContentTitle(getString(R.string.app_name));
			builderMediastate.setContentText(content);
			bmp = getCallInfoPhoto(context, type);
			builderMediastate.setColor(NoticeService.NOTIFY_BG_COLOR);
			if (bmp != null) {
				builderMediastate.setLargeIcon(bmp);
			}
			Intent intent = null;
            TaskStackBuilder backStackBuilderMediastate = TaskStackBuilder.create(this);
            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            mainActivityIntent.putExtra("tab", "0");
            backStackBuilderMediastate.addNextIntent(mainActivityIntent);

			intent = new Intent(this, PhoneActivity.class);
			backStackBuilderMediastate.addNextIntent(intent);
			PendingIntent contentIntent2 = backStackBuilderMediastate.getPendingIntent((int) SystemClock.uptimeMillis(), getPendingIntentFlag());
			builderMediastate.setContentIntent(contentIntent2);

			if (type == 0) {
				notificationManager.notify(1001, builderMediastate.build());
			} else {
				notificationManager.notify(1002, builderMediastate.build());
			}
		} catch (Throwable ex) {
			Log.e(LOGGER_NAME, "ERROR:" + ex.getLocalizedMessage(), ex);
		}
	}

    /**
     * Like setPhoneNotificationStateNormal, but the icon comes from the caller. For a non-blank
     * chatId it stacks ChatRoomActivity for that room; with a blank chatId, tapping only opens
     * MainActivity.
     */
    private void setPhoneNotificationStateMeetme(Context context, int type, int icon, String content, String chatId) {
        try {
            NotificationCompat.Builder builderMediastate = new NotificationCompat.Builder(this, "com.torbeto.mobileapp.ezuc.noticeChannel.mediastate");
            Bitmap bmp = null;
            builderMediastate.setOngoing(true);
            builderMediastate.setSmallIcon(icon);
            builderMediastate.setContentTitle(content);
            String contentTitle = getString(R.string.app_name);
            builderMediastate.setContentTitle(contentTitle);
            builderMediastate.setContentText(content);
            bmp = getCallInfoPhoto(context, type);
            builderMediastate.setColor(NoticeService.NOTIFY_BG_COLOR);
            if (bmp != null) {
                builderMediastate.setLargeIcon(bmp);
            }
            Intent intent = null;
            TaskStackBuilder backStackBuilderMediastate = TaskStackBuilder.create(this);
            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            mainActivityIntent.putExtra("tab", "0");
            backStackBuilderMediastate.addNextIntent(mainActivityIntent);

            boolean hasContent = StringUtils.isNotBlank(chatId);
            if (hasContent) {
                intent = new Intent(this, ChatRoomActivity.class);
                Bundle extras = new Bundle();
                extras.putString("chatId", chatId);
                intent.putExtras(extras);
                backStackBuilderMediastate.addNextIntent(intent);
            }

            PendingIntent contentIntent2 = backStackBuilderMediastate.getPendingIntent((int) SystemClock.uptimeMillis(), getPendingIntentFlag());
            builderMediastate.setContentIntent(contentIntent2);
            if (type == 0) {
                notificationManager.notify(1001, builderMediastate.build());
            } else {
                notificationManager.notify(1002, builderMediastate.build());
            }
        } catch (Throwable ex) {
            Log.e(LOGGER_NAME, "ERROR:" + ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Compares the top activity's component with LoginActivity; a null top activity counts as not
     * being on the login page.
     */
    private boolean isCurrentLoginActivity() {
		Activity a = CustomActivityManager.getInstance().getTopActivity();
		if (a == null) {
			return false;
		}
		return (a.getComponentName().compareTo(new ComponentName(this, LoginActivity.class)) == 0);
	}

	/**
	 * Immutable, and FLAG_UPDATE_CURRENT replaces the extras of an existing matching
	 * PendingIntent.
	 */
	private int getPendingIntentFlag() {
		return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
	}

	/**
	 * Promotes the service with notification id 2000 on the low-importance service channel. From
	 * Android 11 the type includes microphone and camera, while on Android 10 the type passed is
	 * 0.
	 */
	private void mainStartForeground() {
		Context ctx = getApplicationContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.torbeto.mobileapp.ezuc.noticeChannel.service");
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        final String contentTitle = ctx.getString(R.string.notification_main_service_title, ctx.getString(R.string.app_name));
        builder.setContentTitle(contentTitle);
        builder.setContentText(ctx.getString(R.string.notification_main_service_body));
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);

        TaskStackBuilder backStackBuilder = TaskStackBuilder.create(this);
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.putExtra("tab", "0");
        backStackBuilder.addNextIntent(mainActivityIntent);
        PendingIntent contentIntent = backStackBuilder.getPendingIntent((int) SystemClock.uptimeMillis(), getPendingIntentFlag());
        builder.setContentIntent(contentIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int flag = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                flag = flag | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                flag = flag | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            }
            // ServiceCompat passes the type on to the platform call that accepts it.
            ServiceCompat.startForeground(this, 2000, builder.build(), flag);
        } else {
            startForeground(2000, builder.build());
        }
	}

	/**
	 * Passing true also removes the foreground notification.
	 */
	private void mainStopForeground() {
		stopForeground(true);
	}
	
	/**
	 * Releases the call wake lock only if it is held, so repeated calls are harmless.
	 */
	private synchronized void unregisterSensor() {
		if (this.mWakeLock != null && this.mWakeLock.isHeld()) {
			this.mWakeLock.release();
		}
	}

	/**
	 * Not logged in: both this service and the phone agent leave the foreground. Idle: this
	 * service follows the start-in-foreground preference, and the phone agent leaves the
	 * foreground. Any active call: this service always enters the foreground, and the phone agent
	 * does so only once a line is in a call.
	 */
	private void serviceBackgroundSettingCheck() {
		final Context ctx = getApplicationContext();
		if (AppUtils.isNotLogin(ctx)) {
			mainStopForeground();
			PhoneAgent.getInstance(ctx).stopForeground();
			return;
		}
		if (getPhoneAgent().isCallIdle()) {
			if (PreferencesUtil.isStartForground(ctx)) {
				mainStartForeground();
			} else {
				mainStopForeground();
			}
			PhoneAgent.getInstance(ctx).stopForeground();
		} else {
			mainStartForeground();
			if (getPhoneAgent().hasAnyInCall()) {
				PhoneAgent.getInstance(ctx).startForeground();
			}
		}
	}

	/**
	 * A SecurityException is logged, and the service continues without the lock.
	 */
	public void _acquireWifiLock() {
		try {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			mWifiLock = wifiManager.createWifiLock("UC_acquireWifiLock");
			if (mWifiLock != null) {
				mWifiLock.acquire();
			}
			Log.d(LOGGER_NAME, "acquireWifiLock");
		} catch (SecurityException ex) {
			Log.d(LOGGER_NAME, "acquireWifiLock fail", ex);
		}
	}

	/**
	 * The field is cleared in finally, so a later release call does nothing.
	 */
	public void _releaseWifiLock() {
		try {
			if ((mWifiLock != null) && mWifiLock.isHeld()) {
				mWifiLock.release();
			}
			Log.d(LOGGER_NAME, "releaseWifiLock");
		} catch (SecurityException ex) {
			Log.d(LOGGER_NAME, "releaseWifiLock fail", ex);
		} finally {
			mWifiLock = null;
		}
	}

	/**
	 * Each call goes through getInstance with this service as the context.
	 */
	public WebAgent getWebAgent() {
		return WebAgent.getInstance(this);
	}

	public PhoneAgent getPhoneAgent() {
		return PhoneAgent.getInstance(this);
	}

	/**
	 * Runs on the scheduler 10 seconds after tag 2001. It starts VerifyVerionCheckTask and hands
	 * any non-null result to onCheckCompleted.
	 */
	public class VersionCheckTask implements Runnable {
		@Override
		public void run() {
		    // Destroys any previous runner before replacing it.
		    if (mVersionCheckTaskRunner != null) {
                mVersionCheckTaskRunner.onDestroy();
                mVersionCheckTaskRunner = null;
            }
		    Context context = getApplicationContext();
            String ecNoMode = PreferencesUtil.getEnterpriseNoMode(context);
            String ecNo = null;
            // With MODE_ENT_NO the enterprise number is sent; any other mode, including null,
            // sends the enterprise IP.
            if ("MODE_ENT_NO".equalsIgnoreCase(ecNoMode)) {
                ecNo = PreferencesUtil.getEnterpriseNo(context);
            } else {
                ecNo = PreferencesUtil.getEnterpriseIp(context);
            }
            mVersionCheckTaskRunner = MyApplication.newTaskRunner();
            mVersionCheckTaskRunner.executeAsync(new VerifyVerionCheckTask(context, ecNo), result -> {
                if (result != null) {
                    MainService.this.onCheckCompleted(result);
                }
            });
		}
	}

}
