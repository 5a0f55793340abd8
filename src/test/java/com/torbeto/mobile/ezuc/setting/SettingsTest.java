/*
 * Exercises the settings tab under Robolectric on a tall screen configuration. Each test logs in
 * with settings(), opens a page by clicking a row of one of the tab's lists, and then taps rows,
 * switches and list dialogs. It checks the shown text, toasts, saved preferences or started
 * intents. Changes that go through the server are awaited with run.waitFor polling, mostly on the
 * voice-settings JSON that PreferencesUtil keeps or on which fragment fills the content container.
 * OtherDevice opens a second websocket session for the same account, so the device page has
 * another device to list, ring and force out.
 */
package com.torbeto.mobile.ezuc.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torbeto.ezuc.WsEncryption;
import com.torbeto.mobile.ezuc.AppRun;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.NetworkService;
import com.torbeto.mobile.ezuc.help.GuideActivity;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.UCDSUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubserver.StubServer;

/**
 * Jobs F1–F8: the settings tab and the pages it opens, against the company-server stand-in. What a
 * test changes on the server for alice (ring flag, DND, forwarding, prefix) it sets back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class SettingsTest {
    private AppRun run;
    /**
     * Set by settings() and read by open and synced, so every test must call settings first.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        run.close();
    }

    /** Logs in, once the app knows the network is up, and opens the settings tab. */
    private void settings(String account, String password) throws Exception {
        // "80001" is the same enterprise number that OtherDevice sends in its login.
        Activity login = run.toAccountPage("80001");
        // Sign-in waits until NetworkService no longer reports missing network access.
        run.waitFor("the network", () -> !NetworkService.getInstance(login).hasNoNetworkAccess());
        main = run.signInToMain(login, account, password);
        main.findViewById(R.id.btn_setting).performClick();
        run.idle();
    }

    /** Taps a row of a list of the settings tab and shows the page it starts. */
    private Activity open(int list, int row) throws Exception {
        // Clicks the row by its adapter position through the ListView shadow.
        shadowOf((ListView) main.findViewById(list)).performItemClick(row);
        run.idle();
        // run.follow returns the page that main started in response to the click.
        return run.follow(main);
    }

    /** The shown row of a list that contains the text, or null. */
    private static View row(ListView lv, String text) {
        // Only the children currently laid out are scanned, so a row scrolled out of view yields
        // null. The first child whose texts contain the string wins.
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (AppRun.texts(lv.getChildAt(i)).contains(text)) {
                return lv.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the row of the page's list that shows the text. */
    private void tapRow(Activity a, String text) throws Exception {
        ListView lv = a.findViewById(R.id.listview);
        // The list fills asynchronously, so the row is awaited. It is then looked up again for
        // each of the three uses below.
        run.waitFor("the row " + text, () -> row(lv, text) != null);
        int pos = lv.getPositionForView(row(lv, text));
        // Passing the view, its position and its item id gives the list's click listener the same
        // arguments that a real tap would.
        lv.performItemClick(row(lv, text), pos, lv.getItemIdAtPosition(pos));
        run.idle();
    }

    /** Taps the child of a layout that shows exactly the text. */
    private static void tap(ViewGroup parent, String text) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            // Each child is cast to TextView, and contentEquals needs an exact match, so a label
            // that only contains the text is skipped.
            if (text.contentEquals(((TextView) parent.getChildAt(i)).getText())) {
                parent.getChildAt(i).performClick();
                return;
            }
        }
        // Fails the test when no child shows the text, rather than silently tapping nothing.
        throw new AssertionError("nothing shows " + text);
    }

    /** Picks an entry of the list dialog shown last. */
    private void pick(int position) {
        // Works only on the newest dialog and expects its list under R.id.listview.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(position);
        run.idle();
    }

    private static Fragment page(Activity a) {
        // The fragment in the fragementcontent container is the page currently shown. Tests use it
        // to tell whether a step returned to the expected page.
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.fragementcontent);
    }

    private static String texts(Activity a) {
        return AppRun.texts(a.getWindow().getDecorView());
    }

    /** Whether a switch row shows its "on" mark. */
    private static boolean on(TextView v) {
        // getCompoundDrawables returns left, top, right, bottom, so index 2 is the right-hand
        // mark. Its source resource is compared with R.drawable.selecton.
        return shadowOf(v.getCompoundDrawables()[2]).getCreatedFromResId() == R.drawable.selecton;
    }

    /** The sync after login has brought the voice settings and the prompt languages. */
    private void synced() throws InterruptedException {
        // Both parts are needed: the voice-settings JSON must be present and the LANGUAGE_SETTING
        // preference must be non-empty.
        run.waitFor("the voice settings", () -> PreferencesUtil.getVoiceSetting(main) != null
                && !PreferencesUtil.getString(main, "LANGUAGE_SETTING", "").isEmpty());
    }

    @Test
    public void changePasswordFromMyAccount() throws Exception {
        settings("carol", "carol123");
        Activity account = open(R.id.setting_list_account, 1);
        assertTrue(texts(account).contains("carol"));
        // The password is changed and then changed back, so carol ends with the password she
        // logged in with. Each round must show the success toast.
        for (String pwd : new String[]{"carol456", "carol123"}) {
            shadowOf((ListView) account.findViewById(R.id.listview)).performItemClick(1);
            run.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.password)).setText(pwd);
            ((EditText) dialog.findViewById(R.id.retypepassword)).setText(pwd);
            dialog.findViewById(R.id.positivebtn).performClick();
            // The dialog captured above is polled, because it only closes after the server
            // answers.
            run.waitFor("the dialog to close", () -> !dialog.isShowing());
            assertEquals(account.getString(R.string.pw_notice_changepassword_success), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void loginDevicesRingAndForceOut() throws Exception {
        // Try-with-resources closes the second websocket even if an assertion fails.
        try (OtherDevice tablet = new OtherDevice("alice", "alice123", "Tablet", "tablet-1")) {
            // The tablet's login reply must contain a sessionId before the app logs in, so the app
            // finds two devices.
            run.waitFor("the tablet logged in", () -> tablet.got("sessionId"));
            settings("alice", "alice123");
            String multi = main.getString(R.string.fun_title_login_device_multi);
            // The multi-device label appears in the account list only once both sessions are
            // known.
            run.waitFor("both devices", () -> AppRun.texts(main.findViewById(R.id.setting_list_account)).contains(multi));
            Activity devices = open(R.id.setting_list_account, 2);
            ListView list = devices.findViewById(R.id.listview);
            // This phone's own row is found by its bracketed this-device label.
            String self = "[" + devices.getString(R.string.logindevice_this_device) + "]";
            run.waitFor("the ring switch of this device", () -> row(list, self) != null
                    && row(list, self).findViewById(R.id.ringBtn).getVisibility() == View.VISIBLE);
            assertTrue(texts(devices), texts(devices).contains("Tablet"));

            // The first click turns ringing off and the second turns it back on. Each round waits
            // for the matching toast and the matching icon together.
            for (boolean ringing : new boolean[]{false, true}) {
                row(list, self).findViewById(R.id.ringBtn).performClick();
                String toast = devices.getString(ringing ? R.string.setting_label_device_ring_on : R.string.setting_label_device_ring_off);
                int icon = ringing ? R.drawable.ringing_on : R.drawable.ringing_off;
                run.waitFor("ringing " + ringing, () -> toast.equals(ShadowToast.getTextOfLatestToast())
                        && shadowOf(((ImageView) row(list, self).findViewById(R.id.ringBtn)).getDrawable()).getCreatedFromResId() == icon);
            }

            row(list, "Tablet").findViewById(R.id.logoutBtn).performClick();
            run.idle();
            // Entry 0 of the confirm list dialog is chosen.
            pick(0);
            // The tablet must receive a FORCE_LOGOUT frame, and its row must vanish from the list.
            run.waitFor("the tablet forced out", () -> tablet.got("FORCE_LOGOUT") && row(list, "Tablet") == null);
        }
    }

    @Test
    public void connectionInformation() throws Exception {
        settings("alice", "alice123");
        Activity conn = open(R.id.setting_list_host, 0);
        String connected = conn.getString(R.string.conn_label_stat_connected);
        // split with limit -1 keeps trailing empty strings, so 3 pieces means the label occurs
        // exactly twice. For example, "chat connected phone connected" splits into "chat ", "
        // phone " and "". The label is treated as a regular expression.
        run.waitFor("chat and phone connected", () -> texts(conn).split(connected, -1).length == 3);
        assertTrue(texts(conn), texts(conn).contains("80001") && texts(conn).contains("127.0.0.1") && texts(conn).contains("1001"));
    }

    @Test
    public void systemCallAndVolumeSettings() throws Exception {
        settings("alice", "alice123");
        Activity adv = open(R.id.setting_list_host, 1);
        tapRow(adv, adv.getString(R.string.fun_title_system_setting));
        TextView foreground = adv.findViewById(R.id.setting_foreground);
        // The foreground switch starts on. Flipping it is saved to preferences at once, with no
        // server round trip.
        assertTrue(on(foreground));
        foreground.performClick();
        assertFalse(on(foreground));
        assertFalse(PreferencesUtil.isStartForground(adv));

        // Back returns to the list inside the same activity, so tapRow can act on adv again.
        adv.onBackPressed();
        run.idle();
        tapRow(adv, adv.getString(R.string.setting_label_call));
        TextView vibrate = adv.findViewById(R.id.setting_incoming_vibrate);
        // The vibrate switch's start state is not assumed; only the flip is checked.
        boolean was = on(vibrate);
        vibrate.performClick();
        assertEquals(!was, on(vibrate));
        adv.findViewById(R.id.setting_volumn_item).performClick();
        run.idle();
        tapRow(adv, adv.getString(R.string.setting_pjsip_mic_gain));
        pick(0);
        // Picking entry 0 must show the first display value of the mic-gain array on the page.
        assertTrue(texts(adv), texts(adv).contains(adv.getResources().getStringArray(R.array.pjsip_mic_gain_display_values)[0]));
    }

    @Test
    public void videoEncodingAndDecoding() throws Exception {
        // Camera and audio permissions are granted before login, ahead of the video pages.
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        settings("alice", "alice123");
        Activity adv = open(R.id.setting_list_host, 1);
        tapRow(adv, adv.getString(R.string.setting_label_video));
        adv.findViewById(R.id.setting_video_encoding).performClick();
        run.idle();
        tapRow(adv, adv.getString(R.string.setting_video_encoding_fps));
        pick(0);
        assertTrue(texts(adv).contains(adv.getResources().getStringArray(R.array.bl_video_encoding_fps_disp_values)[0]));

        adv.onBackPressed();
        run.idle();
        adv.findViewById(R.id.setting_video_decoding).performClick();
        run.idle();
        tapRow(adv, adv.getString(R.string.setting_video_decoding_resolution));
        pick(0);
        assertTrue(texts(adv).contains(adv.getResources().getStringArray(R.array.bl_video_decoding_resolution_disp_values)[0]));
    }

    @Test
    public void notificationAndChatSettings() throws Exception {
        settings("alice", "alice123");
        Activity adv = open(R.id.setting_list_host, 1);
        tapRow(adv, adv.getString(R.string.notification_notifysetting));
        TextView content = adv.findViewById(R.id.popupdisplaycontent);
        boolean was = on(content);
        content.performClick();
        assertEquals(!was, on(content));
        adv.findViewById(R.id.openNotify).performClick();
        // Turning notifications off must also hide the popup-content switch.
        assertFalse(on(adv.findViewById(R.id.openNotify)));
        assertEquals(View.GONE, content.getVisibility());

        adv.onBackPressed();
        run.idle();
        tapRow(adv, adv.getString(R.string.fun_title_chat_setting));
        TextView earpiece = adv.findViewById(R.id.earphone);
        was = on(earpiece);
        earpiece.performClick();
        assertEquals(!was, on(earpiece));
        adv.findViewById(R.id.mapSetting).performClick();
        run.idle();
        // Tapping an option in the picker list chooses it. The chat page's summaries below then
        // show both choices.
        tapRow(adv, adv.getString(R.string.setting_map_type_amap));
        adv.findViewById(R.id.addressLookupSetting).performClick();
        run.idle();
        tapRow(adv, adv.getString(R.string.setting_address_lookup_google));
        assertEquals(adv.getString(R.string.setting_map_type_amap), ((TextView) adv.findViewById(R.id.mapSummary)).getText().toString());
        assertEquals(adv.getString(R.string.setting_address_lookup_google), ((TextView) adv.findViewById(R.id.addressLookupSummary)).getText().toString());
    }

    @Test
    public void autoAttendantLanguagePinAndRecordingMail() throws Exception {
        settings("alice", "alice123");
        synced();
        Activity adv = open(R.id.setting_list_host, 1);
        tapRow(adv, adv.getString(R.string.fun_title_auto_attendant_setting));
        // The prompt language starts as English and is read from the synced settings.
        run.waitFor("the prompt language", () -> texts(adv).contains("English"));

        adv.findViewById(R.id.languageid).performClick();
        run.idle();
        tapRow(adv, "Chinese");
        // Choosing a language returns to the voice-settings page, which must then show the new
        // language.
        run.waitFor("back with the new language", () -> page(adv) instanceof Fragment_Voicesettings && texts(adv).contains("Chinese"));

        adv.findViewById(R.id.password).performClick();
        run.idle();
        ((EditText) adv.findViewById(R.id.edit)).setText("4321");
        adv.findViewById(R.id.actionBtn).performClick();
        // The PIN counts as saved only when the stored voice-settings JSON holds it as
        // voicePassword.
        run.waitFor("the PIN saved", () -> page(adv) instanceof Fragment_Voicesettings
                && PreferencesUtil.getVoiceSetting(adv).contains("\"voicePassword\":\"4321\""));

        TextView mail = adv.findViewById(R.id.recmail);
        boolean was = on(mail);
        mail.performClick();
        // String concatenation turns the boolean into "true" or "false", matching the JSON flag
        // after the flip.
        run.waitFor("the recording mail switched", () -> PreferencesUtil.getVoiceSetting(adv).contains("\"subscribeRecEmailFlag\":" + !was));
        assertEquals(!was, on(mail));
    }

    @Test
    public void forwardingAndDnd() throws Exception {
        settings("alice", "alice123");
        synced();
        Activity adv = open(R.id.setting_list_host, 1);
        tapRow(adv, adv.getString(R.string.fun_title_callforward_setting));
        TextView dnd = adv.findViewById(R.id.dnd);
        // DND starts off. The loop turns it on and then off, each time waiting for the stored
        // dndFlag before checking the mark.
        assertFalse(on(dnd));
        for (boolean want : new boolean[]{true, false}) {
            dnd.performClick();
            run.waitFor("DND " + want, () -> PreferencesUtil.getVoiceSetting(adv).contains("\"dndFlag\":" + want));
            assertEquals(want, on(dnd));
        }

        adv.findViewById(R.id.transfer_all).performClick();
        run.idle();
        // The "other" option opens a dialog for entering a number.
        tap(adv.findViewById(R.id.outlayout), adv.getString(R.string.setting_transfer_option_detail_other));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputExt)).setText("0912345678");
        dialog.findViewById(R.id.positivebtn).performClick();
        run.waitFor("forwarding shown", () -> page(adv) instanceof Fragment_Advance_TransferSetting && forwarding(adv).contains("0912345678"));

        adv.findViewById(R.id.transfer_all).performClick();
        run.idle();
        String none = adv.getString(R.string.setting_transfer_option_no_forward);
        // Choosing no forwarding must make the summary show that option's own label.
        tap(adv.findViewById(R.id.outlayout), none);
        run.waitFor("no forwarding", () -> page(adv) instanceof Fragment_Advance_TransferSetting && forwarding(adv).contains(none));
    }

    /** What the forwarding page shows for all calls. */
    private static String forwarding(Activity adv) {
        // The summary view is looked up inside the transfer_all row, since other rows may hold
        // views with the same id.
        return ((TextView) adv.findViewById(R.id.transfer_all).findViewById(R.id.txtSummary)).getText().toString();
    }

    @Test
    public void outboundPrefix() throws Exception {
        settings("alice", "alice123");
        Activity adv = open(R.id.setting_list_host, 1);
        String title = adv.getString(R.string.fun_title_outbound_prefix_setting);
        // Each round reopens the prefix page, waits for its options, taps one and goes back. The
        // check relies on the row's title and chosen prefix appearing on consecutive lines of the
        // collected text.
        for (String prefix : new String[]{"International", "Local"}) {
            tapRow(adv, title);
            run.waitFor("the prefixes", () -> texts(adv).contains("International"));
            tap(adv.findViewById(R.id.outlayout), prefix);
            adv.onBackPressed();
            run.waitFor("the chosen prefix", () -> texts(adv).contains(title + "\n" + prefix));
        }
    }

    @Test
    public void pbxAreaOfAUserOfTwoSites() throws Exception {
        settings("erin", "erin123");
        Activity adv = open(R.id.setting_list_host, 1);
        String title = adv.getString(R.string.fun_title_pbx_area);
        tapRow(adv, title);
        // The site picker is found among the views held by the shadow window manager, not through
        // ShadowDialog. If several views hold listviewSite, the last one wins.
        View popup = null;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(adv.getWindowManager())).getViews()) {
            popup = v.findViewById(R.id.listviewSite) != null ? v : popup;
        }
        shadowOf((ListView) popup.findViewById(R.id.listviewSite)).clickFirstItemContainingText("Kaohsiung");
        popup.findViewById(R.id.neutralbtn).performClick();
        run.idle();
        assertTrue(texts(adv), texts(adv).contains(title + "\nKaohsiung"));
        // After choosing Kaohsiung, the stored PBX site must be 2.
        assertEquals(2, PreferencesUtil.getSipUsePbxSite(adv));
    }

    @Test
    public void faqAboutAndUpdate() throws Exception {
        settings("alice", "alice123");
        Activity faq = open(R.id.setting_list_others, 0);
        // The FAQ page must list at least one entry.
        assertTrue(((ListView) faq.findViewById(R.id.listview)).getCount() > 0);

        Activity about = open(R.id.setting_list_others, 1);
        ListView list = about.findViewById(R.id.listview);
        // In the about list, row 0 starts GuideActivity, row 1 opens the intro web page, row 3
        // fires an ACTION_VIEW intent and row 2 opens the update page.
        shadowOf(list).performItemClick(0);
        assertEquals(GuideActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).performItemClick(1);
        Activity intro = run.follow(about);
        assertEquals("https://127.0.0.1/intro/ezuc/en", shadowOf((WebView) intro.findViewById(R.id.webView1)).getLastLoadedUrl());
        shadowOf(list).performItemClick(3);
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());

        shadowOf(list).performItemClick(2);
        // The update page is ready once its button is enabled, after the version check answers.
        run.waitFor("the update page", () -> page(about) instanceof FragmentUpdate && about.findViewById(R.id.updatebtn).isEnabled());
        assertTrue(texts(about), texts(about).contains("1.0.1") && texts(about).contains("12.00MB"));
        about.findViewById(R.id.updatebtn).performClick();
        run.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        run.idle();
        // The shadow package manager is set to allow install requests and to know the downloads
        // provider package before the permission result is delivered.
        shadowOf(run.app.getPackageManager()).setCanRequestPackageInstalls(true);
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(run.app.getPackageManager()).installPackage(downloads);
        Intent allow;
        // Started activities are drained until the one asking for unknown-source installs,
        // skipping any started before it.
        do {
            allow = shadowOf(about).getNextStartedActivityForResult().intent;
        } while (!Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(allow.getAction()));
        // Reporting RESULT_OK for that request lets the download go ahead.
        shadowOf(about).receiveResult(allow, Activity.RESULT_OK, null);
        run.idle();
        // The app keeps the download id under "downloadid"; -1 is returned when nothing was
        // stored.
        long id = PreferencesUtil.getLong(about, "downloadid", -1L);
        DownloadManager.Request request = shadowOf((DownloadManager) about.getSystemService(Activity.DOWNLOAD_SERVICE)).getRequest(id);
        // The queued request must fetch the package from the local server on its current port.
        assertEquals(Uri.parse("https://127.0.0.1:" + StubServer.port() + "/ucrm/file/downloadFile?k=app.apk"), shadowOf(request).getUri());
    }

    @Test
    public void passwordTooShortOrNotRetypedKeepsTheDialog() throws Exception {
        settings("alice", "alice123");
        Activity account = open(R.id.setting_list_account, 1);
        shadowOf((ListView) account.findViewById(R.id.listview)).performItemClick(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText pwd = dialog.findViewById(R.id.password);
        EditText retype = dialog.findViewById(R.id.retypepassword);
        // "abc" is flagged as too short on the password field.
        pwd.setText("abc");
        retype.setText("abc");
        dialog.findViewById(R.id.positivebtn).performClick();
        assertEquals(account.getString(R.string.pw_validation_pw_too_short), String.valueOf(pwd.getError()));
        // "abcd1" no longer matches the retyped "abc", so the error moves to the retype field and
        // the dialog stays open.
        pwd.setText("abcd1");
        dialog.findViewById(R.id.positivebtn).performClick();
        assertEquals(account.getString(R.string.pw_validation_pw_not_match), String.valueOf(retype.getError()));
        run.idle();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void phonePagesNeedTheVoiceLicence() throws Exception {
        settings("carol", "carol123");
        Activity adv = open(R.id.setting_list_host, 1);
        // carol lacks the voice licence, so the video row is absent. The call, auto-attendant and
        // forwarding rows each refuse with a toast and leave the portal page in place.
        assertFalse(texts(adv).contains(adv.getString(R.string.setting_label_video)));
        String refused = adv.getString(R.string.permission_no_voice_license);
        for (int title : new int[]{R.string.setting_label_call, R.string.fun_title_auto_attendant_setting, R.string.fun_title_callforward_setting}) {
            // Resetting makes sure the toast read next belongs to this tap.
            ShadowToast.reset();
            tapRow(adv, adv.getString(title));
            assertEquals(refused, ShadowToast.getTextOfLatestToast());
            assertTrue(page(adv) instanceof Fragment_Advance_Portal);
        }
    }

    @Test
    public void badPinAndForwardNumberAreRefused() throws Exception {
        settings("alice", "alice123");
        synced();
        Activity adv = open(R.id.setting_list_host, 1);
        tapRow(adv, adv.getString(R.string.fun_title_auto_attendant_setting));
        adv.findViewById(R.id.password).performClick();
        run.idle();
        EditText pin = adv.findViewById(R.id.edit);
        // A PIN with a letter is refused before anything is saved.
        pin.setText("12a4");
        adv.findViewById(R.id.actionBtn).performClick();
        assertEquals(adv.getString(R.string.setting_label_voice_pwd_only_number), String.valueOf(pin.getError()));

        // Two backs leave the PIN page and the auto-attendant page, returning to the portal list.
        adv.onBackPressed();
        adv.onBackPressed();
        run.idle();
        tapRow(adv, adv.getString(R.string.fun_title_callforward_setting));
        adv.findViewById(R.id.transfer_busy).performClick();
        run.idle();
        tap(adv.findViewById(R.id.outlayout), adv.getString(R.string.setting_transfer_option_detail_other));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText number = dialog.findViewById(R.id.inputExt);
        // A two-digit number is refused as too short, and the detail page and dialog both stay.
        number.setText("12");
        dialog.findViewById(R.id.positivebtn).performClick();
        run.idle();
        assertEquals(adv.getString(R.string.abook_validation_phone_format_incorrect_short), String.valueOf(number.getError()));
        assertTrue(dialog.isShowing() && page(adv) instanceof Fragment_Advance_TransferSetting_Detail);
    }

    @Test
    public void versionCheckWithoutTheServerShowsTheConnectionError() throws Exception {
        settings("alice", "alice123");
        Activity about = open(R.id.setting_list_others, 1);
        UCDSUtil.updateServerIpList(about, "[\"127.0.0.1:1\"]");
        shadowOf((ListView) about.findViewById(R.id.listview)).performItemClick(2);
        String failed = about.getString(R.string.version_update_conn_failed);
        run.waitFor("the connection error", () -> AppRun.dialogTexts().contains(failed));
        assertTrue(page(about) instanceof FragmentAbout);
    }

    /** Another device of the same account, logged in over its own websocket; keeps the frames it gets. */
    private static class OtherDevice implements WebSocket.Listener, AutoCloseable {
        /**
         * Decoded frames are kept in a CopyOnWriteArrayList because the listener callbacks run on
         * HttpClient threads while the test polls from its own thread.
         */
        private final List<String> got = new CopyOnWriteArrayList<>();
        private final WebSocket ws;
        /**
         * Collects the fragments of one text message until its last part arrives.
         */
        private final StringBuilder part = new StringBuilder();

        OtherDevice(String account, String password, String name, String id) throws Exception {
            // Blocks until the websocket to the local server's cmd.ws endpoint is open.
            ws = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create("wss://127.0.0.1:" + StubServer.port() + "/ucrm/cmd.ws"), this).get();
            // The login.auth parameters carry the account and a device name and id, so the app can
            // list this session as a separate device.
            JSONObject para = new JSONObject().put("enterpriseNo", "80001").put("username", account).put("password", password)
                    .put("deviceName", name).put("deviceUniqueId", id).put("appType", "1").put("productType", "0");
            String json = new JSONObject().put("cmd", "login.auth").put("para", para).toString();
            // The JSON is passed through WsEncryption._encryptString, Base64-encoded and sent as
            // one complete text frame. The constructor waits for the send to finish.
            ws.sendText(Base64.getEncoder().encodeToString(WsEncryption._encryptString(json.getBytes(StandardCharsets.UTF_8))), true).get();
        }

        boolean got(String text) {
            // A substring match over every frame received so far.
            return got.stream().anyMatch(s -> s.contains(text));
        }

        @Override
        public void close() {
            // Sends a normal close without waiting for the reply.
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            part.append(data);
            if (last) {
                // The whole message is MIME-decoded, run through WsEncryption._encryptString (the
                // same call used for sending) and stored as UTF-8 text. The buffer is then cleared
                // for the next message.
                got.add(new String(WsEncryption._encryptString(Base64.getMimeDecoder().decode(part.toString())), StandardCharsets.UTF_8));
                part.setLength(0);
            }
            // Requesting one more message keeps frames flowing, because the WebSocket API delivers
            // only as many as have been requested.
            webSocket.request(1);
            return null;
        }
    }
}
