package com.torbeto.mobile.ezuc.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.AppRun;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.help.GuideActivity;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs A1, A2 and A4 from the start, against the company-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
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
    public void firstStartShowsTheGuideThenTheEnterprisePage() throws Exception {
        Activity login = run.launch();
        assertTrue(AppRun.page(login) instanceof FragmentStartPage);
        Intent guide = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        shadowOf(login).receiveResult(guide, Activity.RESULT_OK, null);
        run.idle();
        assertTrue(AppRun.page(login) instanceof FragmentEnterprise);
    }

    @Test
    public void verifiedEnterpriseStoresTheServerAndAnUnknownOneShowsTheError() throws Exception {
        Activity login = run.toAccountPage("80001");
        assertEquals("80001", ((TextView) login.findViewById(R.id.enterpriseNo)).getText().toString());
        assertEquals("127.0.0.1", PreferencesUtil.getExternalHost(login));

        login = run.launch();
        ((LoginActivity) login).gotoEnterprisePage();
        run.idle();
        EditText number = login.findViewById(R.id.edit);
        number.setText("99999");
        login.findViewById(R.id.btn_ok).performClick();
        String wrong = login.getString(R.string.login_enterprise_no_failed);
        run.waitFor("the error", () -> number.getError() != null && wrong.contentEquals(number.getError()));
    }

    @Test
    public void logInReachesTheMainScreenAndAWrongPasswordIsRefused() throws Exception {
        Activity login = run.toAccountPage("80001");
        run.signIn(login, "alice", "wrong");
        String refused = login.getString(R.string.login_notice_password_auth_failed);
        run.waitFor("the refusal", () -> AppRun.dialogTexts().contains(refused));
        assertTrue(!WebAgent.isLogin);

        Activity main = run.signInToMain(login, "alice", "alice123");
        assertTrue(WebAgent.isLogin);
        assertTrue(AppRun.texts(main.getWindow().getDecorView()).length() > 0);
    }
}
