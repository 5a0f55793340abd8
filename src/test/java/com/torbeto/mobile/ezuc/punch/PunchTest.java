/*
 * Drives the punch clock under Robolectric. Each test logs in through AppRun, opens the punch page
 * from the conversations menu, feeds a simulated GPS fix through the shadow LocationManager, then
 * taps punch in or out on a confirm screen. The helpers must run in order: openPunchClock waits
 * until WebAgent reports the punch records fetched, standAt delivers the fix before any tap, and
 * punch waits for the confirm screen's clock before pressing its button and then waits for a new
 * toast. Results are read from the latest toast and from the punch page's text views.
 */
package com.torbeto.mobile.ezuc.punch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.AppRun;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.RealTabs;
import com.torbeto.mobile.ezuc.Screen;
import com.torbeto.mobile.ezuc.agent.WebAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job E5: punching in and out at a work station, against the company-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.RealTabHost.class, RealTabs.RealTabSpec.class})
public class PunchTest {
    // Harness for one test: created in setUp and closed in tearDown.
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // Both location permissions are granted and the GPS provider is enabled before any
        // activity starts, so the fixes that standAt simulates later come through a provider the
        // app can read.
        shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        run.close();
    }

    @Test
    public void punchingInAtTheWorkStationShowsTheTimeTodayAndInTheHistory() throws Exception {
        Activity punch = openPunchClock("alice", "alice123");
        // A fix at these coordinates is accepted: the test expects the done toast and the station
        // name afterwards.
        standAt(25.033, 121.5654);
        punch(punch, R.id.punchInLayout);
        assertEquals(punch.getString(R.string.punch_in_result_done), ShadowToast.getTextOfLatestToast());

        // Today's date in yyyy-MM-dd form, which the punch time text is expected to start with.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        View screen = punch.getWindow().getDecorView();
        // The punch time arrives after the toast, so it is polled rather than read at once.
        run.waitFor("the punch time", () -> ((TextView) punch.findViewById(R.id.punchInTime)).getText().toString().startsWith(today));
        assertEquals("Head Office", ((TextView) punch.findViewById(R.id.punchInDetails)).getText().toString());

        Screen.tap(run, screen, punch.getString(R.string.punch_tab_punch_history), false);
        assertNotNull(Screen.find(screen, punch.getString(R.string.punch_btn_title_punch_in)));
        assertTrue(Screen.lineStartingWith(screen, today).length() > 0);
    }

    @Test
    public void aPunchIsRefusedOutOfRangeAndWhenAlreadyDone() throws Exception {
        Activity punch = openPunchClock("bob", "bob123");
        // A fix away from the station makes the server refuse the punch with the too-far message,
        // and the confirm screen must stay open.
        standAt(25.0, 121.5);
        Activity confirm = punch(punch, R.id.punchOutLayout);
        // The second format argument is "\0", so splitting on it gives the message text before and
        // after that argument. The toast is then checked by prefix and suffix, whatever value the
        // app puts in that place.
        String[] tooFar = punch.getString(R.string.punch_result_too_far_to_punch_in, "Head Office", "\0", "300").split("\0");
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith(tooFar[0]) && toast.endsWith(tooFar[1]));
        assertFalse(confirm.isFinishing());

        // Back in range, the first punch out succeeds and the second is refused as already done.
        standAt(25.033, 121.5654);
        punch(punch, R.id.punchOutLayout);
        // The clock of the second confirm screen is kept to check that it still ticks after the
        // refusal.
        TextView clock = punch(punch, R.id.punchOutLayout).findViewById(R.id.punchTime);
        assertEquals(punch.getString(R.string.punch_result_already_punch_out), ShadowToast.getTextOfLatestToast());
        String stopped = clock.getText().toString();
        // The clock must change again after the refusal, so the confirm screen keeps running
        // rather than freezing.
        run.waitFor("the clock to run again", () -> !clock.getText().toString().equals(stopped));
    }

    @Test
    public void punchingBeforeTheFirstFixAsksForTheLocation() throws Exception {
        Activity punch = openPunchClock("alice", "alice123");
        // No standAt call precedes this, so the app has no fix when the button is pressed.
        Activity confirm = punch(punch, R.id.punchInLayout);
        assertEquals(punch.getString(R.string.chat_msg_no_location_found), ShadowToast.getTextOfLatestToast());
        assertFalse(confirm.isFinishing());
    }

    /** From the conversations page's menu to the punch clock. */
    private Activity openPunchClock(String account, String password) throws Exception {
        Activity main = run.logIn(account, password);
        // The add button opens a menu window, which Screen.lastWindow then finds.
        main.findViewById(R.id.addBtn).performClick();
        run.idle();
        Screen.tap(run, Screen.lastWindow(), main.getString(R.string.fun_title_punch_service), false);
        // run.follow returns the activity that main started, which here is the punch page.
        Activity punch = run.follow(main);
        // WebAgent.isPunchFetched is a static flag polled until the punch records have loaded.
        // Tapping earlier could act on an empty page.
        run.waitFor("the punch records", () -> WebAgent.isPunchFetched);
        return punch;
    }

    private void standAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix carries the current time.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling lets the main looper deliver the simulated update before the caller taps
        // anything.
        run.idle();
    }

    /** Taps punch in or out, then the confirm screen's button once its clock runs; returns that screen. */
    private Activity punch(Activity punch, int which) throws Exception {
        punch.findViewById(which).performClick();
        run.idle();
        Activity confirm = run.follow(punch);
        TextView clock = confirm.findViewById(R.id.punchTime);
        // The confirm button is pressed only once the clock shows text, so the screen has finished
        // setting up.
        run.waitFor("the clock", () -> clock.getText().length() > 0);
        // The count is taken before the click, so the wait below only ends on a toast raised by
        // this press, even if its text matches an earlier one.
        int toasts = ShadowToast.shownToastCount();
        confirm.findViewById(R.id.punchBtn).performClick();
        run.waitFor("the answer", () -> ShadowToast.shownToastCount() > toasts);
        return confirm;
    }
}
