/*
 * Robolectric tests for the user's own external contacts, the device's contacts, importing device
 * contacts into the user's list, and the contact picker. setUp registers PhoneContacts under the
 * ContactsContract authority and grants READ_CONTACTS. The app's reads of device contacts are then
 * answered from an in-memory SQLite table holding two contacts. Screens are reached through
 * AddressBookTest's helpers. Lists are read through opened(), which expands every group, because a
 * collapsed group shows only its header. Saved contacts are checked in the database through
 * stored().
 */
package com.torbeto.mobile.ezuc.contact;

import static com.torbeto.mobile.ezuc.contact.AddressBookTest.listIn;
import static com.torbeto.mobile.ezuc.contact.AddressBookTest.popup;
import static com.torbeto.mobile.ezuc.contact.AddressBookTest.row;
import static com.torbeto.mobile.ezuc.contact.AddressBookTest.rows;
import static com.torbeto.mobile.ezuc.contact.AddressBookTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.mobile.ezuc.AppRun;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.addressbook.BaseSearchableAddressBook;
import com.torbeto.mobile.ezuc.addressbook.ExternalAddressBook;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs B6–B9: my contacts, the phone's own contacts, importing them and the contact picker. */
@RunWith(RobolectricTestRunner.class)
public class MyContactsTest {
    private AppRun run;

    /** The device's contacts provider, holding two contacts (a test stands in for the phone's own address book). */
    public static class PhoneContacts extends ContentProvider {
        /**
         * An in-memory database, because SQLiteDatabase.create(null) has no file. It is filled
         * once in onCreate and is only read after that.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // One table shaped like ContactsContract.Data. Each row is one item of a contact:
            // mimetype gives the kind, data1 the value, data2 the type code and data4 the job
            // title for an organisation. photo_id and photo_uri are never set.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, mimetype TEXT,"
                    + " data1 TEXT, data2 INTEGER, data4 TEXT, photo_id INTEGER, photo_uri TEXT)");
            // The first contact has a mobile phone, a work email and an organisation with a title.
            // The dashes in its number are expected to be gone once the app shows or imports it.
            add(1, "Grace Hopper", Phone.CONTENT_ITEM_TYPE, "0955-123-456", Phone.TYPE_MOBILE, null);
            add(1, "Grace Hopper", Email.CONTENT_ITEM_TYPE, "grace@navy.example", Email.TYPE_WORK, null);
            add(1, "Grace Hopper", Organization.CONTENT_ITEM_TYPE, "Navy Labs", 0, "Rear Admiral");
            // The second contact has a single home phone and no email or organisation.
            add(2, "Alan Turing", Phone.CONTENT_ITEM_TYPE, "0966000111", Phone.TYPE_HOME, null);
            return true;
        }

        /**
         * Stores a single data row. contact_id groups rows into one contact, and data4 is null for
         * everything except the organisation.
         */
        private void add(long contact, String name, String mime, String data1, int data2, String data4) {
            ContentValues v = new ContentValues();
            v.put("contact_id", contact);
            v.put("display_name", name);
            v.put("mimetype", mime);
            v.put("data1", data1);
            v.put("data2", data2);
            v.put("data4", data4);
            db.insert("data", null, v);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String path = uri.getPath();
            // Selects the table by the uri's path. /contacts collapses the rows to one per
            // contact_id, with _id, display_name and photo_id. /data/phones and /data/emails keep
            // only rows of their mimetype. Any other path reads the raw table.
            String table = path.equals("/contacts") ? "(SELECT contact_id AS _id, display_name, photo_id FROM data GROUP BY contact_id)"
                    : path.equals("/data/phones") ? "(SELECT * FROM data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "')"
                    : path.equals("/data/emails") ? "(SELECT * FROM data WHERE mimetype = '" + Email.CONTENT_ITEM_TYPE + "')" : "data";
            // Projection, selection, arguments and sort order are passed through unchanged. A
            // query on /contacts can name only the three columns that the subquery produces.
            return db.query(table, projection, selection, args, null, null, sort);
        }

