package com.torbeto.mobile.ezuc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.okhttp.internal.tls.OkHostnameVerifier;
import com.torbeto.mobile.ezuc.agent.ConnectionAgent;
import com.torbeto.mobile.ezuc.agent.NetworkService;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBHelper;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.login.FragmentAccount;
import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;
import com.torbeto.mobile.ezuc.manager.task.ChatEventDownloadController;
import com.torbeto.mobile.ezuc.manager.task.ChatMsgQueueController;
import com.torbeto.mobile.ezuc.manager.task.EventController;
import com.torbeto.mobile.ezuc.manager.task.ExThread;
import com.torbeto.mobile.ezuc.manager.task.FetchEmpTaskController;
import com.torbeto.mobile.ezuc.manager.task.PhotoContactCheckController;
import com.torbeto.mobile.ezuc.manager.task.PhotoEmpCheckController;
import com.torbeto.mobile.ezuc.manager.task.PhotoTaskController;
import com.torbeto.mobile.ezuc.sip.SipPhoneService;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.UCDSUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The app as Android runs it, against the company-server stand-in: the server list points at the
 * stand-in, and this plays Android's part for the services the app starts and binds.
 */
public class AppRun {
    private static int port;
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private ServiceController<MainService> mainService;
    private long lastIdle = System.currentTimeMillis();

