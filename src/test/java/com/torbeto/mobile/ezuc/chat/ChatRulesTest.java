/*
 * Checks edge cases the chat features depend on: unread counts and read receipts, a blank room
 * name being rejected, the map screen cancelling when it has no fix, and the pressed look of a
 * message bubble. Each test logs in through ChatBase, sends from another account through a Peer,
 * and polls screen text or state with run.waitFor. leave replays the lifecycle Android runs when
 * the user backs out of a chat, so that the main list reloads.
 */
package com.torbeto.mobile.ezuc.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbeto.mobile.ezuc.AppRun;
import com.torbeto.mobile.ezuc.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rules and error paths the chat jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest extends ChatBase {

    /** The user leaves the chat screen: Android pauses and ends it and resumes the main screen. */
    private void leave(Activity room, Activity main) throws Exception {
        // The room goes first, so what it writes on pause exists before main's resume reloads; the
        // final idle runs the queued reload work.
        run.controller(room).pause().stop().destroy();
        run.controller(main).pause().resume();
        run.idle();
    }

    @Test
    public void unreadMessagesAreCountedUntilTheChatIsOpened() throws Exception {
        Activity main = logIn("alice", "alice123");
        ViewGroup list = main.findViewById(R.id.recycleView);
        // The Peer is also kept in bob so that tearDown closes it, though it is logged in as
        // carol.
        Peer carol = bob = new Peer("carol", "carol123");
        for (String id : new String[]{"carol-u1", "carol-u2"}) {
            // Two texts with distinct packet ids, used again later to find carol's read receipts.
            carol.send("chat.sendTextMsg", new JSONObject().put("receiverJid", ALICE).put("packetId", id).put("type", 0).put("content", "Unread " + id));
        }
        // All three must hold at once: the newer message is listed, carol's badge reads "2", and
        // the badge is visible.
        run.waitFor("two unread", () -> AppRun.texts(list).contains("Unread carol-u2") && "2".contentEquals(((TextView) row(list, "Carol Wu").findViewById(R.id.txtAmount)).getText())
                && row(list, "Carol Wu").findViewById(R.id.txtAmount).isShown());
        Activity room = room(main, CAROL);
        run.waitFor("both shown", () -> screen(room).contains("Unread carol-u2"));
        // Opening the chat must send carol a DataChangeEvent naming each packet id.
        run.waitFor("carol told both were read", () -> carol.find("DataChangeEvent", "carol-u1") != null && carol.find("DataChangeEvent", "carol-u2") != null);
        leave(room, main);
        // After leaving, carol's row is still listed, but its badge is hidden rather than showing
        // zero.
        run.waitFor("no unread left", () -> AppRun.texts(list).contains("Carol Wu") && !row(list, "Carol Wu").findViewById(R.id.txtAmount).isShown());
    }

    @Test
    public void aRoomNeedsANameAndTheMapSendsNothingWithoutAFix() throws Exception {
        Activity main = logIn("alice", "alice123");
        pickToChat(main, "Bob Lin", "Carol Wu");
        Activity group = run.show(ChatRoomActivity.class, started(main, ChatRoomActivity.class));
        group.findViewById(R.id.moreBtn).performClick();
        // On a group room, moreBtn starts the info screen for a result, which is shown from the
        // requested intent.
        Activity info = run.show(ChatRoomInformationActivity.class, request(group).intent);
        info.findViewById(R.id.chatroomInfoRenameButton).performClick();
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.edit);
        // Three spaces count as empty: the positive button sets the error on the field and leaves
        // the dialog open.
        name.setText("   ");
        ShadowDialog.getLatestDialog().findViewById(R.id.positivebtn).performClick();
        assertEquals(info.getString(R.string.chatroom_validation_empty), String.valueOf(name.getError()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // fixAt is never called, so the map has no fix; actionBtn then finishes it with
        // RESULT_CANCELED and no data.
        Activity map = run.show(LocationActivity.class, new android.content.Intent(info, LocationActivity.class));
        map.findViewById(R.id.actionBtn).performClick();
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(map).getResultCode());
        assertNull(shadowOf(map).getResultIntent());
    }

    @Test
    public void aPressedBubbleTurnsBackWhenTheListTakesTheTouch() throws Exception {
        Activity room = room(logIn("alice", "alice123"), BOB);
        bob = new Peer("bob", "bob123");
        bob.send("chat.sendTextMsg", new JSONObject().put("receiverJid", ALICE).put("packetId", "bob-press").put("type", 0).put("content", "Press me"));
        RecyclerView list = room.findViewById(R.id.recycleview);
        run.waitFor("the message on screen", () -> shown(list, R.id.otherContent) != null && screen(room).contains("Press me"));
        TextView text = (TextView) shown(list, R.id.otherContent);
        View bubble = ((View) list.findContainingItemView(text)).findViewById(R.id.otherBubble);
        // One pixel inside the text's total padding, so the touch lands on the text itself.
        float x = text.getTotalPaddingLeft() + 1;
        float y = text.getTotalPaddingTop() + 1;
        text.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // ACTION_DOWN on the text switches the enclosing bubble to greendialog_click, checked
        // through the drawable's resource id.
        assertEquals(R.drawable.greendialog_click, shadowOf(bubble.getBackground()).getCreatedFromResId());
        // ACTION_CANCEL, which the list sends when it takes over the touch, must restore
        // greendialog.
        text.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, x, y));
        assertEquals(R.drawable.greendialog, shadowOf(bubble.getBackground()).getCreatedFromResId());
    }
}
