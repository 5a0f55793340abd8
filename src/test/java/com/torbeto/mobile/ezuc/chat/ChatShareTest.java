/*
 * Drives alice's app under Robolectric against StubServer, with Peer connections playing bob,
 * carol or alice on another device, to check sharing a received file, copying a conference room's
 * number, showing a passed-on customer's earlier session and sending a location after the nearby
 * search fails. Each test first builds state on the server through Peer.send, then logs alice in
 * and waits with run.waitFor, because the app reacts asynchronously. Screens opened for a result
 * are shown with run.show and their results handed back by hand with receiveResult. onFile,
 * bobsFile and sent together find the received file's bubble, open its menu and pick out the
 * intent a menu entry starts.
 */
package com.torbeto.mobile.ezuc.chat;

import static com.torbeto.mobile.ezuc.AppRun.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbeto.mobile.ezuc.AppRun;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The message menu's sharing entries (C8), a conference number copied from the list (C1), a customer's history log (C11), nearby places (C7). */
@RunWith(RobolectricTestRunner.class)
public class ChatShareTest extends ChatBase {
    /**
     * The text the server hands out for handbook.txt; the export assertion compares the fetched
     * file with it, and its length is sent as fileSize.
     */
    private static final String HANDBOOK = "Handbook of Example Trading Co.";

