/*
 * Robolectric tests that drive the app's address-book screens from login onward. Each test gets a
 * fresh AppRun, logs in, and waits until the chat sync is done and the directory has reached the
 * local contact database. It then works lists, popups and dialogs by finding rows through the text
 * they show. The static helpers here are also imported by other tests in this package, so changing
 * how they find or tap rows changes those tests too. State that changes only after the app's own
 * background work is checked by polling with run.waitFor, not by a single assertion.
 */
package com.torbeto.mobile.ezuc.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteGenderType;
import com.torbeto.ezuc.bean.web.LiteBirthdayHideType;
import com.torbeto.mobile.ezuc.AppRun;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.addressbook.CompanyAddressBook;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.phone.PhoneActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs B1–B5 and B10: the company directory, the address-book home, contact cards and profiles. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {
    /**
     * This contact's row in the local database marks the directory as synced in addressBookTab. It
     * is also the chat id expected whenever a chat or share with this contact starts.
     */
    static final String BOB = "bob@ucvendor.example";
    /**
     * One app run per test. It is built in setUp and closed in tearDown, so no state carries over
     * from one test to the next.
     */
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        run.close();
    }

    /** Logs in as alice and opens the address-book tab once the directory is synced. */
    static Activity addressBookTab(AppRun run) throws Exception {
        return addressBookTab(run, "alice", "alice123");
    }

    /**
     * Logs in with the given account, opens the address-book tab, and returns the main activity
     * that hosts the tab.
     */
    static Activity addressBookTab(AppRun run, String account, String password) throws Exception {
        Activity main = run.logIn(account, password);
        run.chatSynced(main);
        // Waits until the directory has been written to the database, so that the tab opens on
        // synced data and not on an empty or partial list.
        run.waitFor("the directory", () -> UCDBContact.getContactByJid(main, BOB) != null);
        main.findViewById(R.id.btn_address_book).performClick();
        // Runs the work that the click posted, so the tab has been switched before callers look
        // for its views.
        run.idle();
        return main;
    }

    /** The texts of every row the list shows (through its adapter, as the list lays them out). */
    static String rows(AdapterView<?> list) {
        // Asks the adapter for a fresh view of each row instead of reading the list's children.
        // Rows that are off screen or not yet laid out are therefore included.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's texts end with '|'. Two rows showing "A" and "B" give "A|B|", and an
            // empty adapter gives "", which is what the empty-search test checks for.
            sb.append(AppRun.texts(list.getAdapter().getView(i, null, (ViewGroup) list))).append('|');
        }
        return sb.toString();
    }

    /** Taps the first row that shows the text. */
    static void tap(AdapterView<?> list, String text) {
        // Matches by substring, so "Bob" also matches a row showing "Bob Lin". The row that is
        // clicked is the first in adapter order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, (ViewGroup) list);
            if (AppRun.texts(row).contains(text)) {
                // The click carries the freshly built row view and the adapter's own item id, as a
                // real tap would deliver them to the item listener.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // The failure message lists every row, in the form produced by rows().
        throw new AssertionError("no row shows " + text + " in " + rows(list));
    }

    /** The popup window shown last (drop-down menus, contact cards). */
    static PopupWindow popup(Activity activity) {
        // Robolectric keeps only the popup window shown most recently. A menu or card must be read
        // before the next popup appears.
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    /**
     * A depth-first search of the view tree that returns the first ListView in child order, which
     * may be the root itself. It returns null when no ListView is present.
     */
    static ListView listIn(View root) {
        if (root instanceof ListView) {
            return (ListView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks a row of the dialog shown last. */
    static void pick(String text) {
        // Searches the whole window of the latest dialog, because the dialog's list can sit at any
        // depth in its layout.
        tap(listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()), text);
    }

    /**
     * Sets the text and nothing more. Any filtering that follows is done by the screen, so callers
     * wait for the results with run.waitFor.
     */
    static void search(Activity activity, String key) {
        ((EditText) activity.findViewById(R.id.inputSearch)).setText(key);
    }

    /** The row of a contact page whose texts contain the label. */
    static View row(Activity activity, int panel, String label) {
        // Looks only at the panel's direct children, and each row is matched by the combined texts
        // of its subtree.
        ViewGroup rows = activity.findViewById(panel);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (AppRun.texts(rows.getChildAt(i)).contains(label)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + label + " in " + AppRun.texts(rows));
    }

    static CompanyAddressBook companyBook(AppRun run, Activity main) throws Exception {
        // Taps the company entry on the tab's category list. follow returns the activity that the
        // tap started, which is the company directory.
        tap(main.findViewById(R.id.categoriesList), "Example Trading Co.");
        return (CompanyAddressBook) run.follow(main);
    }

    static LiteContact me(Activity activity) {
        // Reads the logged-in account's contact from the database on every call, so that a waitFor
        // built on it sees each update.
        return UCDBContact.getContactByJid(activity, "alice@ucvendor.example");
    }

    static int genderIcon(Activity info) {
        // Index 0 of getCompoundDrawables is the left drawable, the gender icon beside the name.
        // Its creating resource id is compared with R.drawable values.
        return shadowOf(((TextView) info.findViewById(R.id.name)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void companyDirectoryByDepartmentByNameAndSearch() throws Exception {
        CompanyAddressBook book = companyBook(run, addressBookTab(run));
        // The department tree arrives after the screen opens, so the test waits for it before
        // tapping a department.
        run.waitFor("the departments", () -> rows(book.getListView()).contains("Sales"));
        tap(book.getListView(), "Sales");
        assertTrue(rows(book.getListView()).contains("Bob Lin"));

        book.findViewById(R.id.sortBtn).performClick();
        tap(listIn(popup(book).getContentView()), "By name");
        // In the by-name grouping, a header shows its letter followed by the number of contacts in
        // the group, as in "C (1)".
        run.waitFor("the A-Z groups", () -> rows(book.getListView()).contains("C (1)"));
        search(book, "carol");
        // Both conditions are checked together, so the search is known to have narrowed the list
        // and not just added a row.
        run.waitFor("the search", () -> rows(book.getListView()).contains("Carol Wu") && !rows(book.getListView()).contains("Bob Lin"));
    }

    @Test
    public void homeShowsFavouritesAndSearchesAllContacts() throws Exception {
        Activity main = addressBookTab(run);
        ListView favourites = main.findViewById(R.id.favoriteList);
        run.waitFor("the favourites", () -> rows(favourites).contains("Bob Lin"));
        search(main, "Eric");
        ListView results = main.findViewById(R.id.categoriesList);
        run.waitFor("my contact in the results", () -> rows(results).contains("Eric Supplier"));
        search(main, "Carol");
        // Reuses the list found for the first search. A second search must drop the earlier match
        // from the same list.
        run.waitFor("the employee in the results", () -> rows(results).contains("Carol Wu") && !rows(results).contains("Eric"));
    }

    @Test
    public void contactCardTogglesTheFavouriteAndStartsAChat() throws Exception {
        Activity main = addressBookTab(run);
        ListView favourites = main.findViewById(R.id.favoriteList);
        run.waitFor("the favourites", () -> rows(favourites).contains("Bob Lin"));
        // The tap on a favourite opens the contact card as a popup, which is read from the popup
        // recorded last.
        tap(favourites, "Bob Lin");
        View card = popup(main).getContentView();
        View star = card.findViewById(R.id.adrsFuncMyFavorite);
        assertTrue(AppRun.texts(card).contains("Bob Lin"));
        star.performClick();
        // The star is disabled while its change is in progress. Waiting for it to be enabled again
        // means the next click is not ignored.
        run.waitFor("bob out of the favourites", () -> !rows(favourites).contains("Bob Lin") && star.isEnabled());
        star.performClick();
        run.waitFor("bob back in the favourites", () -> rows(favourites).contains("Bob Lin") && star.isEnabled());
        assertTrue(ContactManager.isInMyFavorite(main, "2", 1));

        card.findViewById(R.id.textChat).performClick();
        // The text-chat button starts the chat screen with the contact's jid as the "chatId"
        // extra.
        assertEquals(BOB, shadowOf(main).getNextStartedActivity().getStringExtra("chatId"));
        // RECORD_AUDIO is granted before the audio button is used, so the click goes ahead to the
        // call screen.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        card.findViewById(R.id.audioPhone).performClick();
        // peek leaves the started intent in the queue, so the check can be repeated while waiting.
        run.waitFor("the call screen", () -> shadowOf(main).peekNextStartedActivity() != null
                && PhoneActivity.class.getName().equals(shadowOf(main).peekNextStartedActivity().getComponent().getClassName()));
    }

    /** Opens an employee's page from the address-book home's search and his contact card. */
    static Activity employeePage(AppRun run, Activity main, String name) throws Exception {
        // Searches by the first word of the name; "Bob Lin" searches for "Bob".
        search(main, name.split(" ")[0]);
        ListView results = main.findViewById(R.id.categoriesList);
        run.waitFor(name + " in the results", () -> rows(results).contains(name));
        tap(results, name);
        // The detailInfo button on the contact card opens the full employee page, which follow
        // returns.
        popup(main).getContentView().findViewById(R.id.detailInfo).performClick();
        return run.follow(main);
    }

    @Test
    public void employeePageShowsNumbersAndEmail() throws Exception {
        Activity info = employeePage(run, addressBookTab(run), "Bob Lin");
        String shown = AppRun.texts(info.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Bob Lin") && shown.contains("1002") && shown.contains("0912000002")
                && shown.contains("bob@example.com") && shown.contains("1988-11-20"));
        info.findViewById(R.id.chatbtn).performClick();
        assertEquals(BOB, shadowOf(info).getNextStartedActivity().getStringExtra("chatId"));
    }

    @Test
    public void hiddenBirthdayIsNotShownToOthers() throws Exception {
        Activity info = employeePage(run, addressBookTab(run), "Carol Wu");
        String shown = AppRun.texts(info.getWindow().getDecorView());
        // The email shows on the page but the month and day of the birthday do not.
        assertTrue(shown, shown.contains("carol@example.com") && !shown.contains("02-14"));
    }

    @Test
    public void ownProfileChangesGenderPhotoAndBirthdayPrivacy() throws Exception {
        CompanyAddressBook book = companyBook(run, addressBookTab(run));
        run.waitFor("the departments", () -> rows(book.getListView()).contains("Sales"));
        tap(book.getListView(), "Sales");
        tap(book.getListView(), "Alice Chen");
        Activity info = run.follow(book);
        info.findViewById(R.id.name).performClick();
        run.idle();
        // Clicking the name asks for a gender in a dialog. The choice must be saved in the
        // database and the icon must change before the next choice is made.
        pick("Male");
        run.waitFor("the new gender", () -> me(info).getGender() == LiteGenderType.MALE && genderIcon(info) == R.drawable.user_male);
        info.findViewById(R.id.name).performClick();
        run.idle();
        pick("Female");
        run.waitFor("the gender back", () -> me(info).getGender() == LiteGenderType.FEMALE && genderIcon(info) == R.drawable.user_female);

        info.findViewById(R.id.imgPhoto).performClick();
        run.idle();
        // The negative button of the photo-source dialog leads to an image picker started for a
        // result, and the next lines read that request.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativebtn).performClick();
        File picked = new File(info.getCacheDir(), "picked.png");
        // A real 40x40 PNG is written to the cache directory, so FileProvider can hand out a
        // content uri that the app can open.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", picked);
        Intent gallery = shadowOf(info).getNextStartedActivityForResult().intent;
        Uri image = FileProvider.getUriForFile(info, "com.torbeto.mobileapp.ezuc.provider", picked);
        // The picked image is returned as the picker's result data, and in response the app asks
        // for a crop.
        shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(image));
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // Writes the image to the output uri named in the crop request, where the app reads the
        // cropped result.
        try (OutputStream out = info.getContentResolver().openOutputStream(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(picked.toPath()));
        }
        // The crop result carries no data intent, because the image is already at the output uri.
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, null);
        run.waitFor("the new photo", () -> me(info).isPhotoFlag());

        row(info, R.id.bottompanel, "Birthday").performClick();
        Activity birthday = run.follow(info);
        tap(birthday.findViewById(R.id.birthday_list), "Privacy");
        pick("Show full birthday");
        // Both the stored privacy value and the row text on the birthday page must change.
        run.waitFor("the privacy", () -> me(info).getBirthdayHideType() == LiteBirthdayHideType.NONE
                && rows(birthday.findViewById(R.id.birthday_list)).contains("Show full birthday"));
    }

    @Test
    public void phoneStatusFollowsLoginAndDoNotDisturb() throws Exception {
        Activity main = addressBookTab(run);
        CompanyAddressBook book = companyBook(run, main);
        book.findViewById(R.id.sortBtn).performClick();
        // In phone-status order, contacts are grouped under headers such as "Available" and
        // "Offline".
        tap(listIn(popup(book).getContentView()), "By phone status");
        run.waitFor("the status groups", () -> rows(book.getListView()).contains("Available") && rows(book.getListView()).contains("Offline"));
        tap(book.getListView(), "Available");
        assertTrue(rows(book.getListView()).contains("Alice Chen"));

        // The do-not-disturb toggle is on the other tab's add menu. The company directory activity
        // stays alive, and its list is checked for the status change.
        main.findViewById(R.id.btn_uc_list_layout).performClick();
        run.idle();
        main.findViewById(R.id.addBtn).performClick();
        tap(listIn(popup(main).getContentView()), "Turn on do not disturb");
        run.waitFor("alice under do not disturb", () -> rows(book.getListView()).contains("Do not disturb"));
        main.findViewById(R.id.addBtn).performClick();
        tap(listIn(popup(main).getContentView()), "Turn off do not disturb");
        run.waitFor("alice available again", () -> !rows(book.getListView()).contains("Do not disturb"));
    }

    @Test
    public void searchWithoutMatchSaysSo() throws Exception {
        CompanyAddressBook book = companyBook(run, addressBookTab(run));
        search(book, "zzz");
        // Both conditions must hold: the list has no rows, and the window shows the no-result
        // message.
        run.waitFor("the empty result", () -> rows(book.getListView()).isEmpty()
                && AppRun.texts(book.getWindow().getDecorView()).contains(book.getString(R.string.common_no_item_search)));
    }

    @Test
    public void withoutLicenceAndPermissionPhoneBooksAndPhotoChangeAreNotOffered() throws Exception {
        // This account has neither the licence nor the photo permission. Its category list offers
        // the company directory but neither my contacts nor phone contacts.
        Activity main = addressBookTab(run, "carol", "carol123");
        String categories = rows(main.findViewById(R.id.categoriesList));
        assertTrue(categories, categories.contains("Example Trading Co.") && !categories.contains("My contacts") && !categories.contains("Phone contacts"));
        CompanyAddressBook book = companyBook(run, main);
        search(book, "carol");
        run.waitFor("carol", () -> rows(book.getListView()).contains("Carol Wu"));
        tap(book.getListView(), "Carol Wu");
        Activity info = run.follow(book);
        info.findViewById(R.id.imgPhoto).performClick();
        run.idle();
        assertEquals(info.getString(R.string.setting_no_photo_edit_permission), ShadowToast.getTextOfLatestToast());
        // Without the permission, a tap on the photo shows a toast and never opens the
        // image-source dialog.
        assertFalse(AppRun.dialogTexts().contains(info.getString(R.string.chat_title_image_source)));
    }
}
