/*
 * Tests composing in a chat room beyond plain text, using ChatBase's helpers, and checks what
 * reaches a second live connection (Peer) or the message database. panel taps a tab button and
 * polls until the ViewPager's first page holds a GridView whose first item's content passes a
 * predicate. That check is how emoticon pages are told from sticker pages. The tests cover a reply
 * that carries a mention and an emoticon, then a sticker; a draft saved on leaving and restored;
 * bracketed plain text; and resending a refused message.
 */
package com.torbeto.mobile.ezuc.chat;

import static com.torbeto.mobile.ezuc.AppRun.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.torbeto.mobile.ezuc.AppRun;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.manager.ContactManager;

import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** C3 beyond plain text: replies with a mention and an emoticon, stickers, drafts, and a refused message sent again. */
@RunWith(RobolectricTestRunner.class)
public class ChatComposeTest extends ChatBase {
    /**
     * Used only as the receiver in the resend test.
     */
    private static final String DAVE = "dave@ucvendor.example";

    /** Opens the emoticon panel (or switches its tab) and returns its first page once it shows items of that kind. */
    private GridView panel(Activity room, int tab, Predicate<String> kind) throws Exception {
        room.findViewById(tab).performClick();
        ViewPager pager = room.findViewById(R.id.selectItemPager);
        GridView[] grid = new GridView[1];
        run.waitFor("the panel's items", () -> {
            // Right after the tap the pager can still be empty; grid then stays null and the poll
            // goes on instead of failing.
            grid[0] = pager.getChildCount() == 0 ? null : pager.getChildAt(0).findViewById(R.id.grid);
            // Only item 0's content is tested, e.g. startsWith("emo") for emoticons and
            // endsWith(".png") for stickers, so a page that still shows the other kind keeps the
            // wait going.
            return grid[0] != null && grid[0].getCount() > 0 && kind.test(((ContentValues) grid[0].getItemAtPosition(0)).getAsString("content"));
        });
        return grid[0];
    }

    @Test
    public void aReplyWithAMentionAndAnEmoticonAndAStickerReachTheRoom() throws Exception {
        bob = new Peer("bob", "bob123");
        Activity main = logIn("alice", "alice123");
        Activity group = groupWithBobAndCarol(main);
        String roomJid = group.getIntent().getStringExtra("chatId");
        // bob posts into the group from his own connection with packetId bob-agenda, the id the
        // reply must later refer to.
        bob.send("multiChat.sendRoomTextMsg", new JSONObject().put("roomJid", roomJid).put("packetId", "bob-agenda").put("type", 0).put("content", "Agenda?"));
        ViewGroup list = group.findViewById(R.id.recycleview);
        run.waitFor("bob's message", () -> AppRun.texts(list).contains("Agenda?"));
        // A long-press on the other side's bubble opens the message menu; choosing Reply puts the
        // room into reply mode for the next send.
        row(list, "Agenda?").findViewById(R.id.otherBubble).performLongClick();
        choose(group.getString(R.string.common_btn_reply));
        GridView emoticons = panel(group, R.id.btnEmoButton, c -> c.startsWith("emo"));

        EditText input = group.findViewById(R.id.edtTxt);
        // Typing @ makes the room start the contact picker for a result; the picker's own result
        // code and intent are then handed back, as Android would.
        input.append("@");
        ShadowActivity.IntentForResult request = request(group);
        Activity picker = run.show(SelectContactsActivity.class, request.intent);
        pick(picker, "Bob Lin");
        shadowOf(group).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The expected box text is "@", then the contact's short name from ContactManager, then
        // one space.
        String mention = "@" + ContactManager.getContactShortName(group, ContactManager.getContact(group, BOB)) + " ";
        run.waitFor("the name after the @", () -> input.getText().toString().equals(mention));
        input.append("see ");
        emoticons.performItemClick(null, 0, 0);
        String typed = input.getText().toString();
        // Tapping the first emoticon appends its code, so the box reads the mention plus "see
        // [emo001]".
        assertEquals(mention + "see [emo001]", typed);
        group.findViewById(R.id.btnSubmitChatMsg).performClick();
        // The reply is found in bob's ChatEvent stream by its emoticon code; its text must equal
        // the box exactly.
        run.waitFor("bob gets the reply", () -> bob.find("ChatEvent", "[emo001]") != null);
        JSONObject reply = bob.find("ChatEvent", "[emo001]").getJSONObject("data");
        assertEquals(typed, reply.getString("text"));
        // refPacketId equal to bob-agenda shows the reply mode reached the sent message.
        assertEquals("bob-agenda", reply.getJSONObject("props").getString("refPacketId"));

        GridView stickers = panel(group, R.id.sticker, c -> c.endsWith(".png"));
        // The sticker is sent by the tap alone, with no send button, and is found as "[sticker:"
        // plus the item's content plus "]".
        String sticker = "[sticker:" + ((ContentValues) stickers.getItemAtPosition(0)).getAsString("content") + "]";
        stickers.performItemClick(null, 0, 0);
        run.waitFor("bob gets the sticker", () -> bob.find("ChatEvent", sticker) != null);
        // Reply mode ended with the first send: the sticker's props have no refPacketId.
        assertFalse(bob.find("ChatEvent", sticker).getJSONObject("data").getJSONObject("props").has("refPacketId"));
    }

