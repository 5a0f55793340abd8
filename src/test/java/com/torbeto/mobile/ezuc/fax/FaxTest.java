/*
 * Robolectric tests that drive the fax list screen end to end: each test logs in through AppRun,
 * reaches the fax list with openFaxes, then taps text found in the view tree, answers started
 * activities through the activity shadow and fills the send form dialog. Results are checked in
 * the UI, in the latest toast, and in the database through UCDBFaxDoc and a raw query on the
 * Message table. A new AppRun is made before each test and closed after it. viewerFor must run
 * before the tap that opens a fax, and pick only after openFaxes has returned the list.
 */
package com.torbeto.mobile.ezuc.fax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


import com.torbeto.mobile.ezuc.AppRun;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.RealTabs;
import com.torbeto.mobile.ezuc.Screen;
import com.torbeto.mobile.ezuc.db.UCDBFaxDoc;
import com.torbeto.mobile.ezuc.db.UCDBHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs E1 and E2: the fax list and sending a fax, against the company-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp", shadows = {RealTabs.RealTabHost.class, RealTabs.RealTabSpec.class})
public class FaxTest {
    // Harness made in setUp and closed in tearDown; every helper below reads it, so it is only
    // usable between those two calls.
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        // JUnit runs this after a failing test too, so a failure does not leave the harness open
        // for the next test.
        run.close();
    }

    @Test
    public void aReceivedFaxOpensIsMarkedReadAndDeletedAndASendingOneIsCanceled() throws Exception {
        // Registers a viewer for image/tiff before any fax is opened, so an ACTION_VIEW intent of
        // that type has a matching activity when the fax is tapped.
        viewerFor("image/tiff");
        Activity faxes = openFaxes();
        View screen = faxes.getWindow().getDecorView();
        // The tab is found by its full label including the count, so this expects exactly one
        // received fax listed.
        tap(screen, "Received (1)", false);
        tap(screen, "0225551234", false);
        // Peeking leaves the started intent queued, so getNextStartedActivity on the next line can
        // take it; the view intent itself travels wrapped as EXTRA_INTENT.
        run.waitFor("the viewer", () -> shadowOf(faxes).peekNextStartedActivity() != null);
        Intent view = shadowOf(faxes).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/tiff", view.getType());
        // Opening the fax must set the read flag of fax doc 1 in the database.
        assertTrue(UCDBFaxDoc.getFaxDoc(faxes, 1).isReadFlag());

        // A long press opens the item's dialog; its delete button must remove the fax both from
        // the list and from the database, checked by the two nulls below.
        tap(screen, "0225551234", true);
        tap(Screen.dialog(), faxes.getString(R.string.common_btn_delete), false);
        assertNull(Screen.find(screen, "0225551234"));
        assertNull(UCDBFaxDoc.getFaxDoc(faxes, 1));

        // After the fax_doc_send tab is tapped, 0225550003 is long-pressed and its send canceled;
        // the cancel status text appears later, so it is awaited rather than asserted at once.
        tap(screen, faxes.getString(R.string.fax_doc_send), false);
        tap(screen, "0225550003", true);
        tap(Screen.dialog(), faxes.getString(R.string.common_btn_cancel), false);
        run.waitFor("the canceled fax", () -> Screen.find(screen, faxes.getString(R.string.fax_status_out_cancel)) != null);
    }

    @Test
    public void aTiffFileIsFaxedToTheTypedNumber() throws Exception {
        Activity faxes = openFaxes();
        File tiff = new File(faxes.getCacheDir(), "scan.tiff");
        // A 120 by 160 one-bit TIFF written with ImageIO into the cache dir gives the picker a
        // real file to return.
        ImageIO.write(new BufferedImage(120, 160, BufferedImage.TYPE_BYTE_BINARY), "tiff", tiff);
        // pick opens the add dialog, taps the File source and returns this intent as the picker's
        // result.
        pick(faxes, "File", new Intent().setDataAndType(Uri.fromFile(tiff), "image/tiff"));

        View form = Screen.dialog();
        // The form's preview must hold a BitmapDrawable once the TIFF is loaded.
        assertTrue(((ImageView) form.findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable);
        ((EditText) form.findViewById(R.id.phoenNumberField)).setText("0225559999");
        // The typed number showing up in the fax list marks the end of the send; only after that
        // is the toast checked.
        form.findViewById(R.id.submitBtn).performClick();
        run.waitFor("the sent fax", () -> Screen.find(faxes.getWindow().getDecorView(), "0225559999") != null);
        // The toast is formatted with the file name, so scan.tiff must match the file written
        // above.
        assertEquals(faxes.getString(R.string.fax_doc_label_submit_done, "scan.tiff"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewFaxToAListedNumberIsReadyToSendWithoutRetypingIt() throws Exception {
        Activity faxes = openFaxes();
        File tiff = new File(faxes.getCacheDir(), "reply.tiff");
        ImageIO.write(new BufferedImage(120, 160, BufferedImage.TYPE_BYTE_BINARY), "tiff", tiff);
        // Long-pressing a listed entry offers a new fax to that number; the button label is
        // formatted with the number itself.
        tap(faxes.getWindow().getDecorView(), "0225550002", true);
        tap(Screen.dialog(), faxes.getString(R.string.fax_btn_new_fax_number, "0225550002"), false);
        // The chooser started for a result is answered directly with the TIFF, as pick does, but
        // without going through the add button.
        Intent chooser = shadowOf(faxes).getNextStartedActivityForResult().intent;
        shadowOf(faxes).receiveResult(chooser, Activity.RESULT_OK, new Intent().setDataAndType(Uri.fromFile(tiff), "image/tiff"));
        run.idle();

        // No number was typed, so an enabled submit button shows the form took the number from the
        // listed entry.
        assertTrue(Screen.dialog().findViewById(R.id.submitBtn).isEnabled());
    }

    @Test
    public void aCameraPhotoIsFaxed() throws Exception {
        // The camera permission is granted before the Camera source is tapped.
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA);
        Activity faxes = openFaxes();
        faxes.findViewById(R.id.addBtn).performClick();
        run.idle();
        tap(Screen.dialog(), "Camera", false);
        // The app names the photo's destination in EXTRA_OUTPUT; the test writes a PNG under that
        // last path segment in the media files dir, where the camera app would have put it.
        Intent camera = shadowOf(faxes).getNextStartedActivityForResult().intent;
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB), "png",
                new File(faxes.getExternalFilesDir("media"), photo.getLastPathSegment()));
        // The result carries no data intent; the photo exists only as the file written above.
        shadowOf(faxes).receiveResult(camera, Activity.RESULT_OK, null);
        run.idle();

        View form = Screen.dialog();
        ((EditText) form.findViewById(R.id.phoenNumberField)).setText("0225558888");
        form.findViewById(R.id.submitBtn).performClick();
        run.waitFor("the sent fax", () -> Screen.find(faxes.getWindow().getDecorView(), "0225558888") != null);
    }

    @Test
    public void aFailedFaxIsResentAndForwardedToAChatAsTiff() throws Exception {
        Activity faxes = openFaxes();
        View screen = faxes.getWindow().getDecorView();
        tap(screen, "0225550002", true);
        tap(Screen.dialog(), faxes.getString(R.string.fax_btn_resend), false);
        // The resend is done once the status of fax doc 2 in the database reads 6.
        run.waitFor("the resent fax", () -> UCDBFaxDoc.getFaxDoc(faxes, 2).getStatus() == 6);

        tap(screen, "0225550002", true);
        // The forward option's label starts with fax_btn_forward_tiff, so the full dialog line is
        // looked up by that prefix before it is tapped.
        tap(Screen.dialog(), Screen.lineStartingWith(Screen.dialog(), faxes.getString(R.string.fax_btn_forward_tiff)), false);
        // The fifth entry of the chat forward options is picked; the dialog listing it shows only
        // after the forward tap, hence the wait.
        String employees = faxes.getResources().getStringArray(R.array.picker_options_chat_forward)[4];
        run.waitFor("the contact choice", () -> Screen.find(Screen.dialog(), employees) != null);
        tap(Screen.dialog(), employees, false);
        Intent picker = shadowOf(faxes).getNextStartedActivityForResult().intent;
        Bundle chosen = new Bundle();
        // The contact picker's answer is a Bundle whose jidList string list holds the single
        // chosen chat id.
        chosen.putStringArrayList("jidList", new ArrayList<>(List.of("bob@ucvendor.example")));
        shadowOf(faxes).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtras(chosen));
        // sentFile returns an empty string until a message with a file exists, so endsWith stays
        // false until the newest file in Bob's chat ends in .tiff.
        run.waitFor("the forwarded file", () -> sentFile(faxes, "bob@ucvendor.example").endsWith(".tiff"));
    }

    @Test
    public void theFaxFormRefusesAnUnsupportedFileAndABadNumber() throws Exception {
        Activity faxes = openFaxes();
        File zip = new File(faxes.getCacheDir(), "note.zip");
        Files.writeString(zip.toPath(), "zip");
        pick(faxes, "File", new Intent().setDataAndType(Uri.fromFile(zip), "application/zip"));
        // A zip pick must end in the unsupported-type toast.
        assertEquals(faxes.getString(R.string.media_unsupported_type), ShadowToast.getTextOfLatestToast());

        File text = new File(faxes.getCacheDir(), "note.txt");
        Files.writeString(text.toPath(), "hello");
        // A plain text file is accepted, so a form dialog opens for it.
        pick(faxes, "File", new Intent().setDataAndType(Uri.fromFile(text), "text/plain"));
        View form = Screen.dialog();
        ((EditText) form.findViewById(R.id.phoenNumberField)).setText("02-555");
        // With a malformed number such as 02-555, submit stays disabled and the error view shows
        // the format message.
        assertFalse(form.findViewById(R.id.submitBtn).isEnabled());
        assertEquals(faxes.getString(R.string.fax_number_format_validation),
                ((TextView) form.findViewById(R.id.phoenNumberError)).getText().toString());
    }

    /** From the main screen's fax room to the fax list. */
    private Activity openFaxes() throws Exception {
        // Logs in as alice, then waits for the chat sync and for the Fax entry on the home screen
        // before tapping it.
        Activity main = run.logIn("alice", "alice123");
        run.chatSynced(main);
        View home = main.getWindow().getDecorView();
        run.waitFor("the fax room", () -> Screen.find(home, "Fax") != null);
        tap(home, "Fax", false);
        // follow(main) yields the activity that the Fax tap started from main.
        Activity faxes = run.follow(main);
        // 0225550003 is one of the listed faxes; seeing it means the list has loaded, and the
        // sending tests also tap it.
        run.waitFor("the faxes", () -> Screen.find(faxes.getWindow().getDecorView(), "0225550003") != null);
        return faxes;
    }

    /** New fax from the source, answered as the picking app does. */
    private void pick(Activity faxes, String source, Intent picked) {
        faxes.findViewById(R.id.addBtn).performClick();
        run.idle();
        tap(Screen.dialog(), source, false);
        // The chooser is answered with RESULT_OK and the given intent; idling after lets the app
        // handle it before the caller reads the dialog or toast.
        Intent chooser = shadowOf(faxes).getNextStartedActivityForResult().intent;
        shadowOf(faxes).receiveResult(chooser, Activity.RESULT_OK, picked);
        run.idle();
    }

    /** An app on the device that views files of the type. */
    private void viewerFor(String type) throws Exception {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        // The activity is added first, then given an ACTION_VIEW filter with the default category
        // and the MIME type, which is what an implicit view intent of that type is matched
        // against.
        shadowOf(run.app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(run.app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** The name of the last file this account sent to the chat, "" before one. */
    private static String sentFile(Activity a, String chat) {
        // Rows come newest first by id and only with a file name; moveToFirst is false when none
        // exist, giving the empty string, and try-with-resources closes the cursor on each call.
        try (Cursor c = UCDBHelper.getInstance(a).getReadableDatabase()
                .rawQuery("SELECT fileName FROM Message WHERE chatRoomId=? AND fileName IS NOT NULL ORDER BY id DESC", new String[]{chat})) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    private void tap(View root, String text, boolean longPress) {
        // Every tap goes through Screen.tap with this test's run, so callers give only the root
        // view, the text and whether to long-press.
        Screen.tap(run, root, text, longPress);
    }
}
