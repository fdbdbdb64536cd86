/*
 * Tests the Auto Send Log screen against a local GreenMail SMTP server. setUp starts the server
 * and registers an account pointing at it through TestSupport. It also makes AsyncTasks run inline
 * and marks the intro as done. addLog writes log rows straight into the database with a chosen
 * result and age, and openLog starts MainActivity and picks drawer row 2. row measures and lays
 * out the list so that rows exist as children; result and contextMenu both rely on it. Retries are
 * carried out by running the services the app started through TestSupport, after which the
 * server's received messages and the stored results are checked.
 */
package com.eltatec.emailmepro;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltatec.emailmepro.common.DateUtils;
import com.eltatec.emailmepro.db.DataHelper;
import com.eltatec.emailmepro.schedule.FailRetryService;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The send log screen: drawer entry "Auto Send Log" of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LogListTest {
    /**
     * JUnit makes a new test instance per test, so this reads the application of the test that is
     * running.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private GreenMail greenMail;
    /**
     * Every log row is tied to this account, so any retry sends through GreenMail.
     */
    private int smtpId;
    /**
     * Kept from openLog so later steps can click its options menu.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        greenMail = TestSupport.startSmtp();
        smtpId = TestSupport.addAccount("Test", greenMail);
        // Runnable::run executes each AsyncTask's background work on the calling thread, so its
        // result is posted by the time the next idle runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Past the first-run intro
        app.getSharedPreferences("common", 0).edit().putBoolean("isFirstTime", false)
                .putString("version", app.getString(R.string.app_upgrade_version)).commit();
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    /** Stores a log row sent minutes ago, as EmailSender leaves it. */
    private int addLog(String to, String result, int minutesAgo) {
        DataHelper db = new DataHelper(app);
        // The send date is now minus the given minutes; for example, minutesAgo 3 gives a time
        // three minutes back in UTC.
        int id = db.insertLog(to, "", "", "Subject " + to, "Body", "Y", "3",
                DateUtils.getUtcNowString(-minutesAgo), result, 0, new ArrayList<LogAttachment>(), smtpId);
        db.closeDatabase();
        return id;
    }

    private static List<LogItem> logs() {
        DataHelper db = new DataHelper(RuntimeEnvironment.getApplication());
        List<LogItem> logs = db.getLogs();
        db.closeDatabase();
        return logs;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and picks "Auto Send Log" in the drawer; returns the log list. */
    private ListView openLog() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Position 2 is the log entry, which the title check below confirms.
        drawer.performItemClick(drawer.getChildAt(2), 2, drawer.getItemIdAtPosition(2));
        idle();
        assertEquals("Auto Send Log", activity.getSupportActionBar().getTitle());
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** The row as laid out on screen. */
    private static View row(ListView list, int row) {
        // A ListView only has child views after layout. 800 pixels holds the few rows these tests
        // add, so child index equals list position here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(row);
    }

    private static TextView result(ListView list, int row) {
        return (TextView) row(list, row).findViewById(R.id.log_list_item_result);
    }

    /** Long-presses a row, picks a context menu entry by its text and returns all entries. */
    private static String contextMenu(ListView list, int row, String entry) {
        // Asking for the child's context menu makes Robolectric show the entries as a dialog,
        // which is read as the latest dialog.
        list.showContextMenuForChild(row(list, row));
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            entries.add(menu.getListView().getItemAtPosition(i).toString());
        }
        // The result is List.toString of the entries, such as "[Resend, Delete]".
        shadowOf(menu).clickOnItem(entries.indexOf(entry));
        idle();
        return entries.toString();
    }

    @Test
    public void rowsShowStatusDetailAndRetrySends() throws Exception {
        int failed = addLog("a@test.example", "Failed", 1);
        addLog("b@test.example", "Successful", 2);
        addLog("d@test.example", "Waiting to Retry", 3);
        addLog("e@test.example", "Sending", 4);
        ListView list = openLog();

        // Rows are expected newest first. Ages 1 to 4 minutes were inserted in that order, so
        // positions match insertion order.
        assertEquals(4, list.getCount());
        // Expected colours by result: Failed and Waiting to Retry red, Successful green, Sending
        // blue.
        int[] colours = {R.color.red, R.color.green, R.color.red, R.color.blue};
        for (int i = 0; i < 4; i++) {
            assertEquals(app.getResources().getColor(colours[i]), result(list, i).getCurrentTextColor());
        }
        assertEquals("Failed", result(list, 0).getText().toString());

        // A plain tap on a row opens the detail dialog.
        list.performItemClick(row(list, 0), 0, list.getItemIdAtPosition(0));
        idle();
        MaterialDialog detail = (MaterialDialog) ShadowDialog.getLatestDialog();
        View view = detail.getCustomView();
        assertEquals("a@test.example", ((TextView) view.findViewById(R.id.dialog_log_item_detail_to)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.dialog_log_item_detail_subject_row).getVisibility());
        // The row was stored with empty cc and bcc and no attachments, so those rows are hidden,
        // while the subject row is shown.
        assertEquals(View.GONE, view.findViewById(R.id.dialog_log_item_detail_cc_row).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.dialog_log_item_detail_bcc_row).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.dialog_log_item_detail_attachment_row).getVisibility());
        // The positive button closes the detail dialog before the context menu is opened.
        detail.getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        contextMenu(list, 0, "Retry");
        assertEquals("Retrying to send email...", ShadowToast.getTextOfLatestToast());
        // Retry only starts a service. Running it here does the send, after which GreenMail holds
        // one message.
        TestSupport.runStartedServices();
        assertEquals(1, greenMail.getReceivedMessages().length);
        assertEquals("Subject a@test.example", greenMail.getReceivedMessages()[0].getSubject());
        DataHelper db = new DataHelper(app);
        assertEquals("Successful", db.getLog(failed).getSendResult());
        db.closeDatabase();
        // The colour re-read from the laid-out row shows the list refreshed after the resend.
        assertEquals(app.getResources().getColor(R.color.green), result(list, 0).getCurrentTextColor());
    }

    @Test
    public void retryAllFailedDeleteAndClear() throws Exception {
        int failed = addLog("a@test.example", "Failed", 1);
        addLog("b@test.example", "Successful", 2);
        ListView list = openLog();

        // "Retry all failed" forces FailRetryService over failed and waiting rows
        shadowOf(activity).clickMenuItem(R.id.menu_log_retry);
        // peek leaves the intent queued, so runStartedServices still runs it afterwards.
        Intent retry = shadowOf(app).peekNextStartedService();
        assertEquals(FailRetryService.class.getName(), retry.getComponent().getClassName());
        assertTrue(retry.getBooleanExtra("forceRetry", false));
        TestSupport.runStartedServices();
        assertEquals(1, greenMail.getReceivedMessages().length);
        // Only the failed row was sent; the successful one was left alone.
        assertEquals("a@test.example", greenMail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        // Row 0 is still the newer, formerly failed entry, now shown as sent.
        assertEquals("Successful", result(list, 0).getText().toString());

        // A sent row offers Resend; Delete drops the row
        assertEquals("[Resend, Delete]", contextMenu(list, 1, "Delete"));
        assertEquals(1, list.getCount());
        // The remaining row is the failed one, matched by id.
        assertEquals(failed, logs().get(0).getId());

        // Clear asks first: Cancel keeps the log, Yes empties it
        shadowOf(activity).clickMenuItem(R.id.menu_log_clear);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // The negative button dismisses the dialog without clearing the log.
        idle();
        assertEquals(1, logs().size());
        shadowOf(activity).clickMenuItem(R.id.menu_log_clear);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Clear log?", confirm.getTitleView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(0, logs().size());
        // The list shown empties too, not only the table.
        assertEquals(0, list.getCount());
    }
}