        @Override
        public String getType(Uri uri) {
            // The provider is read-only. Inserts return null, deletes and updates report 0 rows,
            // and getType gives no MIME type.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // Registers the provider before any activity exists, so every query the app makes to the
        // contacts authority reaches it.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(run.app).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        run.close();
    }

    /** The rows of the book with every group opened, as a user unfolds them. */
    static String opened(BaseSearchableAddressBook<?> book) {
        // getListView returns an ExpandableListView. Its getAdapter is the flat adapter, which
        // lists group headers and the children of expanded groups in one sequence.
        ExpandableListView list = book.getListView();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            if (!list.isGroupExpanded(g)) {
                // The flat position is recomputed for each group, because expanding an earlier
                // group moves every later header down by that group's child count.
                int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
                // Clicking a collapsed group's header expands it, just as a user's tap would.
                // Groups that are already open are left alone, so calling this twice keeps them
                // open.
                list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
            }
        }
        // Returns all rows in the format of AddressBookTest.rows, after every group has been
        // opened.
        return rows(list);
    }

    static LiteMyContact stored(Activity activity, String name) {
        // The headers are keyed by name. When no header has this name the result is null, and
        // otherwise the full record is loaded by the header's id.
        LiteMyContact header = UCDBExternalContact.getAllExternalContactHeaders(activity).get(name);
        return header == null ? null : UCDBExternalContact.getExternalContactById(activity, header.getId());
    }

    /**
     * Finds the row whose texts contain the label, then types into that row's txtSummary field.
     */
    static void type(Activity activity, int panel, String label, String text) {
        ((EditText) row(activity, panel, label).findViewById(R.id.txtSummary)).setText(text);
    }

    static ExternalAddressBook myContacts(AppRun run) throws Exception {
        Activity main = AddressBookTest.addressBookTab(run);
        tap(main.findViewById(R.id.categoriesList), "My contacts");
        // Tapping "My contacts" on the category list opens the external address book, which follow
        // returns.
        return (ExternalAddressBook) run.follow(main);
    }

    /** The add-contact page, opened from the book's add menu. */
    private Activity addContactPage(ExternalAddressBook book) throws Exception {
        // The add button opens a popup menu. Its "Add contact" entry starts the page that is
        // returned.
        book.findViewById(R.id.addBtn).performClick();
        tap(listIn(popup(book).getContentView()), "Add contact");
        return run.follow(book);
    }

    @Test
    public void myContactsAddViewEditAndDelete() throws Exception {
        ExternalAddressBook book = myContacts(run);
        run.waitFor("the synced contact", () -> opened(book).contains("Eric Supplier"));

        Activity add = addContactPage(book);
        ((TextView) add.findViewById(R.id.name)).setText("Henry Vendor");
        type(add, R.id.toppanel, "Company", "Tools Inc.");
        type(add, R.id.bottompanel, "Email", "henry@tools.example");
        add.findViewById(R.id.actionBtn).performClick();
        // The page must finish and the new name must appear in the list. Only then is the saved
        // email read from the database.
        run.waitFor("the added contact", () -> add.isFinishing() && opened(book).contains("Henry Vendor"));
        assertEquals("henry@tools.example", stored(book, "Henry Vendor").getEmail());

        tap(book.getListView(), "Henry Vendor");
        Activity info = run.follow(book);
        assertTrue(AppRun.texts(info.getWindow().getDecorView()).contains("Tools Inc."));
        // On the info page the first press of actionBtn enters edit mode and the second saves. The
        // button is enabled again once the save is done.
        info.findViewById(R.id.actionBtn).performClick();
        type(info, R.id.toppanel, "Company", "Tools Ltd.");
        info.findViewById(R.id.actionBtn).performClick();
        run.waitFor("the edit", () -> "Tools Ltd.".equals(stored(book, "Henry Vendor").getCompany()) && info.findViewById(R.id.actionBtn).isEnabled());

        info.findViewById(R.id.delete).performClick();
        run.idle();
        // Deleting asks for confirmation. The positive button of that dialog confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.positivebtn).performClick();
        run.waitFor("the deletion", () -> stored(book, "Henry Vendor") == null && !opened(book).contains("Henry Vendor"));
    }

