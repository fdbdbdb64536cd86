/*
 * Tests the Templates list of MainActivity by launching it past the intro, reading its rows and
 * long-pressing them to use their context menu. Each test then checks the intents started, the
 * rows changed in the database or the mail delivered. Templates are inserted directly through
 * DataHelper.insertTemplate. Mail goes to a GreenMail server started by TestSupport, and
 * TestSupport.runStartedServices runs the queued send service so that delivery happens inside the
 * test. installCamera fakes a camera feature, a camera app and the media provider so that "Send
 * photo" can run through Share.
 */
package com.eltatec.emailmepro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eltatec.emailmepro.common.DateUtils;
import com.eltatec.emailmepro.db.DataHelper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Templates section of MainActivity: its rows, their context menu, the tap and "Send photo". */
@RunWith(RobolectricTestRunner.class)
public class TemplateListTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null unless a test starts a server, which is why stopSmtp checks it.
     */
    private GreenMail greenMail;
    /**
     * Set by start(); list(), longPress and nextActivity all read it.
     */
    private MainActivity activity;

    @After
    public void stopSmtp() {
        // Stopping the server after each test frees its port for the next test.
        if (greenMail != null) {
            greenMail.stop();
        }
    }

    /**
     * The device's media provider, as far as Android's start of a camera intent asks it: the file
     * given as EXTRA_OUTPUT is "scanned" (MediaStore.scanFile), and here keeps its file URI.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Returns a file URI for the path passed as arg, so the scanned photo keeps its file
            // path.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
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

    private static void idle() {
        // Runs all queued main-looper tasks, so clicks and launches have taken effect before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * smtpId 0 gives a template with no account; such a row is expected to lack "Auto send now".
     * Only the named parameters vary; the other arguments to insertTemplate are the same for every
     * template here.
     */
    private int addTemplate(String name, int smtpId, String address, String cc, String bcc, String subject,
                            String body, String exclude, String priority, String... attachments) {
        List<TemplateAttachment> list = new ArrayList<TemplateAttachment>();
        for (int i = 0; i < attachments.length; i++) {
            // Each path becomes an attachment named after its last path component, with ids -1, -2
            // and so on. Two paths give ids -1 and -2.
            list.add(new TemplateAttachment(-1 - i, 0, new File(attachments[i]).getName(), attachments[i]));
        }
        DataHelper db = new DataHelper(app);
        int id = db.insertTemplate(name, address, cc, bcc, subject, "UseWhenBlank", body, "UseWhenBlank", exclude,
                "None", "", "", "N", "Y", priority, list, smtpId, "N");
        db.closeDatabase();
        return id;
    }

    /** Launches the app as the launcher does, after the intro has run once. */
    private ListView start() {
        // commit() writes synchronously, so the values are in place before MainActivity reads them
        // during setup.
        app.getSharedPreferences("common", 0).edit()
                .putString("version", app.getString(R.string.app_upgrade_version))
                .putBoolean("isFirstTime", false).commit();
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        idle();
        return list();
    }

    private ListView list() {
        // Idles first so that adapter changes are laid out before the rows are read.
        idle();
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private List<String> rowNames() {
        List<String> names = new ArrayList<String>();
        ListView list = list();
        // Reads only the laid-out children, which holds here because the lists are short enough to
        // fit on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.template_list_item_name)).getText().toString());
        }
        return names;
    }

    /** Long-presses row position and returns the context menu's dialog. */
    private AlertDialog longPress(int position) {
        ListView list = list();
        // performLongClick must report that it was handled; otherwise no context menu was opened.
        assertTrue(list.getChildAt(position).performLongClick());
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(AlertDialog menu) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // Uses toString of the adapter items, which gives the visible titles.
            items.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        return items;
    }

    /** Long-presses row position and picks the item with that title in its context menu. */
    private void pick(int position, String title) {
        AlertDialog menu = longPress(position);
        // On failure, the message lists the titles that were offered.
        int index = items(menu).indexOf(title);
        assertTrue(title + " in " + items(menu), index >= 0);
        shadowOf(menu).clickOnItem(index);
        idle();
    }

    private Intent nextActivity() {
        // Takes the next started activity off the shadow's queue, so each call sees a newer
        // launch.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String header(MimeMessage message, String name) throws Exception {
        // Joins repeated header values with "," and returns null when the header is absent.
        return message.getHeader(name, ",");
    }

    /** "Auto send now" from a row's context menu delivers the template through its account. */
    @Test
    public void autoSendNowDeliversTheTemplate() throws Exception {
        // The account is linked to GreenMail, so the send service delivers to that local server.
        greenMail = TestSupport.startSmtp();
        int smtpId = TestSupport.addAccount("Test", greenMail);
        File file = File.createTempFile("report", ".txt");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write("attached text");
        writer.close();
        // "To" uses ";" between addresses, "Cc" ends with a stray comma and "Bcc" has two
        // addresses. "SECRET" is set to be excluded from the body, and priority is "1". The
        // assertions below expect each of these to be normalized or applied.
        int report = addTemplate("Report", smtpId, "a@x.example; b@x.example", "c@x.example,", "d@x.example;e@x.example",
                "Day %DATE", "At %TIME SECRET done", "SECRET", "1", file.getPath());
        addTemplate("Without account", 0, "a@x.example", "", "", "", "", "", "3");

        start();
        // Position 1 is the template saved with account 0. Its menu has no "Auto send now", and
        // the dialog is dismissed so that the next long press gets a fresh one.
        assertFalse(items(longPress(1)).contains("Auto send now"));
        ShadowDialog.getLatestDialog().dismiss();
        // Date and time are read both before and after the send, so the test still passes if the
        // minute changes while sending.
        String date = android.text.format.DateFormat.getDateFormat(app).format(DateUtils.getLocalDate());
        String time = android.text.format.DateFormat.getTimeFormat(app).format(DateUtils.getLocalDate());
        pick(0, "Auto send now");
        // Exactly one send service was started and run.
        assertEquals(1, TestSupport.runStartedServices());
        String timeAfter = android.text.format.DateFormat.getTimeFormat(app).format(DateUtils.getLocalDate());
        String dateAfter = android.text.format.DateFormat.getDateFormat(app).format(DateUtils.getLocalDate());

        MimeMessage[] received = greenMail.getReceivedMessages();
        // GreenMail keeps one copy per recipient: a, b, c, d and e make 5 copies.
        assertEquals(5, received.length);
        MimeMessage mail = received[0];
        assertEquals("a@x.example, b@x.example", header(mail, "To"));
        assertEquals("c@x.example", header(mail, "Cc"));
        // The Bcc addresses receive a copy but get no Bcc header.
        assertEquals(null, header(mail, "Bcc"));
        assertEquals("1", header(mail, "X-Priority"));
        assertTrue(mail.getSubject(), mail.getSubject().equals("Day " + date) || mail.getSubject().equals("Day " + dateAfter));
        Multipart parts = (Multipart) mail.getContent();
        assertEquals(2, parts.getCount());
        String body = GreenMailUtil.getBody(parts.getBodyPart(0));
        // Removing "SECRET" leaves the spaces on both sides, hence two spaces before "done".
        assertTrue(body, body.equals("At " + time + "  done") || body.equals("At " + timeAfter + "  done"));
        assertEquals(file.getName(), parts.getBodyPart(1).getFileName());
        assertEquals("attached text", GreenMailUtil.getBody(parts.getBodyPart(1)));

        DataHelper db = new DataHelper(app);
        // The newest log entry records the send as successful.
        assertEquals("Successful", db.getLogs().get(0).getSendResult());
        db.closeDatabase();
        List<String> actions = new ArrayList<String>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            actions.add(broadcast.getAction());
        }
        // Both broadcasts must be sent during the send.
        assertTrue(actions.toString(), actions.contains("com.eltatec.emailmepro.LogChange"));
        assertTrue(actions.toString(), actions.contains("com.eltatec.emailmepro.SmtpResponse"));

        // Not multipart: plain text without the file, and its log names no attachment
        Template plain = new Template(app, report);
        // Switching to "N" stores the same template as plain text. start() then builds a new
        // MainActivity to pick it again.
        plain.setIsMultipart("N");
        plain.save();
        start();
        pick(0, "Auto send now");
        TestSupport.runStartedServices();
        // Index 5 is the first copy of the second send, and its content is a String rather than a
        // Multipart.
        assertTrue(greenMail.getReceivedMessages()[5].getContent() instanceof String);
        db = new DataHelper(app);
        List<LogItem> logs = db.getLogs();
        db.closeDatabase();
        assertEquals(2, logs.size());
        for (LogItem log : logs) {
            // There is one log per send: the multipart send logs its single attachment and the
            // plain send logs none.
            assertEquals(log.getIsMultipart().equals("Y") ? 1 : 0, log.getAttachments().size());
        }
    }

    /** The tap by prefOnTemplateClick, Edit, Duplicate, Share lock and unlock, and Delete. */
    @Test
    public void listActions() throws Exception {
        // A real file backs the attachment, so Duplicate has something to copy for each new
        // template.
        File file = File.createTempFile("kept", ".txt");
        file.deleteOnExit();
        int nameId = addTemplate("Name", 0, "a@x.example", "", "", "Hello", "", "", "3", file.getPath());
        int blankId = addTemplate("No address", 0, "", "", "", "", "", "", "3");
        ListView list = start();
        assertEquals("[Name, No address]", rowNames().toString());

        // A tap edits by default, and launches once the setting says so.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // By default a tap opens the editor, passing the id as a long.
        Intent tap = nextActivity();
        assertEquals(TemplateEditActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(nameId, tap.getLongExtra("id", 0));
        // With "Launch", a tap starts Share instead, passing an int TemplateId and the shortcut
        // flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefOnTemplateClick", "Launch").commit();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        tap = nextActivity();
        assertEquals(Share.class.getName(), tap.getComponent().getClassName());
        assertEquals(nameId, tap.getIntExtra("TemplateId", 0));
        assertTrue(tap.getBooleanExtra("CalledFromShortcut", false));

        pick(0, "Edit");
        Intent edit = nextActivity();
        assertEquals(TemplateEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(nameId, edit.getLongExtra("id", 0));

        // Row 0 is still "Name" after the first copy, so the second copy takes the next free
        // number: "Name 1", then "Name 2". "No address" moves to position 3.
        pick(0, "Duplicate");
        pick(0, "Duplicate");
        assertEquals("[Name, Name 1, Name 2, No address]", rowNames().toString());
        DataHelper db = new DataHelper(app);
        for (Template template : db.getTemplates()) {
            if (template.getName().startsWith("Name")) {
                assertEquals("Hello", template.getSubject());
                // Each of the three templates has its own attachment row.
                assertEquals(template.getName(), 1, db.getTemplateAttachments(template.getId()).size());
            }
        }
        db.closeDatabase();

        // Share lock: refused without a TO address, else the row becomes the default, and unlocks.
        pick(3, "Share lock");
        // Row 3 has no TO address, so locking it shows this error and leaves its flag at "N".
        MaterialDialog error = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("A template must have a TO address to be set to the default", error.getContentView().getText().toString());
        error.dismiss();
        assertEquals("N", new Template(app, blankId).getIsDefault());
        pick(0, "Share lock");
        // Locking row 0 marks it as the default; unlocking it clears the mark again.
        assertEquals("Y", new Template(app, nameId).getIsDefault());
        pick(0, "Share unlock");
        assertEquals("N", new Template(app, nameId).getIsDefault());

        pick(3, "Delete");
        assertEquals("[Name, Name 1, Name 2]", rowNames().toString());
        // A deleted id reads back as a Template whose id is 0.
        assertEquals(0, new Template(app, blankId).getId());
    }

    /** A device with a camera and a camera app. */
    static void installCamera() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Both the camera feature and an activity answering ACTION_IMAGE_CAPTURE are needed for
        // the capture intent to resolve.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Registers MediaProvider under the MediaStore authority so that the scan call during the
        // capture launch reaches it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** "Send photo" with a camera app present hands the photo to Share, which sends it. */
    @Test
    public void sendPhotoHandsThePhotoToShare() throws Exception {
        // Needs both a GreenMail-backed account and the camera setup.
        greenMail = TestSupport.startSmtp();
        addTemplate("Photo", TestSupport.addAccount("Test", greenMail), "a@x.example", "", "", "Photo", "", "", "3");
        installCamera();
        start();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Fires the toolbar item directly; true means it was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_template_send_photo, 0));
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera app writes the photo where it was asked to and answers RESULT_OK.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Stands in for the camera app by writing a file to the EXTRA_OUTPUT path.
        FileWriter writer = new FileWriter(output.getPath());
        writer.write("jpeg");
        writer.close();
        // The result intent is empty because the output location was fixed in the request.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        idle();

        Intent share = nextActivity();
        assertEquals(Share.class.getName(), share.getComponent().getClassName());
        assertEquals(output.getPath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // Runs Share with that intent. The started service is then run, so the photo is mailed
        // through the template's account.
        Robolectric.buildActivity(Share.class, share).setup();
        idle();
        assertEquals(1, TestSupport.runStartedServices());
        Multipart parts = (Multipart) greenMail.getReceivedMessages()[0].getContent();
        // Part 1 of the mail is the photo, named after its file.
        assertEquals(new File(output.getPath()).getName(), parts.getBodyPart(1).getFileName());
    }
}
