/*
 * Drives the Tasker/Locale plug-in end to end under Robolectric. Each test either saves choices in
 * EditActivity to get a result bundle or builds one with PluginBundleManager. It then broadcasts
 * FIRE_SETTING with that bundle and idles the main looper so the receiver handles it. Finally it
 * runs the started services through TestSupport so the mail goes to the GreenMail SMTP server.
 * Assertions read the received messages, the activity result, or the notification posted when
 * firing fails.
 */
package com.eltatec.emailmepro.tasker;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltatec.emailmepro.R;
import com.eltatec.emailmepro.TaskerTemplate;
import com.eltatec.emailmepro.TestSupport;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Tasker/Locale plug-in: its settings screen (EditActivity) and the action it fires (FireReceiver). */
@RunWith(RobolectricTestRunner.class)
public class TaskerTest {
    /**
     * Action and extra keys of the Locale/Tasker plug-in protocol, spelled out so the tests send
     * and read exactly what a host app would.
     */
    private static final String EDIT_SETTING = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
    private static final String FIRE_SETTING = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
    private static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    private static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

    private final Context context = RuntimeEnvironment.getApplication();
    private GreenMail greenMail;

    @Before
    public void setUp() {
        // A fresh server before every test, so received-message counts start at zero; the counts
        // of 2 and 0 asserted below depend on it.
        greenMail = TestSupport.startSmtp();
    }

    @After
    public void tearDown() {
        // Stopping releases the SMTP port so the next test's server can start.
        greenMail.stop();
    }

    @Test
    public void settingsGiveABundleThatFiresTheEmail() throws Exception {
        // Home is added first so that Work sits at spinner position 1, which the reopened screen
        // must map back to Work's id.
        TestSupport.addAccount("Home", greenMail);
        int work = TestSupport.addAccount("Work", greenMail);
        // The attachment must exist in the app's files directory when the action fires, because
        // its content "numbers" is read back from the sent mail.
        File attachment = new File(context.getFilesDir(), "report.txt");
        try (FileOutputStream out = new FileOutputStream(attachment)) {
            out.write("numbers".getBytes("UTF-8"));
        }

        // An EDIT_SETTING intent without a bundle opens the screen with no saved choices.
        Activity edit = Robolectric.buildActivity(EditActivity.class, new Intent(EDIT_SETTING)).setup().get();
        ((Spinner) edit.findViewById(R.id.tasker_smtp)).setSelection(1);
        ((Spinner) edit.findViewById(R.id.tasker_priority)).setSelection(0);
        ((EditText) edit.findViewById(R.id.tasker_address)).setText("boss@test.example,");
        ((EditText) edit.findViewById(R.id.tasker_subject)).setText("Arrived");
        ((EditText) edit.findViewById(R.id.tasker_body)).setText("At work");
        ((EditText) edit.findViewById(R.id.tasker_attachment)).setText(attachment.getPath());
        shadowOf(edit).clickMenuItem(R.id.twofortyfouram_locale_menu_save);

        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Intent result = shadowOf(edit).getResultIntent();
        assertEquals("To: boss@test.example, Subject: Arrived, Body: At work", result.getStringExtra(EXTRA_BLURB));
        Bundle bundle = result.getBundleExtra(EXTRA_BUNDLE);
        // Opened again with that bundle, the screen shows the saved choices.
        edit = Robolectric.buildActivity(EditActivity.class, new Intent(EDIT_SETTING).putExtra(EXTRA_BUNDLE, bundle)).setup().get();
        // The spinner's item ids are the ids TestSupport.addAccount returned, so the selection
        // survives as an account id, not a position.
        assertEquals(work, ((Spinner) edit.findViewById(R.id.tasker_smtp)).getSelectedItemId());
        // Priority position 0 is the one that comes out as the header X-Priority "1" in the sent
        // mail.
        assertEquals(0, ((Spinner) edit.findViewById(R.id.tasker_priority)).getSelectedItemPosition());
        assertEquals(attachment.getPath(), ((EditText) edit.findViewById(R.id.tasker_attachment)).getText().toString());

        // The host app fires the action with that bundle.
        context.sendBroadcast(new Intent(FIRE_SETTING).putExtra(EXTRA_BUNDLE, bundle));
        // The broadcast is delivered on the main looper; idling it runs the receiver, which starts
        // the sending service but does not run it yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, TestSupport.runStartedServices());
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        // Only the first recipient is checked: it is the bare address, without the comma typed
        // after it.
        assertEquals("boss@test.example", mail.getAllRecipients()[0].toString());
        assertEquals("Arrived", mail.getSubject());
        assertEquals("1", mail.getHeader("X-Priority", null));
        // A mail with an attachment is multipart: part 0 is the body text, part 1 the file, named
        // from the last segment of its path.
        MimeMultipart parts = (MimeMultipart) mail.getContent();
        assertEquals("At work", parts.getBodyPart(0).getContent());
        assertEquals("report.txt", parts.getBodyPart(1).getFileName());
        assertEquals("numbers", parts.getBodyPart(1).getContent());
    }