    @Test
    public void phoneContactsListAndDetail() throws Exception {
        Activity main = AddressBookTest.addressBookTab(run);
        tap(main.findViewById(R.id.categoriesList), "Phone contacts");
        BaseSearchableAddressBook<?> phone = (BaseSearchableAddressBook<?>) run.follow(main);
        String shown = opened(phone);
        assertTrue(shown, shown.contains("Alan Turing") && shown.contains("Grace Hopper"));
        tap(phone.getListView(), "Grace Hopper");
        Activity detail = run.follow(phone);
        String page = AppRun.texts(detail.getWindow().getDecorView());
        // The phone number on the page has no dashes, even though the provider stores it with
        // them.
        assertTrue(page, page.contains("Grace Hopper") && page.contains("0955123456") && page.contains("grace@navy.example")
                && page.contains("Navy Labs") && page.contains("Rear Admiral"));
        // the company name is plain text: a tap on it leaves the page open
        row(detail, R.id.toppanel, "Navy Labs").findViewById(R.id.txtSummary).performClick();
        run.idle();
        // The page is still open after the tap.
        assertFalse(detail.isFinishing());
    }

    @Test
    public void importPhoneContactsIntoMyContacts() throws Exception {
        ExternalAddressBook book = myContacts(run);
        book.findViewById(R.id.addBtn).performClick();
        tap(listIn(popup(book).getContentView()), "Import phone contacts");
        BaseSearchableAddressBook<?> pick = (BaseSearchableAddressBook<?>) run.follow(book);
        opened(pick);
        tap(pick.getListView(), "Grace Hopper");
        // Each selected row counts toward the import button's label. One tapped contact gives
        // "Import (1)".
        assertEquals("Import (1)", ((TextView) pick.findViewById(R.id.btnNextToStep2)).getText().toString());
        pick.findViewById(R.id.btnNextToStep2).performClick();
        run.waitFor("the imported contact", () -> stored(book, "Grace Hopper") != null && opened(book).contains("Grace Hopper"));
        LiteMyContact grace = stored(book, "Grace Hopper");
        assertEquals("grace@navy.example", grace.getEmail());
        assertEquals("Navy Labs", grace.getCompany());
        // The imported number is stored without the dashes that the provider holds.
        assertEquals("0955123456", grace.getTelephones().get(0).getNumber());
    }

    @Test
    public void sharedTextGoesToTheContactPickedFromFavourites() throws Exception {
        Activity main = AddressBookTest.addressBookTab(run);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://parts.example/catalog");
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Pausing, delivering the intent and resuming is the order in which Android delivers a new
        // intent to an activity that is already running.
        system.callActivityOnPause(main);
        system.callActivityOnNewIntent(main, share);
        system.callActivityOnResume(main);
        run.idle();
        // The shared text makes the app ask where to send it. Choosing "My favorites" starts the
        // picker for a result.
        AddressBookTest.pick("My favorites");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The picker is started by hand with the request's intent, so that it runs with the same
        // extras the app passed.
        SelectContactsActivity picker = run.show(SelectContactsActivity.class, request.intent);
        run.waitFor("bob in the picker", () -> opened(picker).contains("Bob Lin"));
        tap(picker.getListView(), "Bob Lin");
        picker.findViewById(R.id.submitBtn).performClick();
        // Hands the picker's result code and result intent back to the main activity, as Android
        // would when the picker finishes.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        run.idle();
        assertEquals(AddressBookTest.BOB, shadowOf(main).getNextStartedActivity().getStringExtra("chatId"));
    }

