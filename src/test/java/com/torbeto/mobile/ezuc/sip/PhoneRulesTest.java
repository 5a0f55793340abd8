/*
 * Checks that telephony follows the licences and room rules in each account's login reply. One
 * account gets no SIP credentials and never registers. Another registers and can make a voice
 * call, but has no video dialling and is refused recording. A third joins a member room and is
 * stored with the member role. Each test builds a fresh AppRun and closes it afterwards.
 */
package com.torbeto.mobile.ezuc.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.AppRun;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.conference.ConferenceList;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The licences and room rules that telephony rests on, as each account's login reply gives them. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRulesTest {
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // Granting both permissions up front means the licence, not a missing permission, decides
        // what the tests below observe.
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        run.close();
    }

    @Test
    public void withoutTheVoiceLicenceNoSipAccountIsAskedFor() throws Exception {
        Activity main = run.logIn("carol", "carol123");
        run.chatSynced(main);
        // There is nothing to wait for when no registration should happen, so the test allows a
        // fixed two seconds and an idle before checking that nothing was stored.
        Thread.sleep(2000);
        run.idle();
        assertEquals(null, PreferencesUtil.getSipUserName(main));
        // Any state other than STAT_REGISTERED passes, whether the agent is idle, failed or never
        // started.
        assertTrue(PhoneAgent.isRegistered != PhoneAgent.STAT_REGISTERED);
    }

    @Test
    public void recordingAndVideoNeedTheirLicences() throws Exception {
        Activity main = run.logIn("bob", "bob123");
        run.waitFor("registration", () -> PhoneAgent.isRegistered == PhoneAgent.STAT_REGISTERED);
        main.findViewById(R.id.btn_keyboard).performClick();
        // Without the video licence the keypad hides its video dial button from the start.
        assertEquals(View.GONE, main.findViewById(R.id.keypad_video_dial_btn).getVisibility());
        ((TextView) main.findViewById(R.id.keypad_input)).setText("1001");
        main.findViewById(R.id.keypad_phone_dial_btn).performClick();
        PhoneAgent phone = PhoneAgent.getInstance(main);
        run.waitFor("the call", () -> phone.getCallLine(0).getState() == CallState.INCALL);
        Activity call = run.follow(main);
        call.findViewById(R.id.phoneRecording).performClick();
        // The recording button answers with the no-licence toast, and the line's recording flag
        // must stay off.
        assertEquals(call.getString(R.string.permission_no_rec_license), ShadowToast.getTextOfLatestToast());
        assertTrue(!phone.getCallLine(0).isRecordingFlag());
    }

    @Test
    public void aMemberRoomAdmitsByTheServersMemberList() throws Exception {
        Activity main = run.logIn("alice", "alice123");
        Activity rooms = run.show(ConferenceList.class, new Intent(main, ConferenceList.class));
        ListView list = rooms.findViewById(R.id.listview);
        run.waitFor("the rooms", () -> SipPhoneTest.rows(list).contains("Sales Room"));
        String[] shown = SipPhoneTest.rows(list).split("\n");
        int i = 0;
        // The wait above guarantees that a row shows the room, so this scan stops inside the
        // array.
        while (!shown[i].contains("Sales Room")) {
            i++;
        }
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        String joined = rooms.getString(R.string.conference_notice_join_done, "Sales Room");
        run.waitFor("the join", () -> joined.equals(ShadowToast.getTextOfLatestToast()));
        // The role the local database holds for room id 4 must read member after the join toast.
        assertEquals("member", com.torbeto.mobile.ezuc.manager.UserDatabaseManager.queryConferenceRoleInfo(rooms, 4L).getAsString("role"));
    }
}
