/*
 * Robolectric tests of the main screen after login: tabs and unread badges, the keypad and its
 * licence check, numbers dialled from other apps, importing earlier chats, choosing a site,
 * logging out, network loss and notifications while the app is in the background. Messages from
 * another user come through bobSays, which opens its own websocket to StubServer, logs in as bob
 * and sends a chat command that send encrypts and Base64-encodes. networkLost cuts the network and
 * returns a Runnable that restores it, and chatSynced tells the end of a chat sync from a stored
 * timestamp and the EventController thread's stack. Each test gets a new AppRun.
 */
package com.torbeto.mobile.ezuc.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.torbeto.ezuc.WsEncryption;
import com.torbeto.mobile.ezuc.AppRun;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.addressbook.FragmentAddressBook;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bulletin.FragmentBulletin;
import com.torbeto.mobile.ezuc.contacthistory.FragmentContactHistory;
import com.torbeto.mobile.ezuc.db.UCDBBulletin;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.manager.task.EventController;
import com.torbeto.mobile.ezuc.setting.FragmentSetting;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubserver.PhoneSystem;
import stubserver.StubServer;

/** Jobs A7–A10: the main screen, logging out, staying connected and notifications. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Alice's chat id, the receiver of Bob's messages and the second key of the unread counts.
     */
    private static final String ALICE = "alice@ucvendor.example";
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        run.close();
    }

    /** The user allows what the app asks for on its first main screen; Android grants it. */
    private void allowPermissions(Activity main) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button leads to a permission request; the test grants what was asked and
        // reports it back with an all-zero array, which is PERMISSION_GRANTED for each entry.
        run.idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(run.app).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        run.idle();
    }

    /** The first main screen's questions: the permissions allowed, earlier chats not imported. */
    private Activity answerFirstQuestions(Activity main) throws Exception {
        run.chatSynced(main);
        return main;
    }

    /** Taps the item of the list dialog shown last. */
    private void choose(String item) {
        AppRun.choose(item);
        run.idle();
    }

    /** Android's part when the user leaves the app: its screens pause and stop. */
    private static void leave(Activity... screens) {
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        // Each screen is paused then stopped, in the order given.
        for (Activity a : screens) {
            android.callActivityOnPause(a);
            android.callActivityOnStop(a);
        }
    }

    /** Bob, on his own device logged in on the server's websocket, sends Alice a message. */
    private static void bobSays(String text) throws Exception {
        // Connects over wss to the cmd.ws path on the StubServer port; the listener is empty since
        // nothing sent back is read.
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("wss://127.0.0.1:" + StubServer.port() + "/ucrm/cmd.ws"), new WebSocket.Listener() { }).get();
        // Bob logs in first on this socket, so the message command is sent as him.
        send(ws, "login.auth", "{\"username\":\"bob\",\"password\":\"bob123\"}");
        // System.nanoTime makes each packetId distinct; the text goes into the JSON unescaped, so
        // it must hold no quotes or backslashes.
        send(ws, "chat.sendTextMsg", "{\"receiverJid\":\"" + ALICE + "\",\"packetId\":\"p" + System.nanoTime()
                + "\",\"content\":\"" + text + "\",\"type\":0,\"base64Encode\":false}");
        // The close is awaited, so each call leaves no socket open.
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get();
    }

    private static void send(WebSocket ws, String cmd, String para) throws Exception {
        // The frame is {"cmd":...,"para":...} in UTF-8, e.g. {"cmd":"login.auth","para":{...}},
        // encrypted by WsEncryption and sent as one Base64 text; get waits for each send, so the
        // two commands go in order.
        byte[] json = ("{\"cmd\":\"" + cmd + "\",\"para\":" + para + "}").getBytes(StandardCharsets.UTF_8);
        ws.sendText(Base64.getEncoder().encodeToString(WsEncryption._encryptString(json)), true).get();
    }

    private static Object page(Activity main) {
        // The fragment in the main frame is the page the selected tab shows.
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.MainActivity_MainFrame);
    }

    private static int count(TextView badge) {
        // A hidden badge counts as 0; a visible one must hold a number, e.g. text 3 gives 3.
        return badge.getVisibility() == View.VISIBLE ? Integer.parseInt(badge.getText().toString()) : 0;
    }

    @Test
    public void tabsSwitchPagesAndBadgesCountUnread() throws Exception {
        Activity main = answerFirstQuestions(run.logIn("alice", "alice123"));
        assertTrue(page(main) instanceof FragmentContactHistory);
        // Pairs of tab button id and expected fragment class, read two at a time; the last pair
        // returns to the contact history.
        Object[] tabs = {R.id.btn_address_book, FragmentAddressBook.class, R.id.btn_bulletin_layout, FragmentBulletin.class,
                R.id.btn_setting, FragmentSetting.class, R.id.btn_uc_list_layout, FragmentContactHistory.class};
        for (int t = 0; t < tabs.length; t += 2) {
            main.findViewById((Integer) tabs[t]).performClick();
            run.idle();
            assertTrue(((Class<?>) tabs[t + 1]).isInstance(page(main)));
        }
        main.findViewById(R.id.btn_keyboard).performClick();
        run.idle();
        assertTrue(main.findViewById(R.id.phonekeypadareapanel).isShown());

        TextView bulletins = main.findViewById(R.id.bulletin_txtUnreadAmount);
        // The badge must equal the database's unread bulletin count once bulletin 2 exists, so it
        // is not compared before the bulletins have arrived.
        run.waitFor("the bulletin badge", () -> UCDBBulletin.existBulletinById(run.app, 2)
                && count(bulletins) > 0 && count(bulletins) == UCDBBulletin.countBulletinUnread(run.app));
        TextView chats = main.findViewById(R.id.txtUnreadAmount);
        // The chat badge is read before Bob's message and must rise by exactly one.
        int before = count(chats);
        bobSays("Lunch at noon?");
        run.waitFor("the chat badge", () -> count(chats) == before + 1);
    }

    @Test
    public void theKeypadNeedsAVoiceLicence() throws Exception {
        // carol's account must get the no-voice-licence toast and the keypad stays hidden.
        Activity main = answerFirstQuestions(run.logIn("carol", "carol123"));
        main.findViewById(R.id.btn_keyboard).performClick();
        run.idle();
        assertEquals(main.getString(R.string.permission_no_voice_license), ShadowToast.getTextOfLatestToast());
        assertTrue(!main.findViewById(R.id.phonekeypadareapanel).isShown());
    }

    /** A number dialled from another app while the main screen is open waits on its keypad. */
    @Test
    public void aNumberDialledFromAnotherAppWaitsOnTheKeypad() throws Exception {
        Activity main = answerFirstQuestions(run.logIn("alice", "alice123"));
        // ACTION_CALL with tel:02-8765-4321 reaches the open activity as a new intent; the keypad
        // must show only the digits, 0287654321.
        run.controller(main).newIntent(new Intent(Intent.ACTION_CALL, Uri.parse("tel:02-8765-4321")));
        run.idle();
        assertTrue(main.findViewById(R.id.phonekeypadareapanel).isShown());
        assertEquals("0287654321", ((TextView) main.findViewById(R.id.keypad_input)).getText().toString());
    }

    /**
     * The sync ends asking the server which events are unread, then which were recalled: that answer
     * came after the recall time stored before, and the app's event thread has handled the unread list
     * (it waits for its next event, not for the database).
     */
    private boolean chatSynced(long recallsBefore) {
        // EventController's thread stack is walked to its first EventController frame; i stays at
        // the array length when there is none, and i > 0 guards at[i - 1], the frame that must be
        // wait.
        StackTraceElement[] at = EventController.getInstance(run.app).getStackTrace();
        int i = 0;
        while (i < at.length && !at[i].getClassName().equals(EventController.class.getName())) {
            i++;
        }
        // The recall timestamp must differ from recallsBefore; the import test passes -1, so any
        // other stored value passes.
        return PreferencesUtil.getTimeStamp(run.app, "contact.getRecallInfo.TimeStamp") != recallsBefore
                && i > 0 && i < at.length && at[i - 1].getMethodName().equals("wait");
    }

    @Test
    public void earlierChatsAreImportedWhenChosen() throws Exception {
        // Bob's message is sent before Alice logs in, so it is among her earlier chats.
        bobSays("Before you logged in");
        Activity main = run.logIn("alice", "alice123");
        allowPermissions(main);
        String title = main.getString(R.string.init_data_option_title);
        run.waitFor("the import choice", () -> AppRun.dialogTexts().contains(title));
        // The dialog's texts are split by line and the last line is chosen.
        String[] offered = AppRun.dialogTexts().split("\\n");
        choose(offered[offered.length - 1]);
        run.waitFor("the imported chat", () -> AppRun.texts(main.getWindow().getDecorView()).contains("Before you logged in"));
        run.waitFor("the chat sync", () -> chatSynced(-1));
        // what the conversation's and the tab's unread badges count
        assertTrue(UCDBMessage.countNotReadMsg(run.app, "bob@ucvendor.example", ALICE) > 0);
    }

    @Test
    public void aUserOfSeveralSitesChoosesOneAndIsToldOfThePasswordExpiry() throws Exception {
        Activity main = run.logIn("erin", "erin123");
        allowPermissions(main);
        // The site list shows in a window of its own, so every view the window manager holds is
        // scanned for listviewSite, keeping the last match.
        ShadowWindowManagerImpl windows = Shadow.extract(main.getWindowManager());
        View[] popup = new View[1];
        run.waitFor("the site choice", () -> {
            for (View v : windows.getViews()) {
                popup[0] = v.findViewById(R.id.listviewSite) != null ? v : popup[0];
            }
            return popup[0] != null;
        });
        ListView sites = popup[0].findViewById(R.id.listviewSite);
        shadowOf(sites).clickFirstItemContainingText("Kaohsiung");
        popup[0].findViewById(R.id.neutralbtn).performClick();
        run.idle();
        // Choosing Kaohsiung and the neutral button must store site 2.
        assertEquals(2, PreferencesUtil.getSipUsePbxSite(main));

        // The expected notice embeds the dayCount plural formatted for 3.
        String notice = main.getString(R.string.pw_notice_pw_expired_soon, main.getResources().getQuantityString(R.plurals.dayCount, 3, 3));
        // the notice comes from the expiry timer: its OK button shows once it works
        run.waitFor("the password notice", () -> AppRun.dialogTexts().contains(notice)
                && ShadowDialog.getLatestDialog().findViewById(R.id.positivebtn).isShown());
        Dialog shown = ShadowDialog.getLatestDialog();
        shown.findViewById(R.id.positivebtn).performClick();
        run.waitFor("the notice closed", () -> !shown.isShowing());
    }

    private Activity loginPage() throws Exception {
        // Each getNextStartedActivity call removes one intent, so others are skipped until one
        // targets LoginActivity; a null component is passed over rather than dereferenced.
        Intent[] next = new Intent[1];
        run.waitFor("the login page", () -> (next[0] = shadowOf(run.app).getNextStartedActivity()) != null
                && next[0].getComponent() != null && LoginActivity.class.getName().equals(next[0].getComponent().getClassName()));
        // The matching intent is handed to run.show to open the login screen.
        return run.show(LoginActivity.class, next[0]);
    }

    @Test
    public void logOutFromSettingsReturnsToTheAccountPage() throws Exception {
        Activity main = answerFirstQuestions(run.logIn("alice", "alice123"));
        main.findViewById(R.id.btn_setting).performClick();
        run.idle();
        main.findViewById(R.id.sign_out_button).performClick();
        run.idle();
        // The second logout_type entry is chosen.
        choose(main.getResources().getStringArray(R.array.logout_type)[1]);
        Activity login = loginPage();
        assertTrue(AppRun.page(login) instanceof FragmentAccount);
        assertEquals("alice", ((TextView) login.findViewById(R.id.loginId)).getText().toString());
        assertTrue(!WebAgent.isLogin);
    }

    @Test
    public void longPressOffersLoggingOutWithTheDataWiped() throws Exception {
        Activity main = answerFirstQuestions(run.logIn("alice", "alice123"));
        // The address book must be filled first, so its emptying afterwards shows the wipe.
        run.waitFor("the address book", () -> !UCDBContact.getEmpJidList(run.app).isEmpty());
        main.findViewById(R.id.btn_setting).performClick();
        run.idle();
        main.findViewById(R.id.sign_out_button).performLongClick();
        run.idle();
        // The third logout_clean_type entry is chosen.
        choose(main.getResources().getStringArray(R.array.logout_clean_type)[2]);
        Activity login = loginPage();
        run.waitFor("the data wiped", () -> UCDBContact.getEmpJidList(run.app).isEmpty());
        assertTrue(AppRun.page(login) instanceof FragmentAccount);
    }

    /** Android tells the app that the network is gone; what it returns tells that it is back. */
    private Runnable networkLost() {
        // Saves the active network and its info, clears the info and calls onLost on each
        // registered callback; the Runnable puts the saved info back and calls onAvailable with
        // the same network, so it must run after this call.
        ConnectivityManager cm = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkInfo info = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).getNetworkCallbacks().forEach(c -> c.onLost(network));
        return () -> {
            shadowOf(cm).setActiveNetworkInfo(info);
            shadowOf(cm).getNetworkCallbacks().forEach(c -> c.onAvailable(network));
        };
    }

    @Test
    public void staysConnectedInTheForegroundAndLogsInAgainWhenTheNetworkReturns() throws Exception {
        Activity main = answerFirstQuestions(run.logIn("alice", "alice123"));
        NotificationManager notices = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The foreground notification is looked up by id 2000, and its title must name the app.
        Notification foreground = shadowOf(notices).getNotification(2000);
        assertEquals(main.getString(R.string.notification_main_service_title, main.getString(R.string.app_name)),
                foreground.extras.getString(Notification.EXTRA_TITLE));

        Runnable back = networkLost();
        String offline = main.getString(R.string.network_notice_unavailable_s);
        // Offline means both the notice text on screen and WebAgent.isLogin false.
        run.waitFor("the offline notice", () -> AppRun.texts(main.getWindow().getDecorView()).contains(offline) && !WebAgent.isLogin);

        back.run();
        // After the network returns, the login must be back and the notice gone.
        run.waitFor("the new login", () -> WebAgent.isLogin && !AppRun.texts(main.getWindow().getDecorView()).contains(offline));
    }

    private boolean notified(String text) {
        NotificationManager notices = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Matches any posted notification whose EXTRA_TEXT, passed through String.valueOf,
        // contains the text; a missing text becomes the string null.
        return shadowOf(notices).getAllNotifications().stream().anyMatch(n -> String.valueOf(n.extras.get(Notification.EXTRA_TEXT)).contains(text));
    }

    @Test
    public void aMessageOrAMissedCallWhileAwayIsNotified() throws Exception {
        Activity login = run.toAccountPage("80001");
        Activity main = answerFirstQuestions(run.signInToMain(login, "alice", "alice123"));
        // Both screens are paused and stopped and the login screen destroyed, leaving the app with
        // no screen in front.
        leave(login, main);
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnDestroy(login);
        try {
            bobSays("Call me back");
            run.waitFor("the message notified", () -> notified("Call me back"));
            // The missed-call notification is expected after PhoneSystem.callEnded for alice and
            // 0287654321.
            PhoneSystem.callEnded("alice", "0287654321", false, 0);
            String missed = main.getString(R.string.call_status_miss);
            run.waitFor("the missed call notified", () -> notified(missed));

            // the connection drops and returns while away: the new login's chat sync asks the server what is unread
            long recalls = PreferencesUtil.getTimeStamp(run.app, "contact.getRecallInfo.TimeStamp");
            Runnable back = networkLost();
            run.waitFor("the connection lost", () -> !WebAgent.isLogin);
            back.run();
            run.waitFor("the chat sync", () -> WebAgent.isLogin && chatSynced(recalls));
            // After the sync Bob's one message is the only unread one, and its notification must
            // still be present after idling.
            assertEquals(1, UCDBMessage.countNotReadMsg(run.app, "bob@ucvendor.example", ALICE));
            run.idle();
            assertTrue(notified("Call me back"));
        } finally {
            // Whatever the outcome, main is brought back through restart, start and resume, so it
            // is not left stopped.
            android.callActivityOnRestart(main);
            android.callActivityOnStart(main);
            android.callActivityOnResume(main);
        }
    }
}
