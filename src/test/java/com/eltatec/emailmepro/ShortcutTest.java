/*
 * Robolectric tests fill in CreateShortcutActivity's dialog through its spinners and check boxes.
 * They read the result Intent it returns for the launcher, then start Share with the shortcut
 * intent inside it to replay a tap. The fields hold the current creator: openCreator must run
 * before select, box and create, and each call replaces them. create presses Create, checks
 * RESULT_OK and that the activity finishes, and returns the launcher intent.
 */
package com.eltatec.emailmepro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltatec.emailmepro.db.DataHelper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's "add shortcut" for a template (CreateShortcutActivity), and the shortcut's tap (Share). */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    /**
     * The creator's dialog, replaced by each openCreator call.
     */
    private MaterialDialog dialog;
    /**
     * Kept so a test can pause, stop, restart and resume the creator around the image picker.
     */
    private ActivityController<CreateShortcutActivity> controller;
    private Activity creator;

    private void openCreator() {
        controller = Robolectric.buildActivity(CreateShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup();
        creator = controller.get();
        ShareTest.idle();
        // The looper has run, so this is the dialog the creator showed on start.
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The idle delivers the selection to the dialog's listener. That listener is what enables or
     * disables check boxes, as the tests check.
     */
    private void select(int spinner, int position) {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        ShareTest.idle();
    }

    private CheckBox box(int id) {
        // Looks the view up in the dialog, where the check boxes live, not in the activity.
        return (CheckBox) dialog.findViewById(id);
    }

    /** Presses Create and returns what the launcher receives: the result that finish() hands back. */
    private Intent create() {
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Read before the dialog's dismiss listener runs: on a device finish() has already
        // delivered this result, and the listener's later setResult/finish change nothing.
        assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
        // Read together with the result code, before the dismiss listener runs.
        Intent result = shadowOf(creator).getResultIntent();
        // Lets the dismiss listener run; the creator must end up finishing either way.
        ShareTest.idle();
        assertTrue(creator.isFinishing());
        return result;
    }

    @Test
    public void shortcutSendsItsTemplate() throws Exception {
        // A real SMTP server, so the tapped shortcut is followed through to the delivered mail.
        GreenMail greenMail = TestSupport.startSmtp();
        try {
            int smtp = TestSupport.addAccount("Test", greenMail);
            // Alpha is added first, so Bravo is position 1 in the template spinner.
            ShareTest.addTemplate("Alpha", 0, "", "", "UseWhenBlank", "", "UseWhenBlank");
            ShareTest.addTemplate("Bravo", smtp, "boss@test.example", "Status", "UseWhenBlank", "All well", "UseWhenBlank");
            openCreator();
            select(R.id.dialog_create_shortcut_template_spinner, 1);
            select(R.id.dialog_create_shortcut_icon_spinner, 3);
            // With auto send on, the tapped shortcut sends without asking.
            box(R.id.dialog_create_shortcut_autosend_checkbox).performClick();
            Intent result = create();

            // The shortcut is named after the chosen template.
            assertEquals("Bravo", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
            Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            assertEquals("com.eltatec.emailmepro:drawable/icon_doc", icon.resourceName);
            // The intent the launcher starts on a tap; starting Share with it stands in for the
            // tap.
            Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            Activity share = ShareTest.start(shortcut);
            assertTrue(share.isFinishing());
            // One service run, and that run sends the mail.
            assertEquals(1, TestSupport.runStartedServices());

            assertTrue(greenMail.waitForIncomingEmail(5000, 1));
            MimeMessage mail = greenMail.getReceivedMessages()[0];
            assertEquals("boss@test.example", mail.getAllRecipients()[0].toString());
            // Nothing was shared, so the subject is the template's own.
            assertEquals("Status", mail.getSubject());
            assertTrue(GreenMailUtil.getBody(mail).contains("All well"));
        } finally {
            greenMail.stop();
        }
    }

    @Test
    public void shortcutOptionsFollowTheTemplateAndTheBoxes() {
        // Alpha's id is kept so the template can be deleted at the end.
        int alpha = ShareTest.addTemplate("Alpha", 0, "a@test.example", "", "UseWhenBlank", "", "UseWhenBlank");
        // Bravo's account id 1 is never contacted; only the queued intent is checked.
        ShareTest.addTemplate("Bravo", 1, "b@test.example", "", "UseWhenBlank", "", "UseWhenBlank");

        // Confirm is offered only once AutoSend is ticked; then Share asks first, and No sends nothing.
        openCreator();
        select(R.id.dialog_create_shortcut_template_spinner, 1);
        // The confirm box stays disabled until auto send is ticked.
        assertFalse(box(R.id.dialog_create_shortcut_autosend_confirm_checkbox).isEnabled());
        box(R.id.dialog_create_shortcut_autosend_checkbox).performClick();
        box(R.id.dialog_create_shortcut_autosend_confirm_checkbox).performClick();
        box(R.id.dialog_create_shortcut_capture_photo).performClick();
        Intent shortcut = create().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertTrue(shortcut.getBooleanExtra("CapturePhoto", false));
        // Without this extra, Share skips the camera and goes straight to the confirm step.
        shortcut.removeExtra("CapturePhoto"); // the camera step is ShareTest's
        Activity share = ShareTest.start(shortcut);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Answering No ends Share, and nothing is queued.
        confirm.getActionButton(DialogAction.NEGATIVE).performClick();
        ShareTest.idle();
        assertTrue(share.isFinishing());
        assertNull(ShareTest.sent());
        // The same shortcut again; this time Yes queues the mail.
        ShareTest.start(shortcut);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ShareTest.idle();
        assertEquals("b@test.example", ShareTest.sent().getStringExtra("email"));

        // A template without an account cannot auto send: its shortcut opens the email app chooser.
        openCreator();
        select(R.id.dialog_create_shortcut_template_spinner, 1);
        box(R.id.dialog_create_shortcut_autosend_checkbox).performClick();
        // Switching to Alpha, which has no account, disables auto send even though it was ticked
        // for Bravo.
        select(R.id.dialog_create_shortcut_template_spinner, 0);
        assertFalse(box(R.id.dialog_create_shortcut_autosend_checkbox).isEnabled());
        shortcut = create().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The default of true makes this fail unless the shortcut carries AutoSend explicitly set
        // to false.
        assertFalse(shortcut.getBooleanExtra("AutoSend", true));
        ShareTest.start(shortcut);
        // With no account and no remembered app, the tap shows the email app chooser.
        assertEquals("Choose email app", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        assertNull(ShareTest.sent());

        // The template is deleted later: its shortcut says so and closes.
        DataHelper db = new DataHelper(RuntimeEnvironment.getApplication());
        db.deleteTemplate(alpha);
        db.closeDatabase();
        // The shortcut still names the deleted template's id, so Share shows a toast and closes.
        share = ShareTest.start(shortcut);
        assertEquals("Unable to load template", ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());
    }

    /** The gallery may answer with a file or a content URI; the icon is then that image, scaled down. */
    @Test
    public void customIconIsThePickedImage() throws Exception {
        // A single template, so the default spinner selection is enough.
        ShareTest.addTemplate("Alpha", 0, "", "", "UseWhenBlank", "", "UseWhenBlank");
        File png = File.createTempFile("icon", ".png");
        png.deleteOnExit();
        // A 300 x 200 image, large enough that the icon must be scaled down.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        TemplateEditTest.Files.local = png;
        // Points TemplateEditTest.Files at the PNG and creates that provider under its AUTHORITY,
        // for the content URI case.
        Robolectric.buildContentProvider(TemplateEditTest.Files.class).create(TemplateEditTest.Files.AUTHORITY);
        // Each URI form runs the whole flow with a fresh creator.
        for (Uri picked : new Uri[]{Uri.fromFile(png), Uri.parse("content://" + TemplateEditTest.Files.AUTHORITY + "/local")}) {
            openCreator();
            // This icon spinner position asks for an image, so the creator starts a chooser for a
            // result.
            select(R.id.dialog_create_shortcut_icon_spinner, 9);
            ShadowActivity.IntentForResult picker = shadowOf(creator).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
            // The picker covers the screen; the dialog waits for its answer.
            controller.pause().stop();
            assertFalse(creator.isFinishing());
            // The picked URI comes back as the result's data.
            shadowOf(creator).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
            // Resuming lets the dialog pick up the chosen image before Create is pressed.
            controller.restart().resume();
            ShareTest.idle();

            Intent result = create();
            Bitmap icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
            // 300 x 200 becomes 75 x 50: both sides are divided by 4, which keeps the 3:2 shape.
            assertEquals(picked.toString(), 75, icon.getWidth());
            assertEquals(50, icon.getHeight());
            // A picked image replaces the resource icon instead of being added next to it.
            assertFalse(result.hasExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
        }
    }
}
