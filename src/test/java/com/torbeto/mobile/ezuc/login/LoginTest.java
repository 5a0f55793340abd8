/*
 * Robolectric tests of the login flow from first launch: the guide started for a result, the
 * enterprise page that checks an enterprise number or a server address, the account page, sign-in,
 * forgotten password, a logout reason and the service center. Each test gets a new AppRun;
 * enterprisePage moves a first launch past the guide once the network service reports online,
 * while other pages are reached through AppRun helpers. Checks read the current page fragment,
 * field errors, toasts, dialog texts, stored preferences and the static WebAgent.isLogin flag.
 */
package com.torbeto.mobile.ezuc.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torbeto.mobile.ezuc.AppRun;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.NetworkService;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.help.GuideActivity;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Jobs A1–A6 from the start, against the company-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Harness made in setUp and closed in tearDown, including after a failed test.
     */
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        run.close();
    }

    @Test
    public void firstStartGuidesToTheEnterprisePageWhichRefusesAnUnknownNumberAndKeepsAVerifiedOne() throws Exception {
        Activity login = run.launch();
        // A first launch shows the start page and has started the guide for a result; peek leaves
        // that request queued for enterprisePage to answer.
        assertTrue(AppRun.page(login) instanceof FragmentStartPage);
        assertEquals(GuideActivity.class.getName(), shadowOf(login).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        enterprisePage(login);
        assertTrue(AppRun.page(login) instanceof FragmentEnterprise);
        EditText number = login.findViewById(R.id.edit);
        // 99999 must be refused with login_enterprise_no_failed as the field error while the
        // enterprise page stays; contentEquals compares the CharSequence error with the String.
        number.setText("99999");
        login.findViewById(R.id.btn_ok).performClick();
        String wrong = login.getString(R.string.login_enterprise_no_failed);
        run.waitFor("the error", () -> number.getError() != null && wrong.contentEquals(number.getError()));
        assertTrue(AppRun.page(login) instanceof FragmentEnterprise);

        number.setText("80001");
        login.findViewById(R.id.btn_ok).performClick();
        run.waitFor("the account page", () -> AppRun.page(login) instanceof FragmentAccount);
        assertEquals("127.0.0.1", PreferencesUtil.getExternalHost(login));

        // A second launch starts no guide, the next result request being null, and goes straight
        // to the account page showing the saved number 80001.
        Activity again = run.launch();
        assertTrue(shadowOf(again).getNextStartedActivityForResult() == null);
        run.waitFor("the account page", () -> AppRun.page(again) instanceof FragmentAccount);
        assertEquals("80001", ((TextView) again.findViewById(R.id.enterpriseNo)).getText().toString());
    }

    @Test
    public void logInReachesTheMainScreenAndAWrongPasswordIsRefused() throws Exception {
        Activity login = run.toAccountPage("80001");
        // The wrong password must bring the auth failure text in a dialog and leave
        // WebAgent.isLogin false.
        run.signIn(login, "alice", "wrong");
        String refused = login.getString(R.string.login_notice_password_auth_failed);
        run.waitFor("the refusal", () -> AppRun.dialogTexts().contains(refused));
        assertTrue(!WebAgent.isLogin);

        // The right password is then tried on the same page.
        run.signInToMain(login, "alice", "alice123");
        assertTrue(WebAgent.isLogin);
    }

    /** A reason for a logout sent to the login screen already open, as the service sends it, shows on the account page. */
    @Test
    public void aLogoutReasonSentToTheOpenLoginScreenIsShown() throws Exception {
        Activity login = run.toAccountPage("80001");
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // The intent is delivered as Android does for an activity already open: pause,
        // onNewIntent, then resume, with the reason code 101 in the LOGOUTREASON extra.
        system.callActivityOnPause(login);
        system.callActivityOnNewIntent(login, new Intent(login, LoginActivity.class).putExtra("LOGOUTREASON", 101));
        system.callActivityOnResume(login);
        run.idle();
        assertTrue(AppRun.page(login) instanceof FragmentAccount);
        assertTrue(AppRun.dialogTexts().contains(login.getString(R.string.login_notice_force_logout)));
    }

    /** The enterprise page of the first start, once the app has seen the device's network. */
    private Activity enterprisePage(Activity login) throws Exception {
        // Waits for NetworkService to report online, then answers the queued guide request with
        // RESULT_OK and no data.
        run.waitFor("the network", () -> NetworkService.getInstance(run.app).isOnline());
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        run.idle();
        return login;
    }

    @Test
    public void aServerAddressLeadsToTheAccountPageAndAnUnreachableOneIsRefused() throws Exception {
        Activity login = enterprisePage(run.launch());
        EditText address = login.findViewById(R.id.edit);
        // Port 1 on the local host has no server, so the address must be refused with
        // login_enterprise_ip_failed on the field.
        address.setText("127.0.0.1:1");
        login.findViewById(R.id.btn_ok).performClick();
        String refused = login.getString(R.string.login_enterprise_ip_failed);
        run.waitFor("the refusal", () -> address.getError() != null && refused.contentEquals(address.getError()));

        // The StubServer port makes the address reachable; the account page then shows the address
        // itself where the enterprise number goes.
        String server = "127.0.0.1:" + StubServer.port();
        address.setText(server);
        login.findViewById(R.id.btn_ok).performClick();
        run.waitFor("the account page", () -> AppRun.page(login) instanceof FragmentAccount);
        assertEquals(server, ((TextView) login.findViewById(R.id.enterpriseNo)).getText().toString());
        run.signInToMain(login, "alice", "alice123");
        assertTrue(WebAgent.isLogin);
    }

    @Test
    public void forgottenPasswordSendsTheResetMailForAKnownAccountOnly() throws Exception {
        Activity login = run.toAccountPage("80001");
        login.findViewById(R.id.forgetpwd).performClick();
        run.waitFor("the password page", () -> AppRun.page(login) instanceof FragmentFetchPassword);
        EditText account = login.findViewById(R.id.edit);
        // The mixed-case name Alice is expected to be found and get the reset confirmation toast.
        account.setText("Alice");
        login.findViewById(R.id.btn_ok).performClick();
        String sent = login.getString(R.string.login_reset_pwd_request_sent);
        run.waitFor("the confirmation", () -> sent.equals(ShadowToast.getTextOfLatestToast()));

        // An unknown account gets the literal toast text Account not found, not a resource string.
        account.setText("nobody");
        login.findViewById(R.id.btn_ok).performClick();
        run.waitFor("the refusal", () -> "Account not found".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void serviceCenterDialsAnOfficeAndBackAsksBeforeLeaving() throws Exception {
        Activity login = enterprisePage(run.launch());
        login.findViewById(R.id.servicecenter).performClick();
        run.idle();
        assertTrue(AppRun.page(login) instanceof FragmentServiceCenter);
        ((ViewGroup) login.findViewById(R.id.contentpanel)).getChildAt(0).performClick();
        Intent dial = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:" + login.getResources().getStringArray(R.array.office_value)[0]), dial.getData());

        // One back key returns to the enterprise page; a second asks to exit, naming the app, and
        // its positive button finishes the activity.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        login.dispatchKeyEvent(back);
        run.idle();
        assertTrue(AppRun.page(login) instanceof FragmentEnterprise);
        login.dispatchKeyEvent(back);
        run.idle();
        assertTrue(AppRun.dialogTexts().contains(login.getString(R.string.login_confirm_exit, login.getString(R.string.app_name))));
        ShadowDialog.getLatestDialog().findViewById(R.id.positivebtn).performClick();
        assertTrue(login.isFinishing());
    }
}