    public AppRun() throws Exception {
        endLastApp();
        synchronized (AppRun.class) {
            if (port == 0) {
                port = StubServer.start();
            }
        }
        // Android's default host-name verifier, which the JDK's HttpsURLConnection lacks
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        UCDSUtil.updateServerIpList(app, StubServer.serverListSetting());
        // FileProvider keeps the first app's folders statically; each test's app has its own
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // the open-screen list is static too; a screen an earlier test left open is not this app's
        ReflectionHelpers.<List<?>>getField(CustomActivityManager.getInstance(), "activities").clear();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        ServiceController<SipPhoneService> sip = Robolectric.buildService(SipPhoneService.class).create();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        services.add(sip);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipPhoneService.class),
                sip.get().onBind(new Intent(app, SipPhoneService.class)));
    }

    /** Starts the launcher activity that the manifest names. */
    public Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return show(cls, intent);
    }

    /** Builds and shows an activity the way Android starts it. */
    public <T extends Activity> T show(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        idle();
        return controller.get();
    }

    /** The controller that drives a shown activity, to pause, resume or end it as Android does. */
    public ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> c : activities) {
            if (c.get() == activity) {
                return c;
            }
        }
        throw new AssertionError(activity + " is not shown");
    }

    /**
     * Runs the main looper's work that is due, its clock kept in step with real time, and the
     * services the app asked for.
     */
    public void idle() {
        long now = System.currentTimeMillis();
        // a second at most a step: screens that tick every second would otherwise replay every tick of a long gap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, Math.max(0, now - lastIdle))));
        lastIdle = now;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (MainService.class.getName().equals(started.getComponent().getClassName())) {
                // the service's handler ends the process on a stray exception; here that is the test JVM
                Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                if (mainService == null) {
                    mainService = Robolectric.buildService(MainService.class, started).create();
                    services.add(mainService);
                }
                mainService.withIntent(started).startCommand(0, 0);
                Thread.setDefaultUncaughtExceptionHandler(handler);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles until the condition holds (a minute at most); the app's own threads and the server run meanwhile. */
    public void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The activity the app started last, built and shown. */
    public Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return show(cls, next);
    }

    /** The page that LoginActivity shows. */
    public static Fragment page(Activity login) {
        return ((FragmentActivity) login).getSupportFragmentManager().findFragmentById(R.id.fragementcontent);
    }

    /** From the start to the account page: the guide on first run, then the enterprise number. */
    public Activity toAccountPage(String enterpriseNo) throws Exception {
        Activity login = launch();
        waitFor("the network", () -> NetworkService.getInstance(app).isOnline());
        ShadowActivity.IntentForResult guide = shadowOf(login).getNextStartedActivityForResult();
        if (guide != null) {
            shadowOf(login).receiveResult(guide.intent, Activity.RESULT_OK, null);
            idle();
            ((EditText) login.findViewById(R.id.edit)).setText(enterpriseNo);
            login.findViewById(R.id.btn_ok).performClick();
        }
        waitFor("the account page", () -> page(login) instanceof FragmentAccount);
        return login;
    }

    /** Types the account and password on the account page and taps sign-in, once the app sees the network. */
    public void signIn(Activity login, String account, String password) throws InterruptedException {
        waitFor("the network", () -> NetworkService.getInstance(app).isOnline());
        ((EditText) login.findViewById(R.id.loginId)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    /** Logs in as the account and follows the app to its main screen. */
    public Activity logIn(String account, String password) throws Exception {
        return signInToMain(toAccountPage("80001"), account, password);
    }

    /**
     * Waits for the login's chat sync: until then the app holds every pushed change back. The first main
     * screen asks for permissions (the user allows them, Android grants them); when the server holds
     * earlier chat events, the user declines to import them.
     */
    public void chatSynced(Activity main) throws InterruptedException {
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (ask != null && ask.isShowing()) {
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        }
        String offer = main.getString(R.string.init_data_option_title);
        waitFor("the chat history synced", () -> {
            if (dialogTexts().startsWith(offer)) {
                ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, 0, 0);
            }
            return PreferencesUtil.isSyncOldChatEventDone(main);
        });
        // what the first screen started meanwhile is behind the user now
        shadowOf(main).clearNextStartedActivities();
    }

    /** Signs in on the account page and follows the app to its main screen. */
    public Activity signInToMain(Activity login, String account, String password) throws Exception {
        signIn(login, account, password);
        Intent[] main = new Intent[1];
        waitFor("the main screen", () -> {
            Intent next;
            while ((next = shadowOf(login).getNextStartedActivity()) != null) {
                if (MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                    main[0] = next;
                }
            }
            // the login thread stores "stay logged in" a moment after the page may start the main screen
            return main[0] != null && !AppUtils.isNotLogin(app);
        });
        return show(MainActivity.class, main[0]);
    }

    /** Taps an entry of the list dialog shown last. */
    public static void choose(String entry) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        for (int i = 0; i < list.getCount(); i++) {
            if (entry.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(entry + " is not offered: " + dialogTexts());
    }

    /** The texts of the dialog shown last, or "" without one. */
    public static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** The texts that the screen shows, one a line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Ends what the test started: the screens, the app's agents and the services. */
    public void close() {
        for (ActivityController<?> controller : activities) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        for (ServiceController<?> s : services) {
            s.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        endLastApp();
    }

    /**
     * A test's app outlives it in its threads: its sync tasks still call WebAgent.getInstance with that
     * app after close, and the next test's login would then write the old app's settings. They end here,
     * with the app's task controllers and the agents they made again.
     */
    private static void endLastApp() {
        EventController.stopInstance();
        ChatMsgQueueController.stopInstance();
        ChatEventDownloadController.stopInstance();
        FetchEmpTaskController.stopInstance();
        PhotoTaskController.stopInstance();
        PhotoEmpCheckController.stopInstance();
        PhotoContactCheckController.stopInstance();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof ExThread) {
                ((ExThread) t).terminate();
                try {
                    t.join(10000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        WebAgent.stopInstance();
        // a new process starts with no question pending: the old main screen may never have asked its own
        WebAgent.chatDataImportOptionRequired = false;
        WebAgent.siteSelectionListRequired = false;
        PhoneAgent.stopInstance();
        ConnectionAgent.stopInstance();
        NetworkService.stopInstance();
        // the databases are static too: the next app starts with its own, empty ones
        ReflectionHelpers.setStaticField(UCDBHelper.class, "db", null);
        ReflectionHelpers.setStaticField(UserDatabase.class, "instance", null);
        for (String cache : new String[]{"isSoundOn", "isNotifyOn", "isShowContent"}) {
            ReflectionHelpers.setStaticField(UserDatabaseManager.class, cache, -1);
        }
        ReflectionHelpers.<Map<?, ?>>getStaticField(UserDatabaseManager.class, "notificationDisabledMap").clear();
        // so is the event bus: an old thread's late post leaves its main-thread poster waiting for a message that
        // Robolectric's looper reset between tests drops, and that bus never delivers to the main thread again
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // their handler threads outlive an interrupt, and a reconnect they hold would log the old app in again
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && (t.getName().startsWith("torbeto_") || t.getName().equals("uc_main"))) {
                ((HandlerThread) t).quit();
            }
        }
    }
}
