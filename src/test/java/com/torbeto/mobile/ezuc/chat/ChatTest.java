/*
 * Runs end-to-end chat scenarios for alice's app under Robolectric: sending and receiving text
 * with read marks, the conversation list, starting chats and groups, files and photos, voice
 * messages, locations, the message menu, room information, do-not-disturb and customer sessions.
 * Peer objects are further connections to the same server that play bob, carol or alice on another
 * device; they send requests and record what the server pushes, which the tests search with find
 * by event type and a piece of text. The app is driven through its views, the latest dialog from
 * ShadowDialog and the menu chooser, and every asynchronous effect is awaited with run.waitFor on
 * the screen, the local database or a peer's received events. Screens opened for a result are
 * shown with run.show, and their results are handed back with receiveResult or answer, since
 * nothing delivers them otherwise.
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
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.AppRun;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.ChatRoomMember;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.contacthistory.ConnectionRetryActivity;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;
import com.torbeto.mobile.ezuc.chat.picker.Picture;
import com.torbeto.mobile.ezuc.chat.preview.PreviewImageActivity;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Chat jobs (C1–C11) from the start, against the company-server stand-in; bob is a second connection. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ChatBase {
    /** C3. */
    @Test
    public void sentTextReachesTheReceiverAndShowsItsReading() throws Exception {
        // bob connects before the room opens, so he is listening when alice sends.
        bob = new Peer("bob", "bob123");
        Activity room = room(logIn("alice", "alice123"), BOB);
        ((EditText) room.findViewById(R.id.edtTxt)).setText("Hello Bob");
        room.findViewById(R.id.btnSubmitChatMsg).performClick();
        run.waitFor("bob gets it", () -> bob.find("ChatEvent", "Hello Bob") != null);
        JSONObject event = bob.find("ChatEvent", "Hello Bob");
        // The event bob receives names alice's jid as sender, which shows the server routed it
        // from her login.
        assertEquals(ALICE, event.getJSONObject("data").getString("fromJid"));
        // The input box is emptied once the message is sent.
        assertEquals("", ((EditText) room.findViewById(R.id.edtTxt)).getText().toString());
        run.waitFor("the message on screen", () -> screen(room).contains("Hello Bob"));

        // bob marks the event read by its server id, which in turn makes the server tell alice.
        bob.send("chat.makeChatEventRead", new JSONObject().put("chatEventIds", event.getString("id")));
        String read = room.getString(R.string.chat_title_msg_read);
        // The read label is compared as the localized string, so the check follows the app's
        // resources.
        run.waitFor("the read mark", () -> screen(room).contains(read));
    }

    /** C4. */
    @Test
    public void receivedTextShowsAndIsMarkedRead() throws Exception {
        // Here the room is open before bob connects and writes, so the message comes in live.
        Activity room = room(logIn("alice", "alice123"), BOB);
        bob = new Peer("bob", "bob123");
        bob.send("chat.sendTextMsg", new JSONObject().put("receiverJid", ALICE).put("packetId", "bob-1").put("type", 0).put("content", "Hi Alice"));
        run.waitFor("the message on screen", () -> screen(room).contains("Hi Alice"));
        // Opening the screen marks the message read; bob learns of it through a DataChangeEvent
        // mentioning his packet id.
        run.waitFor("bob told it was read", () -> bob.find("DataChangeEvent", "bob-1") != null);
        // Exactly one reader, alice, is reported.
        assertEquals(1, bob.find("DataChangeEvent", "bob-1").getJSONObject("extra").getInt("readerCount"));
    }

    /** C1. */
    @Test
    public void conversationListOpensSearchesPinsAndDeletes() throws Exception {
        bob = new Peer("bob", "bob123");
        // Sent before alice logs in, so the list must show a message waiting from before.
        bob.send("chat.sendTextMsg", new JSONObject().put("receiverJid", ALICE).put("packetId", "bob-noon").put("type", 0).put("content", "Lunch at noon?"));
        Activity main = logIn("alice", "alice123");
        ViewGroup list = main.findViewById(R.id.recycleView);
        run.waitFor("bob's conversation", () -> AppRun.texts(list).contains("Lunch at noon?"));
        row(list, "Bob Lin").performClick();
        // The row click only queues a started intent, which is read directly and not shown.
        assertEquals(ChatRoomActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ((EditText) main.findViewById(R.id.inputSearch)).setText("noon");
        // The "found" label is formatted with a count of 1 for the single matching message.
        String found = main.getString(R.string.contact_history_msg_found, 1);
        run.waitFor("the message hit", () -> AppRun.texts(list).contains(found));
        // The message-hit row is taken as the list's last child.
        View hit = list.getChildAt(list.getChildCount() - 1);
        hit.performClick();
        // run.follow opens whatever activity main started last, which must be the message search
        // screen.
        Activity search = run.follow(main);
        assertTrue(search instanceof com.torbeto.mobile.ezuc.contacthistory.ChatMsgSearchActivity);
        run.waitFor("the hit in the search screen", () -> screen(search).contains("Lunch at noon?"));
        ((EditText) main.findViewById(R.id.inputSearch)).setText("");

        // Clearing the search must bring back the plain list before rows can be long-pressed
        // again.
        run.waitFor("the plain list", () -> !AppRun.texts(list).contains(found));
        row(list, "Bob Lin").performLongClick();
        choose(main.getString(R.string.history_on_top));
        // Pinning is checked in the local database, not on screen.
        run.waitFor("bob pinned", () -> UCDBChatRoom.getChatRoom(main, BOB).isOnTop());
        row(list, "Bob Lin").performLongClick();
        choose(main.getString(R.string.history_delete_one));
        // Deleting asks for confirmation, so the positive button of the newest dialog is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.positivebtn).performClick();
        run.waitFor("the conversation gone", () -> !AppRun.texts(list).contains("Bob Lin"));
    }

    /** C2. */
    @Test
    public void startsAOneToOneChatAndCreatesAGroup() throws Exception {
        Activity main = logIn("alice", "alice123");
        pickToChat(main, "Bob Lin");
        Activity chat = run.show(ChatRoomActivity.class, started(main, ChatRoomActivity.class));
        // The chat is keyed by bob's jid, passed in as the chatId extra.
        assertEquals(BOB, chat.getIntent().getStringExtra("chatId"));
        assertTrue(screen(chat).contains("Bob Lin"));

        // A new group's chat id begins with chatroom_, unlike a person's jid.
        assertTrue(groupWithBobAndCarol(main).getIntent().getStringExtra("chatId").startsWith("chatroom_"));
    }

    /** C5. */
    @Test
    public void sendsAFileAndAnImageAndOpensTheImage() throws Exception {
        bob = new Peer("bob", "bob123");
        ChatRoomActivity room = (ChatRoomActivity) room(logIn("alice", "alice123"), BOB);
        // The file is written to the cache directory and offered as a file Uri, as a file picker
        // would return.
        File notes = new File(room.getCacheDir(), "notes.txt");
        Files.writeString(notes.toPath(), "minutes of the meeting");
        room.findViewById(R.id.chatRoomFuncItemFile).performClick();
        // answer delivers this intent as the result of the file request just made.
        answer(room, new Intent().setData(Uri.fromFile(notes)));
        run.waitFor("bob gets the file", () -> bob.find("ChatEvent", "notes.txt") != null);
        // A download URL under /ucrm/ shows the file was uploaded to the server and not sent
        // inline.
        assertTrue(bob.find("ChatEvent", "notes.txt").getJSONObject("data").getString("fileDownloadURL").contains("/ucrm/"));

        File png = new File(room.getCacheDir(), "photo.png");
        // Writes a small PNG image, given as base64, so the app has a real image to compress.
        Files.write(png.toPath(), Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC"));
        room.findViewById(R.id.chatRoomFuncItemPhoto).performClick();
        // The negative choice takes the path whose result is a list of Picture objects; the
        // positive one, used in the next test, starts the camera instead.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativebtn).performClick();
        Picture picture = new Picture();
        picture.setUri(Uri.fromFile(png));
        picture.setLocalPath(png.getPath());
        picture.setDispName("photo.png");
        picture.setMimeType("image/png");
        picture.setSize(png.length());
        // The result mirrors what the picture picker returns: the chosen pictures under imageUri
        // and the media type image.
        answer(room, new Intent().putParcelableArrayListExtra("imageUri", new ArrayList<>(List.of(picture))).putExtra("mediaType", "image"));
        // The app sends a compressed JPEG under a derived name, so bob sees photo_compress.jpg
        // rather than photo.png.
        run.waitFor("bob gets the image", () -> bob.find("ChatEvent", "photo_compress.jpg") != null);

        RecyclerView list = room.findViewById(R.id.recycleview);
        // myNoBubbleImage is the view of alice's own image message; shown returns it once laid
        // out.
        run.waitFor("the image on screen", () -> shown(list, R.id.myNoBubbleImage) != null);
        shown(list, R.id.myNoBubbleImage).performClick();
        Intent viewer = started(room, ShowImagePagerActivity.class);
        // The viewer is opened for this chat, so it can page through the chat's images.
        assertEquals(BOB, viewer.getStringExtra("chatId"));
    }

    /** C5: Android may end and rebuild the chat screen while the camera app runs; the photo taken still goes to the preview. */
    @Test
    public void aPhotoTakenWhileTheChatWasRebuiltGoesToThePreview() throws Exception {
        ChatRoomActivity room = (ChatRoomActivity) room(logIn("alice", "alice123"), BOB);
        room.findViewById(R.id.chatRoomFuncItemPhoto).performClick();
        // The positive choice starts the camera with an output Uri the test can write to.
        ShadowDialog.getLatestDialog().findViewById(R.id.positivebtn).performClick();
        ShadowActivity.IntentForResult camera = request(room);
        byte[] photo = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
        // Writes the photo to the camera request's EXTRA_OUTPUT Uri, doing the camera app's part.
        try (OutputStream out = room.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(photo);
        }
        // Recreating the activity imitates Android ending the screen while the camera runs; the
        // new instance must still know where the photo went.
        Activity again = run.controller(room).recreate().get();
        // The camera returns no data intent, so the result can only rely on what the screen kept
        // across recreation.
        shadowOf(again).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        ArrayList<Picture> preview = started(again, PreviewImageActivity.class).getParcelableArrayListExtra("imageUri");
        // The preview's Picture size must equal the bytes written, proving it points at the
        // camera's file.
        assertEquals(photo.length, preview.get(0).getSize());
    }

    /**
     * C6. Recording: a take held 2 s and released on the button is encoded to MP3 (stubs/native over
     * LAME) and reaches bob as one; sliding off the button cancels a take. Playing: bob sends that MP3
     * back; it arrives without its content, which the app fetches (ChatEventDownloadController); it
     * then plays and is marked played on the server (alice's other connection is told).
     */
    @Test
    public void recordsAndCancelsAVoiceMessageAndPlaysOneReceived() throws Exception {
        // the microphone's part: a 440 Hz tone at 16 kHz, 16-bit stereo, as fast as a microphone gives it
        long[] frames = {0};
        // Robolectric's AudioRecord reads from this source, so the app records a generated tone
        // instead of silence.
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each frame is 4 bytes, a left and a right 16-bit sample; the condition writes
                // only whole frames. frames is an array so the anonymous class can advance the
                // count across calls.
                for (int i = offset; i + 3 < offset + size; i += 4, frames[0]++) {
                    // The sample phase is frame × 2π × 440 / 16000; at frame 40, for example, that
                    // is 2.2π, and the amplitude 8000 keeps it well inside the 16-bit range.
                    short s = (short) (8000 * Math.sin(frames[0] * 2 * Math.PI * 440 / 16000));
                    // Both channels get the same sample, low byte first, which is the
                    // little-endian PCM layout.
                    data[i] = data[i + 2] = (byte) s;
                    data[i + 1] = data[i + 3] = (byte) (s >> 8);
                }
                try {
                    // One second of this audio is 16000 × 4 = 64000 bytes, so sleeping size/64 ms
                    // paces reads to real time: a 3200-byte read sleeps 50 ms.
                    Thread.sleep(size / 64);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The full size is reported read every time.
                return size;
            }
        });
        bob = new Peer("bob", "bob123");
        ChatRoomActivity room = (ChatRoomActivity) room(logIn("alice", "alice123"), BOB);
        // The audio item swaps the input for the press-to-record pane.
        room.findViewById(R.id.chatRoomFuncItemAudio).performClick();
        run.idle();
        View pane = room.findViewById(R.id.recordbuttonpane);
        assertTrue(pane.isShown());
        String recording = room.getString(R.string.chat_audio_release_to_stop_record);
        // A press inside the pane at (1, 1) starts a take.
        pane.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        run.waitFor("the recording hint", () -> screen(room).contains(recording));
        // A real two-second wait, because the tone arrives at real-time pace and the take must be
        // long enough to send.
        Thread.sleep(2000);
        // Releasing inside the pane ends the take and sends it.
        pane.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 1));
        run.waitFor("bob told of the voice message", () -> bob.find("ChatEvent", "\"message_type\":6") != null);
        // The pushed event lacks the content, so bob asks the server for the event by id.
        bob.send("chat.getChatEventList", new JSONObject().put("ids", bob.find("ChatEvent", "\"message_type\":6").getString("id")));
        run.waitFor("its content", () -> bob.got.stream().anyMatch(o -> "chat.getChatEventList".equals(o.optString("type"))));
        String voice = bob.got.stream().filter(o -> "chat.getChatEventList".equals(o.optString("type"))).findFirst().get()
                .getJSONArray("data").getJSONObject(0).getJSONObject("data").getString("text");
        // The MIME decoder accepts line breaks that the encoded audio may contain.
        byte[] mp3 = Base64.getMimeDecoder().decode(voice);
        // An MP3 frame starts with 11 set sync bits: all of the first byte and the top three of
        // the second.
        assertTrue("an MP3 frame", (mp3[0] & 0xFF) == 0xFF && (mp3[1] & 0xE0) == 0xE0);

        pane.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        run.waitFor("the recording hint", () -> screen(room).contains(recording));
        // Releasing at (-50, -50), outside the pane, cancels the take instead of sending it.
        pane.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, -50, -50));
        run.waitFor("the button again", () -> screen(room).contains(room.getString(R.string.chat_audio_press_to_record)));

        // bob sends the recorded MP3 back as a voice message with a 2000 ms duration.
        bob.send("chat.sendTextMsg", new JSONObject().put("receiverJid", ALICE).put("packetId", "bob-voice").put("type", 6)
                .put("content", voice).put("duration", 2000));
        RecyclerView list = room.findViewById(R.id.recycleview);
        // The play mark shows once the message is listed, and the download progress disappears
        // once its content has been fetched.
        run.waitFor("the voice message fetched", () -> shown(list, R.id.otherPlayMark) != null && shown(list, R.id.otherDownloadProgress) == null);
        View mark = shown(list, R.id.otherPlayMark);
        // alice's other connection must exist before playback to receive the played notice.
        Peer aliceElsewhere = new Peer("alice", "alice123");
        ((View) list.findContainingItemView(mark)).findViewById(R.id.otherBubble).performClick();
        run.waitFor("the played mark gone", () -> !mark.isShown());
        long eventId = UCDBMessage.findMsgByPacketId(room, "bob-voice").getChatEventId();
        run.waitFor("played on the server", () -> aliceElsewhere.find("DataChangeEvent", "CHAT_EVENT_PLAYED") != null);
        // The notice's ids must be the server event id stored locally for bob's packet.
        assertEquals(String.valueOf(eventId), aliceElsewhere.find("DataChangeEvent", "CHAT_EVENT_PLAYED").getString("ids"));
        aliceElsewhere.close();
    }

    /** C7: With Google maps chosen in the chat settings (AMap's nearby search is a web service this host can't reach). */
    @Test
    public void sharesALocationFromTheMapScreen() throws Exception {
        bob = new Peer("bob", "bob123");
        Activity room = room(logIn("alice", "alice123"), BOB);
        PreferencesUtil.setMapType(room, PreferencesUtil.MAP_TYPE_GOOGLE);
        room.findViewById(R.id.chatRoomFuncItemLocation).performClick();
        Intent request = request(room).intent;
        // The started class depends on the chosen map type, so it is read from the request.
        Activity map = run.show(Class.forName(request.getComponent().getClassName()).asSubclass(Activity.class), request);
        // Here the position is set after the map screen is created, so the screen must take up a
        // later fix.
        fixAt(25.033, 121.565);
        TextView address = map.findViewById(R.id.addressView);
        run.waitFor("the address", () -> address.getText().length() > 0);
        map.findViewById(R.id.actionBtn).performClick();
        // Tapping the action button finishes the map screen with the place as its result.
        assertTrue(map.isFinishing());
        shadowOf(room).receiveResult(request, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        run.waitFor("bob gets the place", () -> bob.find("ChatEvent", "121.565") != null);
        JSONObject props = bob.find("ChatEvent", "121.565").getJSONObject("data").getJSONObject("props");
        assertEquals(8, props.getInt("message_type"));
        // The latitude survives the round trip within 1e-6.
        assertEquals(25.033, props.getDouble("latitude"), 1e-6);
    }

    /** C8, once a group exists (its notices carry no message id). */
    @Test
    public void messageMenuCopiesRecallsDeletesAndListsReaders() throws Exception {
        bob = new Peer("bob", "bob123");
        Activity main = logIn("alice", "alice123");
        // The group is created first, so its notices, which carry no message id, are already in
        // the data before the menu is used.
        groupWithBobAndCarol(main);
        Activity room = room(main, BOB);
        ViewGroup list = room.findViewById(R.id.recycleview);
        for (String text : new String[]{"Copy me", "Recall me", "Delete me"}) {
            say(room, text);
        }
        // Messages are sent in order, so once bob has the last one and it is on screen, all three
        // are there.
        run.waitFor("all on screen", () -> bob.find("ChatEvent", "Delete me") != null && AppRun.texts(list).contains("Delete me"));

        // The long press goes to the bubble, not the row, because the bubble owns the message
        // menu.
        row(list, "Copy me").findViewById(R.id.myBubble).performLongClick();
        choose(room.getString(R.string.common_btn_copy));
        ClipboardManager clipboard = (ClipboardManager) room.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row(list, "Recall me").findViewById(R.id.myBubble).performLongClick();
        choose(room.getString(R.string.common_btn_recall));
        // A recall reaches bob as a DataChangeEvent of type CHAT_MSG_RECALL.
        run.waitFor("bob told of the recall", () -> bob.find("DataChangeEvent", "CHAT_MSG_RECALL") != null);
        run.waitFor("the recalled message gone", () -> !screen(room).contains("Recall me"));

        row(list, "Delete me").findViewById(R.id.myBubble).performLongClick();
        choose(room.getString(R.string.common_btn_delete));
        ShadowDialog.getLatestDialog().findViewById(R.id.positivebtn).performClick();
        run.waitFor("the deleted message gone", () -> !screen(room).contains("Delete me"));
        // Waits until getRemoteMarkNotFinishList for 8 is empty, meaning the pending deletion has
        // been carried out on the server.
        run.waitFor("the delete done on the server", () -> UCDBRemoteMark.getRemoteMarkNotFinishList(room, 8).isEmpty());
        Peer aliceElsewhere = new Peer("alice", "alice123");
        // Asks the server for alice's history from event 0, up to 1000 events, as a later login
        // would.
        aliceElsewhere.send("chat.getOldChatEvent", new JSONObject().put("lastChatEventId", 0).put("pageSize", 1000));
        // The empty text matches any reply of this type, so this waits for the reply itself.
        run.waitFor("the history a next login imports", () -> aliceElsewhere.find("chat.getOldChatEvent", "") != null);
        // The reply is already stored, so the connection can close before the checks.
        aliceElsewhere.close();
        assertTrue(aliceElsewhere.find("chat.getOldChatEvent", "Copy me") != null);
        // A deleted message must be missing from the server's history, not only from the screen.
        assertTrue(aliceElsewhere.find("chat.getOldChatEvent", "Delete me") == null);

        bob.send("chat.makeChatEventRead", new JSONObject().put("chatEventIds", bob.find("ChatEvent", "Copy me").getString("id")));
        // Waits on the row itself, since the read label has to appear on that message.
        run.waitFor("the read mark", () -> AppRun.texts(row(list, "Copy me")).contains(room.getString(R.string.chat_title_msg_read)));
        row(list, "Copy me").findViewById(R.id.myBubble).performLongClick();
        choose(room.getString(R.string.chat_fun_show_read_unread_details));
        Activity readers = run.show(MsgReadUnreadInformationActivity.class, started(room, MsgReadUnreadInformationActivity.class));
        // The readers screen loads its list later, so it is polled for bob's name.
        run.waitFor("bob among the readers", () -> screen(readers).contains("Bob Lin"));
    }

    /** C9. */
    @Test
    public void roomInformationRenamesMutesChangesMembersAndLeaves() throws Exception {
        bob = new Peer("bob", "bob123");
        Activity main = logIn("alice", "alice123");
        Activity group = groupWithBobAndCarol(main);
        // The group's jid, read from the screen's intent, is the key for every database check
        // below.
        String roomJid = group.getIntent().getStringExtra("chatId");
        group.findViewById(R.id.moreBtn).performClick();
        // The information screen is started for a result, so it is shown from the recorded
        // request.
        ShadowActivity.IntentForResult request = request(group);
        Activity info = run.show(ChatRoomInformationActivity.class, request.intent);

        info.findViewById(R.id.chatroomInfoRenameButton).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit)).setText("Lunch Club");
        ShadowDialog.getLatestDialog().findViewById(R.id.positivebtn).performClick();
        run.waitFor("bob sees the new name", () -> bob.find("ChatEvent", "Lunch Club") != null);
        // The new subject is checked in the local database once the server has confirmed it.
        run.waitFor("the new name", () -> "Lunch Club".equals(UCDBChatRoom.getChatRoom(main, roomJid).getSubject()));

        info.findViewById(R.id.chatroomenablenotify).performClick();
        // The notify switch toggles; since the test expects it to turn notifications off, they
        // start on.
        run.waitFor("notifications off", () -> UserDatabaseManager.isDisableNotification(main, roomJid));

        GridView grid = info.findViewById(R.id.gridview_participants);
        // Tapping the minus item switches the grid into remove mode, where members carry a kick
        // flag.
        grid.performItemClick(null, find(grid, action("[minus]")), 0);
        // Matches carol's member entry only once it has its kick flag, that is, once remove mode
        // has redrawn the grid.
        Predicate<Object> carol = o -> o instanceof ChatRoomMember && CAROL.equals(((ChatRoomMember) o).getJid()) && ((ChatRoomMember) o).isKickFlag();
        run.waitFor("the remove marks", () -> find(grid, carol) >= 0);
        grid.performItemClick(null, find(grid, carol), 0);
        // Removing a member asks for confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.positivebtn).performClick();
        run.waitFor("carol removed", () -> !UCDBChatRoom.findChatRoomParticipants(main, roomJid).contains(CAROL));

        // A second tap on minus leaves remove mode, after which the plus item is back.
        grid.performItemClick(null, find(grid, action("[minus]")), 0);
        run.waitFor("the add button", () -> find(grid, action("[plus]")) >= 0);
        grid.performItemClick(null, find(grid, action("[plus]")), 0);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult invite = request(info);
        Activity picker = run.show(SelectContactsActivity.class, invite.intent);
        pick(picker, "Carol Wu");
        shadowOf(info).receiveResult(invite.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        run.waitFor("carol back", () -> UCDBChatRoom.findChatRoomParticipants(main, roomJid).contains(CAROL));

        info.findViewById(R.id.chatroomInfoAddMyFavorite).performClick();
        // Favourites are checked with kind 3 for this room's jid.
        run.waitFor("a favourite", () -> ContactManager.isInMyFavorite(main, roomJid, 3));

        info.findViewById(R.id.chatroomInfoExitChatRoom).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positivebtn).performClick();
        // Leaving both finishes the screen and drops the room from the local database.
        run.waitFor("the room left", () -> info.isFinishing() && UCDBChatRoom.getChatRoom(main, roomJid) == null);
        // Other members are told through a notifyRoomMemberRemoved event.
        run.waitFor("bob told", () -> bob.find("ChatEvent", "notifyRoomMemberRemoved") != null);
    }

    /** C10. */
    @Test
    public void doNotDisturbTurnsOnAndOffAndTheRetryScreenShowsTheConnection() throws Exception {
        Activity main = logIn("alice", "alice123");
        // The menu offers a switch-on or switch-off entry according to the server's state, so that
        // state must be fetched first.
        run.waitFor("the DND state", () -> WebAgent.isDNDFetched);
        TextView title = main.findViewById(R.id.mainTitle);
        menu(main, main.getString(R.string.fun_title_switch_dnd_on));
        // Index 2 of getCompoundDrawables is the right-hand drawable, where the title shows that
        // DND is on.
        run.waitFor("DND on", () -> PreferencesUtil.isDndOn(main) && title.getCompoundDrawables()[2] != null);
        menu(main, main.getString(R.string.fun_title_switch_dnd_off));
        run.waitFor("DND off", () -> !PreferencesUtil.isDndOn(main) && title.getCompoundDrawables()[2] == null);

        main.findViewById(R.id.imgStatus).performClick();
        // The status icon starts the retry screen for a result, and it must report the server
        // connected.
        Activity retry = run.show(ConnectionRetryActivity.class, request(main).intent);
        run.waitFor("the server connected", () -> screen(retry).contains(retry.getString(R.string.conn_label_stat_connected)));
    }

    /** C11. */
    @Test
    public void customerChatsSetALevelCloseAndTransfer() throws Exception {
        // alice connects before bob logs in, so she is listening when the customer is passed to
        // her.
        Peer alice = new Peer("alice", "alice123");
        Activity main = logIn("bob", "bob123");
        RecyclerView list = main.findViewById(R.id.recycleView);
        // scrolledTo brings the customer's row into view, since the list may not show it at first.
        run.waitFor("the customer's chat", () -> scrolledTo(list, "Mr. Wang"));
        row(list, "Mr. Wang").performClick();
        Activity wang = run.show(ChatRoomActivity.class, started(main, ChatRoomActivity.class));
        run.waitFor("the customer's message", () -> screen(wang).contains("Where is my order?"));
        // The chat screen's first customer action leads to the customer information screen.
        Activity info = customerScreen(wang, 0);
        info.findViewById(R.id.textLV).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, 2, 2);
        run.waitFor("level 3", () -> CustomerManager.getCustomerInfo(main, "wx_wang").getLevel() == 3);
        // The information screen is finished by hand, so the next customer screen starts from the
        // chat.
        info.finish();

        Activity close = customerScreen(wang, 1);
        close.findViewById(R.id.category1).performClick();
        // A category must be picked before the session can be closed or transferred.
        choose("Orders");
        tapText(close, close.getString(R.string.common_btn_close));
        // The closed session is read from the local customer record.
        run.waitFor("the session closed", () -> CustomerManager.getCustomerInfo(main, "wx_wang").isSessionClose());

        run.waitFor("the other customer's chat", () -> scrolledTo(list, "Ms. Lee"));
        row(list, "Ms. Lee").performClick();
        Activity lee = run.show(ChatRoomActivity.class, started(main, ChatRoomActivity.class));
        Activity transfer = customerScreen(lee, 2);
        transfer.findViewById(R.id.category1).performClick();
        choose("Orders");
        transfer.findViewById(R.id.transfer_to).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, 2, 2);
        ShadowActivity.IntentForResult request = request(transfer);
        Activity picker = run.show(SelectContactsActivity.class, request.intent);
        pick(picker, "Alice Chen");
        shadowOf(transfer).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Lets the returned pick settle on the transfer screen before the transfer button is
        // tapped.
        run.idle();
        tapText(transfer, transfer.getString(R.string.layout_b_transfer));
        run.waitFor("alice gets the customer", () -> alice.find("DataChangeEvent", "wx_lee") != null);
        // Once transferred, bob's copy of the customer record is no longer valid.
        run.waitFor("no longer bob's", () -> !CustomerManager.isValid(main, CustomerManager.getCustomerInfo(main, "wx_lee")));
        // Closes alice's extra connection at the end of the test.
        alice.close();
    }
}