    /**
     * The list is reloaded when the main screen resumes; the draft is written when the chat pauses, which
     * Android does first when the user leaves the chat.
     */
    @Test
    public void aDraftShowsInTheListAndComesBackWhenTheChatReopens() throws Exception {
        Activity main = logIn("alice", "alice123");
        Activity room = room(main, BOB);
        // once the emoticons are loaded: the draft restore that follows their loading empties the box
        panel(room, R.id.btnEmoButton, c -> true);
        // Only "Hello Bob" is sent; the appended text stays in the box as the draft.
        say(room, "Hello Bob");
        ((EditText) room.findViewById(R.id.edtTxt)).append("See you at noon");
        // The order matters: the room's pause writes the draft before main's resume reloads the
        // list.
        run.controller(room).pause().stop().destroy();
        run.controller(main).pause().resume();
        ViewGroup list = main.findViewById(R.id.recycleView);
        // The row must show the bracketed chat_msg_type_draft label and the draft text together.
        String draft = "[" + main.getString(R.string.chat_msg_type_draft) + "]";
        run.waitFor("the draft in the list", () -> AppRun.texts(list).contains(draft) && AppRun.texts(list).contains("See you at noon"));

        Activity again = room(main, BOB);
        EditText box = again.findViewById(R.id.edtTxt);
        // The reopened room's box must hold exactly the draft text.
        run.waitFor("the draft back in the box", () -> "See you at noon".equals(box.getText().toString()));
    }

    /** Brackets round a word that names no emoticon are plain text: the message shows as typed. */
    @Test
    public void aBracketedWordThatNamesNoEmoticonShowsAsTyped() throws Exception {
        Activity room = room(logIn("alice", "alice123"), BOB);
        // "[emo]" has the bracket form but names no emoticon, and it must stay literal in the
        // shown text.
        say(room, "Meet in room [emo]");
        run.waitFor("the message on screen", () -> screen(room).contains("Meet in room [emo]"));
    }

    /** The stand-in refuses messages to a locked account; the resend sends a new copy in place of the failed one. */
    @Test
    public void aRefusedMessageIsMarkedFailedAndSentAgain() throws Exception {
        Activity room = room(logIn("alice", "alice123"), DAVE);
        ViewGroup list = room.findViewById(R.id.recycleview);
        say(room, "Are you there?");
        // Both the stored status "E" and a shown failed icon are required; a resent copy is later
        // expected to end in "E" too.
        run.waitFor("the failed mark", () -> "E".equals(UCDBMessage.findLastMsg(room, DAVE, 0).getStatus()) && shown(list, R.id.myMessageFailed) != null);
        // Kept so its packet id can be compared after the resend.
        Message failed = UCDBMessage.findLastMsg(room, DAVE, 0);

        shown(list, R.id.myMessageFailed).performClick();
        // Tapping the failed icon opens a dialog whose neutral button is the resend choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.neutralbtn).performClick();
        run.waitFor("a new copy sent and answered", () -> {
            Message last = UCDBMessage.findLastMsg(room, DAVE, 0);
            // The resend is done once the latest message to dave has a new packet id and has again
            // reached status "E".
            return last != null && !last.getPacketId().equals(failed.getPacketId()) && "E".equals(last.getStatus());
        });
        assertEquals("Are you there?", UCDBMessage.findLastMsg(room, DAVE, 0).getContent());
        // Looking up the old packet id gives null, so the new copy replaced the failed one rather
        // than adding to it.
        assertNull(UCDBMessage.findMsgByPacketId(room, failed.getPacketId()));
    }
}