    @Test
    public void eachPickerModeListsItsOwnKind() throws Exception {
        Activity main = AddressBookTest.addressBookTab(run);
        // Each entry holds a "type" extra value, spelled as the app reads it, then a name that
        // must be listed and a name that must not be listed in that mode.
        String[][] modes = {{"Empolyee", "Carol Wu", "Eric"}, {"Favoirte", "Bob Lin", "Carol"}, {"MyContact", "Eric Supplier", "Bob"},
                {"PhoneAddressBook", "Alan Turing", "Eric"}};
        for (String[] mode : modes) {
            SelectContactsActivity picker = run.show(SelectContactsActivity.class,
                    new Intent(main, SelectContactsActivity.class).putExtra("type", mode[0]).putExtra("PURPOSE_MODE", 1));
            // The picker is read twice in one check. opened() leaves groups that are already open
            // unchanged, so the second read sees the same rows.
            run.waitFor(mode[0] + " lists " + mode[1], () -> opened(picker).contains(mode[1]) && !opened(picker).contains(mode[2]));
        }
    }

    @Test
    public void aNewContactNeedsANameAndAWellFormedEmail() throws Exception {
        ExternalAddressBook book = myContacts(run);
        Activity add = addContactPage(book);
        add.findViewById(R.id.actionBtn).performClick();
        // An empty name stops the save and sets the required-field error on the name field.
        assertEquals(add.getString(R.string.common_validation_field_required), String.valueOf(((TextView) add.findViewById(R.id.name)).getError()));
        ((TextView) add.findViewById(R.id.name)).setText("Ivy Broken");
        type(add, R.id.bottompanel, "Email", "ivy@");
        add.findViewById(R.id.actionBtn).performClick();
        run.idle();
        assertEquals(add.getString(R.string.abook_validation_email_format_incorrect), ShadowToast.getTextOfLatestToast());
        // After a badly formed email the page stays open and no contact is stored.
        assertTrue(!add.isFinishing() && stored(book, "Ivy Broken") == null);
    }

    /** The screen re-created (turned) while the photo source is asked: the page comes back and asks again on a tap. */
    @Test
    public void aNewContactPageTurnedWhileThePhotoSourceIsAskedStillTakesAPhoto() throws Exception {
        ExternalAddressBook book = myContacts(run);
        Activity add = addContactPage(book);
        add.findViewById(R.id.imgPhoto).performClick();
        run.idle();
        String ask = add.getString(R.string.chat_title_image_source);
        assertTrue(AppRun.dialogTexts().contains(ask));
        // recreate builds a new activity instance, just as a screen rotation would. The dialog
        // that asked for the photo source does not come back by itself.
        Activity turned = run.controller(add).recreate().get();
        run.idle();
        assertFalse(AppRun.dialogTexts().contains(ask));
        turned.findViewById(R.id.imgPhoto).performClick();
        run.idle();
        // After the re-creation a tap on the photo on the new page asks for the source again.
        assertTrue(AppRun.dialogTexts().contains(ask));
    }

    @Test
    public void anEditRefusedForItsEmailIsSavedOnceCorrected() throws Exception {
        ExternalAddressBook book = myContacts(run);
        run.waitFor("the synced contact", () -> opened(book).contains("Eric Supplier"));
        tap(book.getListView(), "Eric Supplier");
        Activity info = run.follow(book);
        info.findViewById(R.id.actionBtn).performClick();
        type(info, R.id.bottompanel, "Email", "eric@");
        info.findViewById(R.id.actionBtn).performClick();
        run.idle();
        assertEquals(info.getString(R.string.abook_validation_email_format_incorrect), ShadowToast.getTextOfLatestToast());
        // The corrected email ends with a space. The stored value is expected without that space.
        type(info, R.id.bottompanel, "Email", "eric@tools.example ");
        info.findViewById(R.id.actionBtn).performClick();
        run.waitFor("the corrected email", () -> "eric@tools.example".equals(stored(book, "Eric Supplier").getEmail()));
    }

    @Test
    public void phoneContactsWaitForTheContactsPermission() throws Exception {
        Activity main = AddressBookTest.addressBookTab(run);
        // The permission is denied after the tab has loaded. The tap on phone contacts then has to
        // ask for it first.
        shadowOf(run.app).denyPermissions(Manifest.permission.READ_CONTACTS);
        tap(main.findViewById(R.id.categoriesList), "Phone contacts");
        assertTrue(AppRun.dialogTexts().contains("Contacts"));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        run.idle();
        assertTrue(shadowOf(main).getNextStartedActivity() == null);
    }
}