    @Test
    public void cancelOrNoAccountGiveNoResult() throws Exception {
        // No account: the screen says so and closes without a result.
        Activity edit = Robolectric.buildActivity(EditActivity.class, new Intent(EDIT_SETTING)).setup().get();
        // With no account, setup alone raises this dialog, before anything is typed.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error", dialog.getTitleView().getText().toString());
        assertEquals("No email accounts found. Please add one and try again.", dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Idling lets any work the button click posted run before the finish and result are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertNull(shadowOf(edit).getResultIntent());

        // Don't save: no result either.
        TestSupport.addAccount("Work", greenMail);
        edit = Robolectric.buildActivity(EditActivity.class, new Intent(EDIT_SETTING)).setup().get();
        ((EditText) edit.findViewById(R.id.tasker_subject)).setText("Arrived");
        // Don't save ends with a canceled result and no intent, even though a field was edited.
        shadowOf(edit).clickMenuItem(R.id.twofortyfouram_locale_menu_dontsave);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertNull(shadowOf(edit).getResultIntent());
    }

    @Test
    public void delimitedMessageWithoutCcFiresItsOwnFields() throws Exception {
        int work = TestSupport.addAccount("Work", greenMail);
        // The delimited form is key=value pairs joined by "|"; it has no cc key, an empty
        // attachment and is_multipart=N.
        Bundle bundle = PluginBundleManager.generateBundle(context, "address=boss@test.example|subject=Arrived"
                + "|body=At work|attachment=|bcc=audit@test.example|is_multipart=N|smtp_id=" + work);
        context.sendBroadcast(new Intent(FIRE_SETTING).putExtra(EXTRA_BUNDLE, bundle));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, TestSupport.runStartedServices());
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertNull(mail.getHeader("Cc"));
        assertEquals("Arrived", mail.getSubject());
        // GreenMail stores a copy per delivered recipient, so the To address plus the Bcc address
        // give 2 messages.
        assertEquals(2, greenMail.getReceivedMessages().length);
    }

    @Test
    public void firingWithoutAnyAccountNotifies() throws Exception {
        // Only an address is set and no account exists, so firing has no account to send through.
        TaskerTemplate template = new TaskerTemplate();
        template.setAddress("boss@test.example");
        Bundle bundle = PluginBundleManager.generateBundle(context, template.toJson());
        context.sendBroadcast(new Intent(FIRE_SETTING).putExtra(EXTRA_BUNDLE, bundle));
        shadowOf(Looper.getMainLooper()).idle();

        // No service is started; the failure is reported as a notification, looked up by the id
        // 4115 it is posted under.
        assertEquals(0, TestSupport.runStartedServices());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(4115);
        assertEquals("Email Me Tasker Failed", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Email Me configuration in Tasker is missing Email Account", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
