/*
 * Drives the bulletin board through AppRun and the Screen helpers, as a user would, and checks
 * each result on screen or in the app's database. Each test first calls openBoard, which waits
 * until both known titles are listed and bulletin 1's content has been fetched. The first test
 * filters by search text and by the sort popup. The second opens a bulletin, marks it, opens its
 * attachment in a registered viewer, and forwards it to a chat, reading the sent file name back
 * from the Message table.
 */
package com.torbeto.mobile.ezuc.bulletin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import com.torbeto.mobile.ezuc.AppRun;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.Screen;
import com.torbeto.mobile.ezuc.db.UCDBBulletin;
import com.torbeto.mobile.ezuc.db.UCDBHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs E3 and E4: the bulletin board and reading a bulletin, against the company-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BulletinTest {
    /**
     * The search step expects the lower-case term friday to hit only CLOSED, so the filter must
     * ignore case.
     */
    private static final String WELCOME = "Welcome to the new system";
    private static final String CLOSED = "Office closed on Friday";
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
    public void theBoardShowsAllUnreadOrMarkedBulletinsAndFindsOne() throws Exception {
        Activity main = openBoard("bob", "bob123");
        View screen = main.getWindow().getDecorView();
        EditText search = main.findViewById(R.id.inputSearch);
        search.setText("friday");
        // Both halves are polled together: WELCOME must be gone while CLOSED is still shown.
        run.waitFor("the hit", () -> Screen.find(screen, WELCOME) == null && Screen.find(screen, CLOSED) != null);
        search.setText("");
        run.waitFor("all again", () -> Screen.find(screen, WELCOME) != null);

        // None of bob's bulletins is marked yet, so the Marked sort shows the
        // bulletin_no_marked_data text instead of rows.
        sortBy(main, "Marked");
        run.waitFor("no marked ones", () -> Screen.find(screen, main.getString(R.string.bulletin_no_marked_data)) != null);
        sortBy(main, "Unread");
        run.waitFor("the unread ones", () -> Screen.find(screen, WELCOME) != null && Screen.find(screen, CLOSED) != null);
    }

    @Test
    public void aReadBulletinIsMarkedAndItsFileOpensAndIsForwarded() throws Exception {
        // Registers a viewer activity with an ACTION_VIEW filter for text/plain, so the
        // attachment's view intent resolves to an activity.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(run.app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(run.app.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        Activity main = openBoard("alice", "alice123");
        Screen.tap(run, main.getWindow().getDecorView(), WELCOME, false);
        Activity detail = run.follow(main);
        View screen = detail.getWindow().getDecorView();
        assertNotNull(Screen.find(screen, "Please read the handbook attached to this bulletin."));
        assertTrue(UCDBBulletin.getBulletinHeader(detail, 1).isRead());
        TextView unread = detail.findViewById(R.id.unreadCountBtn);
        // Opening bulletin 1 leaves one of the two bulletins unread, so the detail screen's
        // counter must read 1.
        run.waitFor("one bulletin left unread", () -> "1".contentEquals(unread.getText()));

        detail.findViewById(R.id.markStatusImg).performClick();
        // Checked straight from the database with no wait, so the mark must be stored by the click
        // itself.
        assertTrue(UCDBBulletin.getBulletinHeader(detail, 1).isMark());

        // The attachment row shows the file name followed by more text, so the full line is found
        // by its prefix before it is tapped.
        String file = Screen.lineStartingWith(screen, "handbook.txt");
        Screen.tap(run, screen, file, false);
        run.waitFor("the viewer", () -> shadowOf(detail).peekNextStartedActivity() != null);
        // The started intent carries the view intent in EXTRA_INTENT, and that inner intent's type
        // is checked.
        Intent view = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", view.getType());

        Screen.tap(run, screen, file, true);
        Screen.tap(run, Screen.dialog(), detail.getString(R.string.common_btn_forward), false);
        // The fifth entry of picker_options_chat_forward is the one expected to start a picker for
        // a result.
        Screen.tap(run, Screen.dialog(), detail.getResources().getStringArray(R.array.picker_options_chat_forward)[4], false);
        Intent picker = shadowOf(detail).getNextStartedActivityForResult().intent;
        Bundle chosen = new Bundle();
        chosen.putStringArrayList("jidList", new ArrayList<>(List.of("bob@ucvendor.example")));
        // Replies as the picker would: RESULT_OK with a jidList that holds bob's chat address.
        shadowOf(detail).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtras(chosen));
        run.waitFor("the forwarded file", () -> "handbook.txt".equals(sentFile(detail, "bob@ucvendor.example")));
    }

    private Activity openBoard(String account, String password) throws Exception {
        Activity main = run.logIn(account, password);
        main.findViewById(R.id.btn_bulletin_layout).performClick();
        View screen = main.getWindow().getDecorView();
        run.waitFor("the bulletins", () -> Screen.find(screen, WELCOME) != null && Screen.find(screen, CLOSED) != null
                && UCDBBulletin.getBulletinDetail(main, 1).getContent() != null);
        return main;
    }

    private void sortBy(Activity main, String mode) {
        main.findViewById(R.id.sortBtn).performClick();
        // idle lets the sort popup appear, so that lastWindow returns it as the newest window.
        run.idle();
        Screen.tap(run, Screen.lastWindow(), mode, false);
    }

    /** The name of the last file this account sent to the chat, "" before one. */
    private static String sentFile(Activity a, String chat) {
        // Newest id first, and only rows in this chat that have a file name; an empty cursor gives
        // "".
        try (Cursor c = UCDBHelper.getInstance(a).getReadableDatabase()
                .rawQuery("SELECT fileName FROM Message WHERE chatRoomId=? AND fileName IS NOT NULL ORDER BY id DESC", new String[]{chat})) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }
}