    /** C8: bob's file is exported (fetched, copied and offered to other apps), e-mailed, faxed and forwarded to carol. */
    @Test
    public void receivedFileIsExportedEmailedFaxedAndForwarded() throws Exception {
        bob = new Peer("bob", "bob123");
        Peer carol = new Peer("carol", "carol123");
        // alice's chat with bob is opened before bob sends, so the file arrives into a screen
        // already showing.
        Activity room = room(logIn("alice", "alice123"), BOB);
        // The download URL points at the local StubServer port, so exporting has to fetch the file
        // over HTTP rather than read the fileContent field, which holds no file data.
        String url = "https://127.0.0.1:" + StubServer.port() + "/ucrm/file/downloadFile?k=handbook.txt";
        bob.send("chat.sendFileMsg", new JSONObject().put("receiverJid", ALICE).put("packetId", "bob-doc").put("type", 11).put("fileName", "handbook.txt")
                .put("fileSize", HANDBOOK.length()).put("fileContent", "nodata").put("mimeType", "text/plain").put("fileDownloadURL", url));
        ViewGroup list = room.findViewById(R.id.recycleview);
        // Polled, because the bubble only exists once the RecyclerView has laid out the incoming
        // event.
        run.waitFor("the file on screen", () -> bobsFile(list) != null);

        onFile(list, room.getString(R.string.common_btn_export));
        // A chooser intent wraps the real share intent in EXTRA_INTENT, so the type and stream are
        // read from the inner one.
        Intent share = sent(room, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("handbook.txt", share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getLastPathSegment());
        // The export leaves a copy in the app's temp media directory, and its text must match what
        // the server served.
        assertEquals(HANDBOOK, Files.readString(new File(MediaFileUtil.getTempMediaFileDir(room), "handbook.txt").toPath()));

        onFile(list, room.getString(R.string.common_btn_email));
        Intent email = sent(room, Intent.ACTION_SEND);
        // The address comes from alice's own account data, not from the file message.
        assertEquals("alice@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("handbook.txt"));
        assertEquals("handbook.txt", email.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getLastPathSegment());

        onFile(list, room.getString(R.string.common_btn_fax));
        // Both the form title and the file name must be in a dialog; the title alone could show
        // before the attachment is filled in.
        run.waitFor("the fax form with the file", () -> AppRun.dialogTexts().contains(room.getString(R.string.fax_upload_title))
                && AppRun.dialogTexts().contains("handbook.txt"));

        onFile(list, room.getString(R.string.common_btn_forward));
        // The fifth entry of the forward picker options is the one that leads to the contact
        // picker below.
        choose(room.getResources().getStringArray(R.array.picker_options_chat_forward)[4]);
        ShadowActivity.IntentForResult request = request(room);
        Activity picker = run.show(SelectContactsActivity.class, request.intent);
        pick(picker, "Carol Wu");
        // Robolectric does not return the picker's result by itself, so its result code and intent
        // are passed to the chat screen, which then forwards.
        shadowOf(room).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        run.waitFor("carol gets the file", () -> carol.find("ChatEvent", "handbook.txt") != null);
        // The forwarded event carries bob's original download URL, so the file is passed on by
        // reference, not uploaded again.
        assertEquals(url, carol.find("ChatEvent", "handbook.txt").getJSONObject("data").getString("fileDownloadURL"));
        // carol's extra connection is closed here; bob stays in the inherited field.
        carol.close();
    }

    /**
     * C1 and C11: a conference room's chat (alice wrote in it from another device) offers its number to copy;
     * a customer carol passed on to alice shows carol's earlier session, the log kept on the server.
     */
    @Test
    public void copiesAConferenceNumberAndShowsAPassedOnCustomersHistory() throws Exception {
        String conf = "conferenceroom_2@conference.ucvendor.example";
        // A second connection as alice stands for her other device, so the room message is already
        // on the server when the app logs in.
        Peer aliceElsewhere = new Peer("alice", "alice123");
        // Joining comes first, since the room message is sent as a member.
        aliceElsewhere.send("conferenceRoom.joinChatRoom", new JSONObject().put("chatRoomId", conf));
        aliceElsewhere.send("multiChat.sendRoomTextMsg", new JSONObject().put("roomJid", conf).put("packetId", "alice-conf").put("type", 0).put("content", "Dial in at ten"));
        // The same connection is stored both locally as carol and in the inherited bob field.
        Peer carol = bob = new Peer("carol", "carol123");
        // carol fetches the customer before writing to it and handing it over, building the
        // session the history log later shows.
        carol.send("customer.getCustomerInfo", new JSONObject().put("customerAccount", "wx_chen"));
        carol.send("chat.sendTextMsg", new JSONObject().put("receiverJid", "wx_chen@social.ucvendor.example").put("packetId", "carol-chen").put("type", 0)
                .put("content", "Alice will take it from here"));
        carol.send("customer.manualTransfer", new JSONObject().put("customerAccount", "wx_chen").put("receiverId", 1));
        // The handover is confirmed by carol receiving a reply of type customer.manualTransfer,
        // and the room message by the other device getting its ChatEvent.
        run.waitFor("the room message and the handover", () -> aliceElsewhere.find("ChatEvent", "Dial in at ten") != null
                && carol.got.stream().anyMatch(o -> "customer.manualTransfer".equals(o.optString("type"))));
        // The other device is closed before the app logs in as alice.
        aliceElsewhere.close();

        Activity main = logIn("alice", "alice123");
        RecyclerView list = main.findViewById(R.id.recycleView);
        // The copy entry needs the conference room's record in the local database, so the wait
        // also covers UCDBConf, not just the row being on screen.
        run.waitFor("the room and its number", () -> scrolledTo(list, "Dial in at ten") && UCDBConf.getConfRoomByChatRoomId(main, conf) != null);
        row(list, "Dial in at ten").performLongClick();
        choose(main.getString(R.string.history_copy_number));
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied number is the room's number as known to the app, not the room's chat id.
        assertEquals("8002", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        run.waitFor("the customer's chat", () -> scrolledTo(list, "Mrs. Chen"));
        row(list, "Mrs. Chen").performClick();
        // The row click only records a started intent; run.show builds the chat screen from it.
        Activity chen = run.show(ChatRoomActivity.class, started(main, ChatRoomActivity.class));
        View history = chen.findViewById(R.id.wechatViewHistory);
        run.waitFor("the history button", history::isShown);
        history.performClick();
        ViewGroup log = chen.findViewById(R.id.historyListView);
        // The history list is filled after the button is shown, so the wait needs it visible and
        // holding carol's earlier message.
        run.waitFor("carol's session", () -> log.isShown() && AppRun.texts(log).contains("Alice will take it from here"));
    }

    /** C7 with AMap chosen: its nearby search is a web service this host can't reach; the screen outlives it and sends the fix. */
    @Test
    public void amapScreenOutlivesItsUnreachableNearbySearchAndSendsTheFix() throws Exception {
        bob = new Peer("bob", "bob123");
        Activity room = room(logIn("alice", "alice123"), BOB);
        // The map type is set before the location item is tapped, because it decides which map
        // screen the app starts.
        PreferencesUtil.setMapType(room, PreferencesUtil.MAP_TYPE_AMAP);
        // The position is set before the map screen exists, so the address lookup has a location
        // from the start.
        fixAt(31.2304, 121.4737);
        room.findViewById(R.id.chatRoomFuncItemLocation).performClick();
        Intent request = request(room).intent;
        Activity map = run.show(LocationCnActivity.class, request);
        TextView address = map.findViewById(R.id.addressView);
        run.waitFor("the address", () -> address.getText().length() > 0);
        // taskRunner is a private field of the map screen and stays null until the nearby search
        // starts, so both checks are needed before asking isDone.
        run.waitFor("the nearby search over", () -> ReflectionHelpers.getField(map, "taskRunner") != null
                && ReflectionHelpers.<TaskRunner>getField(map, "taskRunner").isDone());
        // Lets the main looper run whatever the finished search posted, so the list count is
        // final.
        run.idle();
        // The failed search leaves the nearby list empty, yet the screen stays usable.
        assertEquals(0, ((ListView) map.findViewById(R.id.nearbyTargetList)).getCount());
        map.findViewById(R.id.actionBtn).performClick();
        shadowOf(room).receiveResult(request, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        // Matched on the serialized props, where message_type 8 marks the location message that
        // arrives.
        run.waitFor("bob gets the place", () -> bob.find("ChatEvent", "\"message_type\":8") != null);
    }

    /** Long-presses bob's file and taps the menu entry. */
    private void onFile(ViewGroup list, String entry) {
        // The long press opens the message menu for bob's bubble only.
        bobsFile(list).performLongClick();
        choose(entry);
        // Runs the work the menu entry posted before the caller checks its effects.
        run.idle();
    }

    /** The bubble of bob's file on screen, or null: alice's own file of that name may be in the room too, from an earlier forward. */
    private static View bobsFile(ViewGroup list) {
        // Only the views on screen are searched; a bubble scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            // otherBubble exists only in rows of received messages, so alice's own copy of
            // handbook.txt is skipped. The first matching row wins.
            View bubble = list.getChildAt(i).findViewById(R.id.otherBubble);
            if (bubble != null && AppRun.texts(list.getChildAt(i)).contains("handbook.txt")) {
                return bubble;
            }
        }
        return null;
    }

    /** Waits for the screen to start an activity for this action (others started meanwhile are passed over). */
    private Intent sent(Activity from, String action) throws Exception {
        // A one-slot array lets the lambda store the match across polls.
        Intent[] found = new Intent[1];
        run.waitFor(action, () -> {
            Intent next;
            // Drains Robolectric's queue of started activities until one has the action. Intents
            // with other actions are consumed and lost, so an earlier menu entry's intent can't be
            // mistaken for this one.
            while (found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null) {
                // A mismatch leaves the slot null, so the loop keeps draining; a match ends it
                // through the found[0] == null check.
                found[0] = action.equals(next.getAction()) ? next : null;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
