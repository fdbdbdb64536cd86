/*
 * Robolectric tests drive the Share activity with share intents and shortcut intents, then read
 * what it produced: the EmailService intent queued on the application, a MaterialDialog, a toast,
 * or an activity started for an email app. The static helpers addTemplate, start, idle, shareText
 * and sent are also called from ShortcutTest. start runs the activity through setup and then
 * drains the main looper, so posted work has finished before any assertion. Tests that check real
 * delivery start a GreenMail SMTP server through TestSupport, run the queued service, and stop the
 * server in finally.
 */
package com.eltatec.emailmepro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltatec.emailmepro.db.DataHelper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Another app shares text, a subject or files with Email Me (the Share activity). */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Gives each test fresh files for shared and template attachments, deleted when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Stores a template and returns its id; smtpId 0 means no account. */
    static int addTemplate(String name, int smtpId, String address, String subject, String subjectAction,
                           String body, String bodyAction) {
        // Opens its own DataHelper and closes it before returning, so callers need no database
        // handle.
        DataHelper db = new DataHelper(RuntimeEnvironment.getApplication());
        // Only the name, address, subject, body, their two actions and the account vary. The other
        // arguments are fixed, and the attachment list is empty.
        int id = db.insertTemplate(name, address, "", "", subject, subjectAction, body, bodyAction, "",
                "None", "", "", "N", "Y", "3", new ArrayList<TemplateAttachment>(), smtpId, "N");
        db.closeDatabase();
        return id;
    }

    /**
     * setup() takes the activity through create, start and resume. idle() then runs what those
     * steps posted, such as a dialog or a service start.
     */
    static Activity start(Intent intent) {
        Activity activity = Robolectric.buildActivity(Share.class, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs the tasks queued on the main looper so far. Without it, posted work stays pending
        // and assertions see nothing yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A plain-text ACTION_SEND like one another app would share, with both a subject and text.
     */
    static Intent shareText(String subject, String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
    }

    /** The EmailService intent the share queued, or null. */
    static Intent sent() {
        // Robolectric hands back started services oldest first and removes each one it returns. A
        // second call therefore gets the next share's intent, or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void sharedFilesAndTextAreSentByTheOnlyTemplate() throws Exception {
        // A real SMTP server, so the test checks the delivered mail and not just the queued
        // intent.
        GreenMail greenMail = TestSupport.startSmtp();
        try {
            int smtp = TestSupport.addAccount("Test", greenMail);
            // The template's Prepend subject gives "Report" + " " + "March" = "Report March". Its
            // Append body gives "See the files." + " " + "Done.".
            addTemplate("Report", smtp, "boss@test.example", "Report", "Prepend", "Done.", "Append");
            ArrayList<Parcelable> files = new ArrayList<Parcelable>();
            for (String name : new String[]{"a.txt", "b.txt"}) {
                File file = folder.newFile(name);
                // Each file gets content, so both exist when the service attaches them.
                try (FileWriter writer = new FileWriter(file)) {
                    writer.write("content of " + name);
                }
                files.add(Uri.fromFile(file));
            }
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                    .putExtra(Intent.EXTRA_SUBJECT, "March").putExtra(Intent.EXTRA_TEXT, "See the files.")
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

            Activity share = start(intent);
            // With a single template that has an account, Share queues the mail and finishes
            // without showing anything.
            assertTrue(share.isFinishing());
            // Runs the queued service synchronously; that run is what talks to GreenMail.
            assertEquals(1, TestSupport.runStartedServices());

            // Waits up to 5000 ms for one message to arrive.
            assertTrue(greenMail.waitForIncomingEmail(5000, 1));
            MimeMessage mail = greenMail.getReceivedMessages()[0];
            assertEquals("boss@test.example", mail.getAllRecipients()[0].toString());
            assertEquals("Report March", mail.getSubject());
            Multipart parts = (Multipart) mail.getContent();
            // One text part plus the two shared files, in the order they were shared.
            assertEquals(3, parts.getCount());
            assertEquals("See the files. Done.", GreenMailUtil.getBody(parts.getBodyPart(0)).trim());
            assertEquals("a.txt", parts.getBodyPart(1).getFileName());
            assertEquals("b.txt", parts.getBodyPart(2).getFileName());
        } finally {
            greenMail.stop();
        }
    }

    @Test
    public void attachmentsComeFromTheShareAndTheTemplateButNotFromTheAppsOwnFiles() throws Exception {
        File shared = folder.newFile("shared.txt");
        // The space and '#' in this name must survive unchanged, since the service's list is
        // compared with kept.getPath() exactly.
        File kept = folder.newFile("kept #4.txt");
        ArrayList<TemplateAttachment> attachments = new ArrayList<TemplateAttachment>();
        attachments.add(new TemplateAttachment(-1, 0, "kept.txt", kept.getPath()));
        // gone.txt is never created, so this attachment points at a missing file.
        attachments.add(new TemplateAttachment(-2, 0, "gone.txt", new File(folder.getRoot(), "gone.txt").getPath()));
        DataHelper db = new DataHelper(RuntimeEnvironment.getApplication());
        // Account id 1 is passed directly, and the service is never run here; only its intent is
        // read.
        db.insertTemplate("Files", "to@test.example", "", "", "", "UseWhenBlank", "", "UseWhenBlank", "",
                "None", "", "", "N", "Y", "3", attachments, 1, "N");
        db.closeDatabase();

        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
        // The missing template file only raises a toast; sending still goes ahead.
        assertEquals("One or more attachments in this template no longer exists", ShadowToast.getTextOfLatestToast());
        // The shared file comes first, then the template files that still exist; gone.txt is left
        // out.
        assertEquals(Arrays.asList(shared.getPath(), kept.getPath()), sent().getStringArrayListExtra("attachments"));

        // A file of the app's own data directory is never sent, whoever shares it.
        File own = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "files/secret.txt");
        // Creates a real file under the app's data directory so it can be shared by URI.
        own.getParentFile().mkdirs();
        own.createNewFile();
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own)));
        // The shared file is dropped, leaving only the template's own attachment.
        assertEquals(Arrays.asList(kept.getPath()), sent().getStringArrayListExtra("attachments"));
    }

    @Test
    public void photoShortcutRecreatedUnderTheCameraSendsThatCapture() throws Exception {
        int id = addTemplate("Photo", 1, "a@test.example", "Photo", "UseWhenBlank", "", "UseWhenBlank");
        TemplateListTest.installCamera();
        // The extras a photo shortcut carries: template id, shortcut origin, auto send and photo
        // capture.
        ActivityController<Share> controller = Robolectric.buildActivity(Share.class, new Intent()
                .putExtra("TemplateId", id).putExtra("CalledFromShortcut", true).putExtra("AutoSend", true)
                .putExtra("CapturePhoto", true)).setup();
        // The capture intent is kept so its EXTRA_OUTPUT can be read after the activity is
        // replaced.
        Intent capture = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // the system recreates Share while the camera is in front
        controller.recreate();
        // The recreated instance must not start a second capture; it waits for the pending result
        // instead.
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes to the output path as a camera would, so a real file exists there.
        FileWriter writer = new FileWriter(output.getPath());
        writer.write("jpeg");
        writer.close();
        // controller.get() now returns the recreated instance, and the result goes to it.
        shadowOf(controller.get()).callOnActivityResult(1337, Activity.RESULT_OK, new Intent());
        idle();
        // The captured file is the only attachment.
        assertEquals(Arrays.asList(output.getPath()), sent().getStringArrayListExtra("attachments"));
    }

    @Test
    public void sharedTextMergesByTheTemplateActions() {
        // Forty digits followed by " and more". FirstPartOfBody keeps the first 40 characters and
        // adds "...", as the expected subject in the table shows.
        String longText = "0123456789012345678901234567890123456789 and more";
        // subject action, body action, shared subject, shared text, expected subject, expected body
        String[][] cases = {
                {"UseWhenBlank", "UseWhenBlank", "SS", "ST", "SS", "ST"},
                {"UseWhenBlank", "UseWhenBlank", "", "", "TS", "TB"},
                {"Prepend", "Prepend", "SS", "ST", "TS SS", "TB ST"},
                {"Append", "Append", "SS", "ST", "SS TS", "ST TB"},
                {"Prepend", "Append", "", "", "TS", "TB"},
                {"Ignore", "Ignore", "", "", "", ""},
                {"FirstPartOfBody", "Ignore", "SS", longText, "0123456789012345678901234567890123456789...", longText},
                {"FirstPartOfBody", "Prepend", "SS", "ST", "TB ST", "TB ST"},
        };
        // One handle is kept so each case's template can be deleted before the next case starts.
        DataHelper db = new DataHelper(RuntimeEnvironment.getApplication());
        // TS and TB are the template's subject and body, and a space joins the parts only when
        // both are non-empty. So Prepend with "SS" gives "TS SS", while Prepend with "" gives just
        // "TS". In the last case the subject is taken from the already merged body "TB ST".
        for (String[] c : cases) {
            int id = addTemplate("Merge", 1, "to@test.example", "TS", c[0], "TB", c[1]);
            start(shareText(c[2], c[3]));
            Intent service = sent();
            // Names the failing case in the assertion message.
            String label = c[0] + "/" + c[1] + " with '" + c[2] + "'/'" + c[3] + "'";
            assertEquals(label, c[4], service.getStringExtra("subject"));
            assertEquals(label, c[5], service.getStringExtra("body"));
            // Deleting the template keeps exactly one template in the database for each share.
            db.deleteTemplate(id);
        }
        db.closeDatabase();
    }

    @Test
    public void templateIsTheOnlyOneElseTheDefaultElsePicked() {
        // None: the error, and the activity ends.
        Activity share = start(shareText("S", "T"));
        // With no templates, Share shows this error instead of sending.
        MaterialDialog error = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("You don't have any templates. Please create one and try again.",
                ((TextView) error.findViewById(R.id.md_content)).getText().toString());
        // Pressing OK ends the activity, and nothing is queued.
        error.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(share.isFinishing());
        assertNull(sent());

        // Two without a default: the user picks one.
        addTemplate("Alpha", 1, "a@test.example", "From Alpha", "UseWhenBlank", "", "UseWhenBlank");
        // Two templates and no default; Bravo is listed second, after Alpha.
        int bravo = addTemplate("Bravo", 1, "b@test.example", "From Bravo", "UseWhenBlank", "", "UseWhenBlank");
        start(shareText("", "T"));
        MaterialDialog choose = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, choose.getItems().size());
        assertEquals("Bravo", choose.getItems().get(1).toString());
        assertNull(sent());
        // Clicks the second row, which picks Bravo; its address reaches the service as "email".
        choose.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals("b@test.example", sent().getStringExtra("email"));

        // A default: used without asking.
        DataHelper db = new DataHelper(RuntimeEnvironment.getApplication());
        // Bravo becomes the default, so the next share should skip the list.
        db.setDefaultTemplate(bravo);
        db.closeDatabase();
        // The dialog is captured so the test can check below that no new dialog appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        start(shareText("", "T"));
        assertEquals(before, ShadowDialog.getLatestDialog());
        // The shared subject is empty, so UseWhenBlank takes Bravo's own subject.
        assertEquals("From Bravo", sent().getStringExtra("subject"));
    }

    @Test
    public void withoutAccountTheChosenEmailAppGetsTheFieldsAndIsRemembered() {
        // Account id 0 means no account, so the fields go to an email app instead of the service.
        // The two addresses are separated by ';'.
        addTemplate("Draft", 0, "a@test.example;b@test.example", "Notes", "Prepend", "Hello", "Append");
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // Registers a fake compose activity that accepts SEND_MULTIPLE for text/plain.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException ex) {
            throw new AssertionError(ex);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, filter);

        // Without an account, Share shows its own app chooser instead of queuing mail.
        Activity share = start(shareText("today", "world"));
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView apps = (ListView) chooser.findViewById(R.id.share_launcher_list);
        // Email Me itself handles SEND_MULTIPLE, but only the email app is offered.
        assertEquals(1, apps.getAdapter().getCount());
        ((CheckBox) chooser.findViewById(R.id.share_launcher_remember)).setChecked(true);
        // Ticking Remember before the click stores the choice for later shares.
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);

        Intent email = shadowOf(share).getNextStartedActivity();
        assertEquals(mail, email.getComponent());
        // The ';'-separated address is split into one array entry per recipient.
        assertArrayEquals(new String[]{"a@test.example", "b@test.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Prepend gives "Notes today"; Append puts "Hello" after "world".
        assertEquals("Notes today", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("world Hello", email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertTrue(share.isFinishing());

        // Next time the remembered app opens without the chooser.
        share = start(shareText("", ""));
        // No new chooser dialog was shown; the remembered app is started straight away.
        assertEquals(chooser, ShadowDialog.getLatestDialog());
        assertEquals(mail, shadowOf(share).getNextStartedActivity().getComponent());
    }
}
