/*
 * Drives voicemail, personal recordings, system call recordings and conference rooms end to end
 * through the app's screens, with one account logged in before each test. The private helpers
 * items, play and tapRoom find list rows by the text they show and click them. voicemailFrom reads
 * the voicemail table directly. Tests push server-side events through the stubserver classes. They
 * then poll database rows, toasts, dialogs or started intents with run.waitFor instead of
 * sleeping, except where a recording needs real time to gather audio.
 */
package com.torbeto.mobile.ezuc.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.AppRun;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.RealTabs;
import com.torbeto.mobile.ezuc.db.UCDBVoiceMsg;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.conference.ConferenceList;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBRecording;
import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.phone.PhoneActivity;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryActivity;
import com.torbeto.mobile.ezuc.setting.VoicemailRecordingActivity;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubserver.PhoneSystem;
import stubserver.Voicemail;

/** Jobs D8–D10: voicemail and recordings, system call recordings, conference rooms. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.RealTabHost.class, RealTabs.RealTabSpec.class})
public class RecordingsAndRoomsTest {
    private AppRun run;
    // The activity returned by the login. Tests use it as the starting screen and as the context
    // for database queries.
    private Activity main;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // Android's media framework: each file the app plays decodes as one second of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        main = run.logIn("alice", "alice123");
    }

    @After
    public void tearDown() {
        run.close();
    }

    /** The texts of the voicemail list's items: group 0 voicemail, 1 recordings; one a line. */
    private static String items(Activity list, int group) {
        ExpandableListView view = list.findViewById(R.id.listview);
        ExpandableListAdapter items = view.getExpandableListAdapter();
        StringBuilder sb = new StringBuilder();
        // Only the children of the given group are visited, and each row's texts are flattened
        // onto one line. Callers can then split on newlines and use the array index as the child
        // position; two voicemails give "A …\nB …\n", which splits into two entries.
        for (int child = 0; child < items.getChildrenCount(group); child++) {
            // A null convertView makes the adapter build a fresh view, so the texts follow the
            // adapter's current data.
            sb.append(AppRun.texts(items.getChildView(group, child, false, null, view)).replace('\n', ' ')).append('\n');
        }
        return sb.toString();
    }

    /** Plays the item of the voicemail list that shows the text, and returns its player. */
    private Dialog play(Activity list, int group, String shows) throws Exception {
        ExpandableListView view = list.findViewById(R.id.listview);
        String[] shown = items(list, group).split("\n");
        int child = 0;
        // Precondition: some child shows the text. Otherwise the index runs past the array and the
        // lookup throws.
        while (!shown[child].contains(shows)) {
            child++;
        }
        // performItemClick on an expandable list takes a flat position that counts group headers
        // and expanded children. With group 0 expanded and holding one child, group 1's first
        // child is flat position 3: header 0, child 1, header 2, child 3.
        int flat = view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        view.performItemClick(null, flat, 0);
        // Both conditions are needed. The latest dialog must name the item and also carry a
        // seekbar, so an unrelated dialog is not taken for the player.
        run.waitFor("the player", () -> AppRun.dialogTexts().contains(shows) && ShadowDialog.getLatestDialog().findViewById(R.id.seekbar) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static boolean voicemailFrom(Activity main, String number) {
        // Reads list kind 0, which this helper treats as voicemail, and matches the number
        // exactly.
        return UCDBVoiceMsg.getVoiceRecordList(main, 0).stream().anyMatch(v -> number.equals(v.getNumber()));
    }

    @Test
    public void voicemailIsPlayedCalledBackAndDeletedAndARecordingExported() throws Exception {
        // The audio permission is granted only in the tests that place or record calls.
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Waiting for the voicemail to reach the local table before opening the list means the
        // list is built with the entry already in it.
        run.waitFor("registration and the list", () -> PhoneAgent.isRegistered == PhoneAgent.STAT_REGISTERED
                && voicemailFrom(main, "1002"));
        Activity list = run.show(VoicemailRecordingActivity.class, new Intent(main, VoicemailRecordingActivity.class));
        // Group 0 holds the voicemail from the caller and group 1 holds the recording of the
        // 0225550000 number.
        assertTrue(items(list, 0).contains("Bob Lin") && items(list, 1).contains("0225550000"));

        play(list, 0, "Bob Lin").findViewById(R.id.voicemail_callback).performClick();
        PhoneAgent phone = PhoneAgent.getInstance(list);
        run.waitFor("the call back", () -> phone.getCallLine(0).getState() == CallState.INCALL);
        assertEquals("1002", phone.getCallLine(0).getLineInfo().getNumber());
        phone.hangupCall();
        run.waitFor("the hangup", phone::isCallIdle);

        play(list, 0, "Bob Lin").findViewById(R.id.voicemail_delete).performClick();
        // The idle lets the delete confirmation show before its OK button is looked up in the
        // latest dialog.
        run.idle();
        SipPhoneTest.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), list.getString(R.string.common_btn_ok));
        // The entry has to leave both the database and the shown list.
        run.waitFor("the deletion", () -> !voicemailFrom(main, "1002") && !items(list, 0).contains("Bob Lin"));

        play(list, 1, "0225550000").findViewById(R.id.local_recording_export).performClick();
        // The export starts a chooser, and the SEND intent it wraps is read from EXTRA_INTENT.
        Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    /** D4 record → D8: a call recorded until the hangup becomes an MP3 in its conversation and among the personal recordings. */
    @Test
    public void recordedCallIsKeptInItsConversationAndTheRecordings() throws Exception {
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        run.waitFor("registration", () -> PhoneAgent.isRegistered == PhoneAgent.STAT_REGISTERED);
        run.chatSynced(main);
        main.findViewById(R.id.btn_keyboard).performClick();
        ((TextView) main.findViewById(R.id.keypad_input)).setText("1002");
        main.findViewById(R.id.keypad_phone_dial_btn).performClick();
        PhoneAgent phone = PhoneAgent.getInstance(main);
        run.waitFor("the call", () -> phone.getCallLine(0).getState() == CallState.INCALL);
        PhoneActivity call = (PhoneActivity) run.follow(main);
        View record = call.findViewById(R.id.phoneRecording);
        record.performClick();
        // Recording must be on before the one-second pause, so the take gathers audio for that
        // second.
        run.waitFor("recording", record::isSelected);
        Thread.sleep(1000);
        // the host's media parser: the take's duration as its WAV header tells it (16 kHz mono 16-bit)
        File wav = MediaFileUtil.getRecordingRoot(call).listFiles((dir, name) -> name.endsWith(".wav"))[0];
        // Worked example: a 32,044-byte take gives (32044 − 44) / 32 = 1000 ms, because 16,000
        // samples a second at 2 bytes each is 32 bytes per millisecond. The duration is registered
        // before the hangup, which is when the take is kept.
        ShadowMediaMetadataRetriever.addMetadata(wav.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf((wav.length() - 44) / 32));
        call.findViewById(R.id.phoneHangup).performClick();

        // Exactly one entry of kind 2 is expected, so a second kept copy would also fail this
        // wait.
        run.waitFor("the recording kept", () -> UCDBVoiceMsg.getVoiceRecordList(main, 2).size() == 1);
        VoiceItem kept = UCDBVoiceMsg.getVoiceRecordList(main, 2).get(0);
        assertEquals("1002", kept.getNumber());
        byte[] mp3 = Files.readAllBytes(new File(kept.getUrl()).toPath());
        // An MPEG audio frame starts with an 11-bit sync: the first byte is all ones and the top
        // three bits of the second byte are set.
        assertTrue("an MP3 frame", (mp3[0] & 0xFF) == 0xFF && (mp3[1] & 0xE0) == 0xE0);
        // The kept recording's message is filed under the conversation with the called party,
        // joined to it through the packet id.
        assertEquals("bob@ucvendor.example", UCDBMessage.findMsgByPacketId(main, kept.getPacketId()).getChatRoomJid());
        Activity list = run.show(VoicemailRecordingActivity.class, new Intent(main, VoicemailRecordingActivity.class));
        run.waitFor("the recording listed", () -> items(list, 1).contains("Bob Lin"));
        // play only returns once the player dialog with a seekbar is up, so reaching the end of
        // the test is the assertion.
        play(list, 1, "Bob Lin");
    }

    @Test
    public void newVoicemailReachesTheHistoryAndIsExported() throws Exception {
        run.chatSynced(main);
        // A new voicemail for the logged-in account is left on the server side, and the test waits
        // for it to arrive in the local table.
        Voicemail.left("alice", "0287650000", 8);
        run.waitFor("the voicemail listed", () -> voicemailFrom(main, "0287650000"));
        Activity history = run.show(PhoneHistoryActivity.class, new Intent(main, PhoneHistoryActivity.class));
        ((TabHost) history.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(2).performClick();
        // the tab's page comes with the fragment transaction the main looper runs; until then the list shown is the first tab's
        run.idle();
        // The list is looked up again after the idle, because before the tab's page arrives the
        // view found would belong to the first tab.
        ListView list = history.findViewById(R.id.phone_history_listview);
        run.waitFor("the voicemail in the history", () -> SipPhoneTest.rows(list).contains("0287650000"));
        // Row 0 is taken to be the new voicemail. The wait above only shows that it is listed
        // somewhere in the tab.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        SipPhoneTest.pick(history.getString(R.string.common_btn_export));
        // getNextStartedActivity removes each intent as it returns it. The one-slot array keeps
        // the intent the lambda pulled, and any start that is not the chooser is skipped on a
        // later poll.
        Intent[] started = new Intent[1];
        run.waitFor("the share sheet", () -> (started[0] = shadowOf(history).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(started[0].getAction()));
        Intent share = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is checked only by its string form, which must carry the voicemail
        // file's name prefix.
        assertTrue(String.valueOf(share.getParcelableExtra(Intent.EXTRA_STREAM)).contains("voicemail-"));
    }

    @Test
    public void systemRecordingOfACallIsDownloadedAndPlayed() throws Exception {
        run.chatSynced(main);
        // The server reports an ended call with its flag set, and the test expects a downloadable
        // system recording for it.
        PhoneSystem.callEnded("alice", "0225550999", true, 5);
        Activity history = run.show(PhoneHistoryActivity.class, new Intent(main, PhoneHistoryActivity.class));
        ListView list = history.findViewById(R.id.phone_history_listview);
        run.waitFor("the call", () -> SipPhoneTest.rows(list).contains("0225550999"));
        // The row's message props JSON carries contactRecordId. The recording table is keyed by
        // that id, and the downloaded file is named after it.
        long logId = new JSONObject(((Message) list.getAdapter().getItem(0)).getProps()).getLong("contactRecordId");
        // The click waits until the recording's metadata row exists, so the player has a record to
        // open.
        run.waitFor("its recording", () -> UCDBRecording.getRecordingInfoByContactLogId(main, logId) != null);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        run.waitFor("the player", () -> AppRun.dialogTexts().contains("0225550999") && ShadowDialog.getLatestDialog().findViewById(R.id.seekbar) != null);
        // The downloaded file sits in the system recording root under the log id and must hold
        // more than 44 bytes.
        assertTrue(new File(MediaFileUtil.getSysRecordingRoot(history), logId + ".mp3").length() > 44);
    }

    /** The phone turned while a system recording downloads: the call history comes back with its download dialog. */
    @Test
    public void turningThePhoneDuringARecordingDownloadKeepsTheHistory() throws Exception {
        run.chatSynced(main);
        PhoneSystem.callEnded("alice", "0225550998", true, 5);
        Activity history = run.show(PhoneHistoryActivity.class, new Intent(main, PhoneHistoryActivity.class));
        ListView list = history.findViewById(R.id.phone_history_listview);
        run.waitFor("the call", () -> SipPhoneTest.rows(list).contains("0225550998"));
        long logId = new JSONObject(((Message) list.getAdapter().getItem(0)).getProps()).getLong("contactRecordId");
        run.waitFor("its recording", () -> UCDBRecording.getRecordingInfoByContactLogId(main, logId) != null);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // only the dialog's transaction runs: an idle could also run the finished download's dismissal
        ((FragmentActivity) history).getSupportFragmentManager().executePendingTransactions();
        // The download dialog is found through its fragment tag, before any idle could dismiss it.
        assertTrue(((FragmentActivity) history).getSupportFragmentManager().findFragmentByTag("downloadDialog") != null);
        // recreate() replaces the activity the way a configuration change does. The fragment
        // manager restores its fragments into the new instance, including the tagged dialog.
        FragmentActivity turned = (FragmentActivity) run.controller(history).recreate().get();
        run.idle();
        assertTrue(turned.getSupportFragmentManager().findFragmentByTag("downloadDialog") != null);
        // The list is looked up in the new instance, because the old views belong to the destroyed
        // activity.
        run.waitFor("the call listed again", () -> SipPhoneTest.rows((ListView) turned.findViewById(R.id.phone_history_listview)).contains("0225550998"));
    }

    /** Taps the row of the conference list that shows the text. */
    private static void tapRoom(ListView list, String name) {
        String[] shown = SipPhoneTest.rows(list).split("\n");
        for (int i = 0; i < shown.length; i++) {
            if (shown[i].contains(name)) {
                // The row index is passed as both position and id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Unlike the scans in the other helpers, a missing room fails with a message naming it
        // instead of an index error.
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void conferenceRoomIsJoinedWithItsPinDialledAndLeft() throws Exception {
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        run.waitFor("registration", () -> PhoneAgent.isRegistered == PhoneAgent.STAT_REGISTERED);
        Activity rooms = run.show(ConferenceList.class, new Intent(main, ConferenceList.class));
        ListView list = rooms.findViewById(R.id.listview);
        // Both rooms must be listed before tapping, since the row indices come from the shown
        // texts.
        run.waitFor("the rooms", () -> SipPhoneTest.rows(list).contains("Board Room") && SipPhoneTest.rows(list).contains("Project Room"));

        tapRoom(list, "Project Room");
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edit)).setText("0000");
        // A wrong PIN comes first, to see the refusal toast before the room is joined with the
        // right one.
        ShadowDialog.getLatestDialog().findViewById(R.id.positivebtn).performClick();
        String wrong = rooms.getString(R.string.conference_notice_pin_error);
        run.waitFor("the refusal", () -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        // Tapping the room again opens a fresh PIN dialog, which becomes the latest dialog that
        // the next lines fill.
        tapRoom(list, "Project Room");
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edit)).setText("2468");
        ShadowDialog.getLatestDialog().findViewById(R.id.positivebtn).performClick();
        String joined = rooms.getString(R.string.conference_notice_join_done, "Project Room");
        run.waitFor("the join", () -> joined.equals(ShadowToast.getTextOfLatestToast()));
        // A successful join opens the room's chat screen.
        Activity room = run.follow(rooms);
        assertEquals(ChatRoomActivity.class, room.getClass());

        PhoneAgent phone = PhoneAgent.getInstance(room);
        // The phone button in the room dials the room's conference number, and the test checks it
        // as 8003.
        room.findViewById(R.id.btnPhoneButton).performClick();
        run.waitFor("the conference call", () -> phone.getCallLine(0).getState() == CallState.INCALL);
        assertEquals("8003", phone.getCallLine(0).getLineInfo().getNumber());
        String jid = "conferenceroom_3@conference.ucvendor.example";
        // Participants are recorded for the room's JID once the conference call is up.
        assertTrue(UCDBChatRoom.hasParticipants(room, jid));

        room.findViewById(R.id.to_phone_panel).performClick();
        PhoneActivity call = (PhoneActivity) run.follow(room);
        SipPhoneTest.dialLine2(run, call, R.id.phoneInvite, "1002");
        // Choosing three-way calling on the invite actions brings the second party into the
        // conference, confirmed by the invitation toast.
        SipPhoneTest.tap(call.findViewById(R.id.phoneLineInviteActionLayout), call.getString(R.string.call_type_three_way_calling));
        String invited = call.getString(R.string.call_notice_invite_join_conference_success);
        run.waitFor("the invitation", () -> invited.equals(ShadowToast.getTextOfLatestToast()));

        room.findViewById(R.id.moreBtn).performClick();
        Activity info = run.follow(room);
        // The room is left from its info screen, and the confirmation dialog's OK is tapped next.
        info.findViewById(R.id.chatroomInfoExitChatRoom).performClick();
        SipPhoneTest.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), info.getString(R.string.common_btn_ok));
        // Leaving the room both ends the conference call and clears the room's participants.
        run.waitFor("the leave", () -> phone.getCallLine(0).getState() == CallState.IDLE && !UCDBChatRoom.hasParticipants(room, jid));
        // The role row for room id 3 is removed along with the membership.
        assertTrue(UserDatabaseManager.queryConferenceRoleInfo(room, 3L) == null);
    }
}
