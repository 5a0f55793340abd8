package com.torbeto.mobile.ezuc.chat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbeto.mobile.ezuc.AppRun;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.ChatRoomAction;
import com.torbeto.mobile.ezuc.addressbook.BaseSearchableAddressBook;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.manager.task.ChatEventController;
import com.torbeto.mobile.ezuc.util.AppUtils;

import java.util.ArrayList;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** What the chat tests share: the app from its start, bob as a second connection, and the taps they use. */
abstract class ChatBase {
    static final String ALICE = "alice@ucvendor.example";
    static final String BOB = "bob@ucvendor.example";
    static final String CAROL = "carol@ucvendor.example";
    AppRun run;
    Peer bob;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        shadowOf(run.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
    }

    @After
    public void tearDown() {
        if (bob != null) {
            bob.close();
        }
        run.close();
    }

    /** Logs in; when the app offers to import the chat history, takes all of it; waits until it is synced. */
    Activity logIn(String account, String password) throws Exception {
        Activity main = run.logIn(account, password);
        String offer = main.getString(R.string.init_data_option_title);
        run.waitFor("the chat history", () -> {
            if (AppRun.dialogTexts().startsWith(offer)) {
                ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
                list.performItemClick(null, list.getCount() - 1, 0);
            }
            return ChatEventController.getInstance(null).isActive();
        });
        return main;
    }

    Activity room(Activity main, String chatId) throws Exception {
        AppUtils.startChat(main, chatId, null);
        return run.show(ChatRoomActivity.class, started(main, ChatRoomActivity.class));
    }

    static String screen(Activity a) {
        return AppRun.texts(a.getWindow().getDecorView());
    }

    /** The row of a list on screen that shows the text. */
    static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " is not in the list: " + AppRun.texts(list));
    }

    /** Picks the contacts in the contact picker, by searching each name and tapping it, and taps OK. */
    void pick(Activity picker, String... names) throws Exception {
        ExpandableListView list = ((BaseSearchableAddressBook<?>) picker).getListView();
        for (String name : names) {
            ((EditText) picker.findViewById(R.id.inputSearch)).setText(name);
            run.waitFor(name + " in the picker", () -> {
                for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
                    list.expandGroup(g);
                }
                return AppRun.texts(list).contains(name);
            });
            View row = row(list, name);
            list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
        }
        picker.findViewById(R.id.submitBtn).performClick();
    }

    /** Taps the title bar's add button and its chat entry, picks the contacts and returns them as Android would. */
    void pickToChat(Activity main, String... names) throws Exception {
        menu(main, main.getString(R.string.fun_title_init_chat));
        ShadowActivity.IntentForResult request = request(main);
        Activity picker = run.show(SelectContactsActivity.class, request.intent);
        pick(picker, names);
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        run.idle();
    }

    /** Creates a group with bob and carol from the main screen and shows it once the server has made it. */
    Activity groupWithBobAndCarol(Activity main) throws Exception {
        pickToChat(main, "Bob Lin", "Carol Wu");
        Activity group = run.show(ChatRoomActivity.class, started(main, ChatRoomActivity.class));
        String roomJid = group.getIntent().getStringExtra("chatId");
        run.waitFor("three members", () -> UCDBChatRoom.findChatRoomParticipants(main, roomJid).size() == 3);
        return group;
    }

    /** The device's GPS gives this fix. */
    void fixAt(double latitude, double longitude) {
        LocationManager lm = (LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    /** The last row's view of this id that is shown, or null. */
    static View shown(ViewGroup list, int id) {
        View found = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            found = v != null && v.isShown() ? v : found;
        }
        return found;
    }

    /** Waits until the app starts an activity of this class (others started meanwhile are passed over). */
    Intent started(Activity from, Class<?> cls) throws Exception {
        Intent[] found = new Intent[1];
        run.waitFor(cls.getSimpleName(), () -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null) {
                found[0] = next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName()) ? next : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for the screen to start an activity for a result. */
    ShadowActivity.IntentForResult request(Activity from) throws Exception {
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        run.waitFor("a request for a result", () -> {
            ShadowActivity.IntentForResult next;
            while (request[0] == null && (next = shadowOf(from).getNextStartedActivityForResult()) != null) {
                request[0] = next.requestCode >= 0 ? next : null;
            }
            return request[0] != null;
        });
        return request[0];
    }

    /** Answers the screen's request for a result, as the other app would. */
    void answer(Activity from, Intent data) throws Exception {
        shadowOf(from).receiveResult(request(from).intent, Activity.RESULT_OK, data);
        run.idle();
    }

    static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    void say(Activity room, String text) {
        ((EditText) room.findViewById(R.id.edtTxt)).setText(text);
        room.findViewById(R.id.btnSubmitChatMsg).performClick();
        run.idle();
    }

    static int find(GridView grid, Predicate<Object> which) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (which.test(grid.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    static Predicate<Object> action(String name) {
        return o -> o instanceof ChatRoomAction && ((ChatRoomAction) o).action().equals(name);
    }

    /** Taps the title bar's add button and the entry of its menu with this label. */
    void menu(Activity main, String entry) {
        main.findViewById(R.id.addBtn).performClick();
        ListView menu = shadowOf(run.app).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
        for (int i = 0; i < menu.getCount(); i++) {
            if (AppRun.texts(menu.getAdapter().getView(i, null, menu)).contains(entry)) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(entry + " is not in the menu");
    }

    static void tapText(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(found.size() - 1).performClick();
    }

    /** Opens the customer chat's title menu entry (0 info, 1 close, 2 transfer) and shows the screen it starts. */
    Activity customerScreen(Activity room, int entry) throws Exception {
        room.findViewById(R.id.moreBtn).performClick();
        ((ListView) shadowOf(run.app).getLatestPopupWindow().getContentView().findViewById(R.id.listview)).performItemClick(null, entry, entry);
        Intent screen = request(room).intent;
        return run.show(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen);
    }

    /** Scrolls the list down as a user does until a row shows the text; false when it ends without one. */
    boolean scrolledTo(RecyclerView list, String text) {
        list.scrollToPosition(0);
        run.idle();
        for (int i = 0; i < 30 && !AppRun.texts(list).contains(text); i++) {
            list.scrollBy(0, list.getHeight() / 2);
            run.idle();
        }
        return AppRun.texts(list).contains(text);
    }
}
