package com.torbeto.mobile.ezuc.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.AppRun;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.RealTabs;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.phone.KeypadActivity;
import com.torbeto.mobile.ezuc.phone.PhoneActivity;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryActivity;
import com.torbeto.mobile.ezuc.phone.PhoneIncomeActivity;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.SipRxData;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.PhoneSystem;

/** Jobs D1–D7: registration, calls and their controls, and the call history, from the login on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.RealTabHost.class, RealTabs.RealTabSpec.class})
public class SipPhoneTest {
    private AppRun run;
    private Activity main;
    // The agent is obtained only after registration, and each test reads its call lines to wait
    // for state changes.
    private PhoneAgent phone;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        main = run.logIn("alice", "alice123");
        // Every test starts with the account already registered, so tests can dial right away.
        run.waitFor("registration", () -> PhoneAgent.isRegistered == PhoneAgent.STAT_REGISTERED);
        phone = PhoneAgent.getInstance(main);
    }

    @After
    public void tearDown() {
        run.close();
    }

    /** The activity the app started from its application context. */
    static Activity followApp(AppRun run) throws Exception {
        // The next intent started from the application context is taken off the queue and its
        // component class is launched. If none was started, next is null and the call throws.
        Intent next = shadowOf(run.app).getNextStartedActivity();
        return run.show(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Taps the visible view that shows the text. */
    static boolean tap(View v, String text) {
        // Hidden subtrees are skipped, so an invisible button with the same label is never
        // clicked.
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        // contentEquals compares characters only, so a styled label still matches its plain text.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            // performClick is true only when a click listener ran. A matching label without a
            // listener therefore returns false, and the parent's loop keeps searching its later
            // children.
            return v.performClick();
        }
        // The search is depth-first in child order, and the first visible clickable match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tap(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    static View find(View v, Class<?> cls) {
        // The search is a pre-order walk that includes the starting view itself. It returns the
        // first instance found, or null when none exists in the tree.
        if (cls.isInstance(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks an entry of the list dialog shown last. */
    static void pick(int position) {
        // Assumes the latest dialog contains a ListView. The position is the adapter position and
        // is also passed as the id.
        ListView list = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Dials the number on the main screen's keypad and returns the phone screen once the call is up. */
    private PhoneActivity dial(String number, int dialButton) throws Exception {
        // The keypad panel is opened before its input is filled and the chosen dial button is
        // pressed.
        main.findViewById(R.id.btn_keyboard).performClick();
        ((TextView) main.findViewById(R.id.keypad_input)).setText(number);
        main.findViewById(dialButton).performClick();
        run.waitFor("the call", () -> phone.getCallLine(0).getState() == CallState.INCALL);
        return (PhoneActivity) run.follow(main);
    }

    /** From the phone screen's menu (transfer or invite): the keypad, a number, and the second line's call. */
    static void dialLine2(AppRun run, PhoneActivity call, int menuButton, String number) throws Exception {
        PhoneAgent phone = PhoneAgent.getInstance(call);
        call.findViewById(menuButton).performClick();
        pick(4);
        run.waitFor("the first line held", () -> phone.getCallLine(0).getState() == CallState.HOLD);
        // The keypad is shown with the exact intent the call screen asked for, so its result can
        // be matched to that request.
        Intent asked = shadowOf(call).getNextStartedActivityForResult().intent;
        Activity keypad = run.show(KeypadActivity.class, asked);
        ((TextView) keypad.findViewById(R.id.keypad_input)).setText(number);
        keypad.findViewById(R.id.actionButton).performClick();
        shadowOf(call).receiveResult(asked, shadowOf(keypad).getResultCode(), shadowOf(keypad).getResultIntent());
        run.waitFor("the second line", () -> phone.getCallLine(1).getState() == CallState.INCALL);
    }

    @Test
    public void registersWithTheAccountTheServerSends() {
        // These credentials are the ones stored from the login reply, not values typed in.
        assertEquals("1001", PreferencesUtil.getSipUserName(main));
        assertEquals("sip1001", PreferencesUtil.getSipPassword(main));
    }

    @Test
    public void keypadCallShowsOnThePhoneScreen() throws Exception {
        main.findViewById(R.id.btn_keyboard).performClick();
        // The keys are tapped one by one and build 1002, which the phone screen must then show.
        for (int key : new int[]{R.id.keypad_one, R.id.keypad_zero, R.id.keypad_zero, R.id.keypad_two}) {
            main.findViewById(key).performClick();
        }
        main.findViewById(R.id.keypad_phone_dial_btn).performClick();
        run.waitFor("the call", () -> phone.getCallLine(0).getState() == CallState.INCALL);
        Activity call = run.follow(main);
        assertTrue(call instanceof PhoneActivity);
        assertTrue(AppRun.texts(call.getWindow().getDecorView()).contains("1002"));
    }

    @Test
    public void aNumberPickedFromTheKeypadsSuggestionsClosesThem() throws Exception {
        run.chatSynced(main);
        main.findViewById(R.id.btn_keyboard).performClick();
        for (int key : new int[]{R.id.keypad_one, R.id.keypad_zero, R.id.keypad_zero}) {
            main.findViewById(key).performClick();
        }
        View suggestions = main.findViewById(R.id.keypad_suggestions);
        // Three digits are enough for the suggestions to appear. The wait needs the panel shown
        // and listing 1002.
        run.waitFor("the suggestions", () -> suggestions.isShown() && AppRun.texts(suggestions).contains("1002"));
        // The first suggestion line containing 1002 is tapped by its exact text. A true result
        // proves a clickable view took the tap.
        assertTrue(tap(suggestions, AppRun.texts(suggestions).lines().filter(s -> s.contains("1002")).findFirst().get()));
        // After the pick, a one-second pause and an idle come before the input and the panel's
        // visibility are checked.
        Thread.sleep(1000);
        run.idle();
        assertEquals("1002", ((TextView) main.findViewById(R.id.keypad_input)).getText().toString());
        assertEquals(View.GONE, suggestions.getVisibility());
    }

    /** The network's part: an INVITE from the number arrives. */
    private static void invite(int callId, String from) {
        SipRxData invite = new SipRxData();
        // A minimal INVITE: CRLF line ends and a blank line closing the headers. The tag and
        // Call-ID come from callId so each ring is distinct; callId 8 gives Call-ID incoming-8,
        // which a later assertion checks.
        invite.setWholeMsg("INVITE sip:1001@127.0.0.1 SIP/2.0\r\nFrom: <sip:" + from + "@127.0.0.1>;tag=" + callId + "\r\n"
                + "Call-ID: incoming-" + callId + "\r\nBL_INFO: BL_CALLER_TYPE=INBOUND\r\n\r\n");
        Account.receive(callId, invite);
    }

    /** An INVITE from the number arrives; returns the ringing screen. */
    private Activity ring(int callId, String from) throws Exception {
        invite(callId, from);
        run.waitFor("the ringing", () -> phone.getCallLine(0).getState() == CallState.INCOMING_CALL);
        return followApp(run);
    }

    @Test
    public void incomingCallIsRejectedOrAnsweredOnTheRingingScreen() throws Exception {
        Activity first = ring(7, "0287654321");
        assertTrue(first instanceof PhoneIncomeActivity);
        tap(first.getWindow().getDecorView(), first.getString(R.string.layout_c_decline));
        // The rejection must both idle the phone and finish the ringing screen.
        run.waitFor("the rejection", () -> phone.isCallIdle() && first.isFinishing());
        // the ended call's line is released a second later (SipCall.shutdownScheduler waits for its own task)
        Thread.sleep(1500);

        Activity second = ring(8, "0287654321");
        tap(second.getWindow().getDecorView(), second.getString(R.string.layout_c_answer));
        run.waitFor("the answer", () -> phone.getCallLine(0).getState() == CallState.INCALL);
        assertEquals("incoming-8", phone.getCallLine(0).getSipCallId());
        assertTrue(followApp(run) instanceof PhoneActivity);
    }

    /** A call arriving during a mobile call is turned away, so the next one rings. */
    @Test
    public void aCallDuringAMobileCallIsTurnedAway() throws Exception {
        // Granted so the app can read the telephony call state set next.
        shadowOf(run.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager mobile = shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE));
        // CALL_STATE_OFFHOOK means a mobile call is in progress when the INVITE arrives.
        mobile.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        invite(9, "0287654321");
        // turned away 200 ms later; its line is released a second after it ended
        long released = System.currentTimeMillis() + 2000;
        // The clock is polled as a timed pause, because nothing in the app signals the release.
        run.waitFor("the line released", () -> System.currentTimeMillis() > released);

        mobile.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(ring(10, "0287654321") instanceof PhoneIncomeActivity);
        assertEquals("incoming-10", phone.getCallLine(0).getSipCallId());
    }

    @Test
    public void inCallControlsWorkFromThePhoneScreen() throws Exception {
        PhoneActivity call = dial("1002", R.id.keypad_phone_dial_btn);
        // The in-call keypad is opened from the main screen's keypad view and followed from the
        // main activity.
        main.findViewById(R.id.keypad).performClick();
        Activity keypad = run.follow(main);
        assertTrue(keypad instanceof KeypadActivity);
        // The shared DTMF buffer is emptied so only this test's tones are compared.
        Call.DTMF_RECEIVED.setLength(0);
        keypad.findViewById(R.id.keypad_five).performClick();
        keypad.findViewById(R.id.keypad_pound).performClick();
        run.waitFor("the tones", () -> "5#".contentEquals(Call.DTMF_RECEIVED));

        View mute = call.findViewById(R.id.phoneMute);
        mute.performClick();
        // Both the button's selected state and the line's mute flag must change.
        run.waitFor("mute", () -> mute.isSelected() && phone.getCallLine(0).isMute());
        View speaker = call.findViewById(R.id.phoneSpeaker);
        speaker.performClick();
        run.waitFor("the speaker", speaker::isSelected);
        View hold = call.findViewById(R.id.phoneHold);
        hold.performClick();
        run.waitFor("hold", () -> hold.isSelected() && phone.getCallLine(0).getState() == CallState.HOLD);
        // A second click on hold resumes the call, and the line must return to INCALL.
        hold.performClick();
        run.waitFor("resume", () -> !hold.isSelected() && phone.getCallLine(0).getState() == CallState.INCALL);
        View record = call.findViewById(R.id.phoneRecording);
        record.performClick();
        run.waitFor("recording", record::isSelected);
        // About 300 ms of audio is recorded before stopping.
        Thread.sleep(300);
        record.performClick();
        run.waitFor("the recording stopped", () -> !record.isSelected());
        File[] wav = MediaFileUtil.getRecordingRoot(call).listFiles((dir, name) -> name.endsWith(".wav"));
        // Exactly one WAV must exist, and it must be longer than 44 bytes, the size of a canonical
        // WAV header, so it holds sample data.
        assertTrue(wav.length == 1 && wav[0].length() > 44);

        call.findViewById(R.id.phoneHangup).performClick();
        run.waitFor("the hangup", () -> phone.getCallLine(0).getState() == CallState.IDLE && call.isFinishing());
    }

    @Test
    public void transferAndParkAreAcknowledgedByTheServer() throws Exception {
        PhoneActivity call = dial("1002", R.id.keypad_phone_dial_btn);
        call.findViewById(R.id.phoneTransfer).performClick();
        // The seventh entry of the transfer menu is picked first. dialLine2 then reopens the same
        // menu for a two-step transfer to 1003.
        pick(6);
        dialLine2(run, call, R.id.phoneTransfer, "1003");
        // The transfer label is tapped only inside the line transfer action layout, where it
        // completes the transfer, and the success toast confirms it.
        tap(call.findViewById(R.id.phoneLineTransferActionLayout), call.getString(R.string.layout_c_transfer));
        String done = call.getString(R.string.call_notice_two_step_transfer_success);
        run.waitFor("the transfer", () -> done.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void threeWayCallingMovesTheFirstLineIntoTheServersRoom() throws Exception {
        PhoneActivity call = dial("1002", R.id.keypad_phone_dial_btn);
        dialLine2(run, call, R.id.phoneInvite, "1003");
        String threeWay = call.getString(R.string.call_type_three_way_calling);
        tap(call.findViewById(R.id.phoneLineInviteActionLayout), threeWay);
        run.waitFor("the room", () -> JidUtil.isChatJid(phone.getCallLine(0).getLineInfo().getJid()));
        assertEquals(call.getString(R.string.call_notice_make_three_way_calling_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoCallShowsTheVideoAndGoesBackToVoice() throws Exception {
        PhoneActivity call = dial("1002", R.id.keypad_video_dial_btn);
        View video = call.findViewById(R.id.videoArea);
        // The video area must become visible before video is switched off.
        run.waitFor("the video", () -> video.getVisibility() == View.VISIBLE);
        call.findViewById(R.id.button_call_disable_video).performClick();
        // Switching back to voice hides the video area and clears the line's video flag, and the
        // call stays up.
        run.waitFor("voice only", () -> video.getVisibility() == View.GONE && !phone.getCallLine(0).getLineInfo().isVideoEnabled());
        assertEquals(CallState.INCALL, phone.getCallLine(0).getState());
    }

    /** Picks the entry of the list dialog shown last that reads the text. */
    static void pick(String text) {
        ListView list = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared by String.valueOf, so each adapter item's string form must equal
            // the label exactly.
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // An absent label fails with an error naming it.
        throw new AssertionError(text + " not offered");
    }

    /** The texts of the rows of the call history tab shown. */
    private static String rows(Activity history) {
        return rows((ListView) history.findViewById(R.id.phone_history_listview));
    }

    /** The texts of a list's rows, one row a line. */
    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        // A list with no adapter yet gives an empty string, so waitFor can poll before the list is
        // bound.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh from the adapter, not read from the views on screen, so rows
            // scrolled out of view are included too.
            sb.append(AppRun.texts(list.getAdapter().getView(i, null, list)).replace('\n', ' ')).append('\n');
        }
        return sb.toString();
    }

    /** Long-presses the row of the list that shows the text. */
    private static void longPress(Activity history, String text) {
        ListView list = history.findViewById(R.id.phone_history_listview);
        String[] shown = rows(list).split("\n");
        for (int i = 0; i < shown.length; i++) {
            if (shown[i].contains(text)) {
                // The long-click listener is called directly, with the row index as both position
                // and id.
                list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // A missing row fails with an error naming the text.
        throw new AssertionError(text + " not listed");
    }

    @Test
    public void callHistoryListsTheCallsAndActsOnTheirNumbers() throws Exception {
        run.chatSynced(main);
        // A call is placed and hung up first, so the history also holds a call made from this
        // device.
        PhoneActivity call = dial("0225550123", R.id.keypad_phone_dial_btn);
        call.findViewById(R.id.phoneHangup).performClick();
        run.waitFor("the hangup", () -> phone.isCallIdle());
        Activity history = run.show(PhoneHistoryActivity.class, new Intent(main, PhoneHistoryActivity.class));
        // The server events arrive after the history screen is open, so the list must update while
        // it is shown. The second event is the one the missed-calls tab later shows alone.
        PhoneSystem.callEnded("alice", "0225550123", true, 5);
        PhoneSystem.callEnded("alice", "0287654321", false, 0);
        run.waitFor("both calls", () -> rows(history).contains("0225550123") && rows(history).contains("0287654321"));
        TabHost tabs = history.findViewById(android.R.id.tabhost);
        // Tab 1 filters the history down to the missed call.
        tabs.getTabWidget().getChildAt(1).performClick();
        run.waitFor("the missed call alone", () -> rows(history).contains("0287654321") && !rows(history).contains("0225550123"));
        tabs.getTabWidget().getChildAt(0).performClick();
        run.waitFor("all calls", () -> rows(history).contains("0225550123"));

        longPress(history, "0225550123");
        // The copy entry's label is formatted with the number, and the clipboard must then hold
        // that number.
        pick(history.getString(R.string.fax_btn_copy_number, "0225550123"));
        assertEquals("0225550123", ((ClipboardManager) history.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

        longPress(history, "0225550123");
        pick(history.getString(R.string.phone_history_btn_add_to_outbound_black_list));
        // The outbound block is submitted, and a toast naming the number confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.submitBtn).performClick();
        String blocked = history.getString(R.string.phone_history_add_to_outbound_black_list_success, "0225550123");
        run.waitFor("the block", () -> blocked.equals(ShadowToast.getTextOfLatestToast()));

        longPress(history, "0225550123");
        pick(history.getString(R.string.call_btn_callback));
        // Calling back a blocked number stops at the outbound check dialog.
        run.waitFor("the block check", () -> AppRun.dialogTexts().contains(history.getString(R.string.outbound_check_contact_records_dialog_title)));
        // In that dialog the submit button is disabled and no call is placed. Cancel then closes
        // it.
        assertTrue(!ShadowDialog.getLatestDialog().findViewById(R.id.submitBtn).isEnabled());
        assertTrue(phone.isCallIdle());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelBtn).performClick();

        longPress(history, "0287654321");
        pick(history.getString(R.string.phone_history_btn_add_to_inbound_black_list));
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.blockingReasonField)).setText("Spam");
        // The inbound block dialog is submitted with its reason field filled in.
        ShadowDialog.getLatestDialog().findViewById(R.id.submitBtn).performClick();
        String refused = history.getString(R.string.phone_history_add_to_inbound_black_list_success, "0287654321");
        run.waitFor("the inbound block", () -> refused.equals(ShadowToast.getTextOfLatestToast()));

        longPress(history, "0287654321");
        pick(history.getString(R.string.fax_btn_search_number, "0287654321"));
        // Searching the number filters the history down to that number's calls.
        run.waitFor("the search", () -> rows(history).contains("0287654321") && !rows(history).contains("0225550123"));
        longPress(history, "0287654321");
        pick(history.getString(R.string.common_btn_delete));
        // The deletion is confirmed with OK, and the row must then leave the list.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), history.getString(R.string.common_btn_ok));
        run.waitFor("the deletion", () -> !rows(history).contains("0287654321"));
    }
}
