/*
 * Drives the template editor activity under Robolectric and checks what it stores. Each test seeds
 * the database, opens the activity with an "id" extra through open, fills its form widgets and
 * clicks its menu items and dialog buttons. It then reads the result back through Template or
 * DataHelper, or from the screen. The main looper is idled after each interaction so that queued
 * dialogs, results and finish calls happen before the assertions. The nested Files provider serves
 * two content URIs, so the attachment picker can return one item that has a file path and one that
 * has only a display name.
 */
package com.eltatec.emailmepro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltatec.emailmepro.db.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The template editor, started as TemplateListFragment starts it. */
@RunWith(RobolectricTestRunner.class)
public class TemplateEditTest {
    /**
     * Used to build DataHelper and Template instances and as the intent source. The count checks
     * in these tests assume that each test begins with no stored templates.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void addThenEditAndSave() {
        // The account is stored before the editor opens so that its spinner can offer it.
        // Selecting position 1 there is then expected to save this account's id.
        SmtpConnection smtp = new SmtpConnection();
        smtp.setName("Work");
        DataHelper db = new DataHelper(context);
        int smtpId = db.insertSmtp(smtp);
        // The helper is closed before the activity opens the database itself.
        db.closeDatabase();

        // Add: the list's menu passes an int 0
        TemplateEditActivity activity = open(new Intent().putExtra("id", 0));
        // An int id of 0 puts the editor in add mode, as the title shows.
        assertEquals("Add Template", activity.getSupportActionBar().getTitle());
        type(activity, R.id.template_edit_name, "Report");
        type(activity, R.id.template_edit_address, "a@x.org; b@x.org, ");
        type(activity, R.id.template_edit_subject, "Daily report");
        type(activity, R.id.template_edit_body, "Done %DATE");
        ((Spinner) activity.findViewById(R.id.template_edit_smtp)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.template_edit_priority)).setSelection(0);
        // menu() idles the looper after the click, so the save and finish have completed before
        // the checks run.
        menu(activity, R.id.menu_template_edit_save);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Looked up by name because the add path hands no id back to the test.
        Template saved = find("Report");
        assertEquals("a@x.org; b@x.org", saved.getAddress());
        assertEquals("Daily report", saved.getSubject());
        assertEquals("Done %DATE", saved.getBody());
        assertEquals(smtpId, saved.getSmtpId());
        // Priority spinner position 0 is stored as the string "1", not as the position.
        assertEquals("1", saved.getPriority());

        // Edit: the list passes the id as a long; the form shows the stored template
        activity = open(new Intent().putExtra("id", (long) saved.getId()));
        assertEquals("Edit Template", activity.getSupportActionBar().getTitle());
        assertEquals("Report", text(activity, R.id.template_edit_name));
        assertEquals("a@x.org; b@x.org", text(activity, R.id.template_edit_address));
        // The stored account id is mapped back to spinner position 1 when the form loads.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.template_edit_smtp)).getSelectedItemPosition());
        type(activity, R.id.template_edit_subject, "Weekly report");
        menu(activity, R.id.menu_template_edit_save);
        assertTrue(activity.isFinishing());
        // Reloading by id reads the database rather than the activity's copy. The unchanged name
        // shows that the fields left alone survive the save.
        Template edited = new Template(context, saved.getId());
        assertEquals("Weekly report", edited.getSubject());
        assertEquals("Report", edited.getName());
    }

    /**
     * Each refusal shows a dialog and keeps the activity open. The checks are an empty name, a
     * name differing only in case from a stored one, and a schedule without an address.
     */
    @Test
    public void saveRefusesEmptyNameUsedNameAndScheduleWithoutAddress() {
        addTemplate("Existing");
        TemplateEditActivity activity = open(new Intent().putExtra("id", 0));

        menu(activity, R.id.menu_template_edit_save);
        assertEquals("Please enter a name", dialogText());

        // "EXISTING" against the stored "Existing" shows that names clash regardless of case.
        type(activity, R.id.template_edit_name, "EXISTING");
        menu(activity, R.id.menu_template_edit_save);
        assertEquals("A template named 'EXISTING' already exists", dialogText());

        type(activity, R.id.template_edit_name, "Timed");
        ((Spinner) activity.findViewById(R.id.template_edit_schedule)).setSelection(1);
        menu(activity, R.id.menu_template_edit_save);
        // Schedule position 1 is refused without an address, even though the name is now valid.
        assertEquals("Please enter an email address", dialogText());

        assertFalse(activity.isFinishing());
        DataHelper db = new DataHelper(context);
        // None of the three attempts inserted a row, so only the seeded template remains.
        assertEquals(1, db.getTemplates().size());
        db.closeDatabase();
    }

    /**
     * Three separate openings of the same template: back with no change, cancel after a change,
     * and back after a change.
     */
    @Test
    public void backSavesAChangeAndCancelDropsIt() {
        int id = addTemplate("Mine");

        TemplateEditActivity activity = open(editIntent(id));
        activity.onBackPressed();
        // Back handling is posted, so the looper must run before isFinishing turns true.
        idle();
        assertTrue("back without a change closes", activity.isFinishing());

        activity = open(editIntent(id));
        type(activity, R.id.template_edit_subject, "Dropped");
        menu(activity, R.id.menu_template_edit_cancel);
        assertTrue(activity.isFinishing());
        // The template was saved with only a name, so its subject is still "" when the cancelled
        // "Dropped" was not written.
        assertEquals("", new Template(context, id).getSubject());

        activity = open(editIntent(id));
        type(activity, R.id.template_edit_subject, "Kept");
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
        // Back with a pending change saves without asking, then finishes.
        assertEquals("Kept", new Template(context, id).getSubject());
    }

    /**
     * The date picker is given an out-of-range date first, then a valid date and a time. The test
     * checks the screen labels, the stored schedule strings and the alarm.
     */
    @Test
    public void pickersSetStartDateAndNextRun() throws Exception {
        int id = addTemplate("Timed");
        TemplateEditActivity activity = open(editIntent(id));
        type(activity, R.id.template_edit_address, "a@x.org");
        ((Spinner) activity.findViewById(R.id.template_edit_schedule)).setSelection(1);
        // Idling after the spinner change lets the editor fill in a start date. It is read as
        // startBefore to prove that the pickers later change it.
        idle();
        String startBefore = new Template(context, id).getScheduleStartDate();

        // A date more than a year back is refused
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // January 1 of two years back is always more than a year before today, whatever today is.
        pickDate(activity, year - 2, 0, 1);
        assertEquals("Please select a date within the past year.", dialogText());

        // DatePickerDialog months are zero-based, so 5 is June. This makes the date part MMdd
        // equal to 0614.
        pickDate(activity, year + 1, 5, 14);
        activity.findViewById(R.id.template_edit_schedule_time).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets 09:05, which fills the HHmm part of the expected string.
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Java evaluates year + 1 as an int before appending the string. For year Y the result is
        // Y+1 followed by "0614090500", in yyyyMMddHHmmss form.
        String start = year + 1 + "0614090500";
        java.util.Date when = new SimpleDateFormat("yyyyMMddHHmmss").parse(start);
        assertEquals(new SimpleDateFormat("E, MMM d yyyy").format(when), text(activity, R.id.template_edit_schedule_date));
        // Expects a 12-hour clock, as the default locale gives here.
        assertEquals("9:05 AM", text(activity, R.id.template_edit_schedule_time));
        // Schedule position 1 is described as "Run once" and saved as "Once".
        assertEquals("Run once on " + new SimpleDateFormat("E, MMM d yyyy").format(when) + " @ 9:05 AM",
                text(activity, R.id.template_edit_schedule_next_date));
        assertFalse(start.equals(startBefore));

        menu(activity, R.id.menu_template_edit_save);
        Template saved = new Template(context, id);
        assertEquals("Once", saved.getSchedule());
        assertEquals(start, saved.getScheduleStartDate());
        // For a one-time schedule, the next run is expected to equal the start.
        assertEquals(start, saved.getScheduleNextDate());
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm must fire at that instant, parsed in the default time zone.
        assertEquals(when.getTime(), shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
    }

    /**
     * Adds a file that has a path and one that has only a stream, saves both by pressing back,
     * then removes one and saves again.
     */
    @Test
    public void attachmentsAreAddedAndRemoved() throws Exception {
        File local = file("local.txt");
        // Set before the provider is built, because Robolectric creates the Files instance and it
        // reads this static field.
        Files.local = local;
        // Registering under AUTHORITY routes resolver queries for these URIs to Files.
        Robolectric.buildContentProvider(Files.class).create(Files.AUTHORITY);
        // The remote item's bytes come from this registered stream, so a copied file can be told
        // apart from the local file, which holds "local.txt".
        shadowOf(context.getContentResolver()).registerInputStream(Uri.parse("content://" + Files.AUTHORITY + "/remote"),
                new ByteArrayInputStream("remote text".getBytes("UTF-8")));
        int id = addTemplate("Files");

        TemplateEditActivity activity = open(editIntent(id));
        // The local item carries a _data path and is added without any dialog.
        pickFile(activity, "local");
        assertEquals(list("local.txt"), shown(activity));

        // A file without a local path is copied after the user's OK
        pickFile(activity, "remote");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The OK on the copy dialog has to be processed before the second row appears.
        idle();
        assertEquals(list("local.txt", "remote.txt"), shown(activity));

        // Back after adding only attachments saves them
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
        List<TemplateAttachment> stored = new Template(context, id).getAttachments();
        assertEquals(2, stored.size());
        // The local attachment is stored as its content URI, not as the _data path.
        assertEquals("content://" + Files.AUTHORITY + "/local", stored.get(0).getPath());
        // The remote attachment is stored as a new file whose contents match the registered
        // stream.
        assertEquals("remote text", read(new File(stored.get(1).getPath())));

        activity = open(editIntent(id));
        assertEquals(list("local.txt", "remote.txt"), shown(activity));
        // Each attachment row is a ViewGroup whose child 0 shows the name and whose child 1
        // removes the row.
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.template_edit_attachment);
        ((ViewGroup) rows.getChildAt(0)).getChildAt(1).performClick();
        // Removing a row changes only the form; the save that follows writes the change.
        idle();
        assertEquals(list("remote.txt"), shown(activity));
        menu(activity, R.id.menu_template_edit_save);
        stored = new Template(context, id).getAttachments();
        assertEquals(1, stored.size());
        assertEquals("remote.txt", stored.get(0).getName());
    }

    /**
     * Stores one attachment that exists and one that does not, then expects a removal prompt when
     * the editor opens.
     */
    @Test
    public void missingAttachmentsAreOfferedForRemovalWhenOpened() throws Exception {
        // A "#" in a file's name is part of the path, not a URI fragment
        File kept = file("kept #4.txt");
        int id = addTemplate("Files");
        DataHelper db = new DataHelper(context);
        // The stored name "kept.txt" differs from the real file name "kept #4.txt", so the shown
        // name comes from the row and the existence check uses the path, which contains "#".
        db.insertTemplateAttachment(id, "kept.txt", kept.getPath());
        // gone.txt is never created, which makes this the missing attachment.
        db.insertTemplateAttachment(id, "gone.txt", new File(kept.getParentFile(), "gone.txt").getPath());
        db.closeDatabase();

        TemplateEditActivity activity = open(editIntent(id));
        assertEquals(list("kept.txt", "gone.txt"), shown(activity));
        // The prompt is raised while the activity is being opened, and open() idles the looper so
        // it is already showing.
        assertEquals("One or more attachments in this template no longer exists. Would you like to remove them?", dialogText());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(list("kept.txt"), shown(activity));

        menu(activity, R.id.menu_template_edit_save);
        List<TemplateAttachment> stored = new Template(context, id).getAttachments();
        assertEquals(1, stored.size());
        // The path is stored unchanged, "#" included.
        assertEquals(kept.getPath(), stored.get(0).getPath());
    }

    /**
     * A document provider: "local" has a file path (_data) and is opened as that file, "remote" only
     * a name (its stream is registered).
     */
    public static class Files extends ContentProvider {
        /**
         * Authority under which the test registers this provider; pickFile builds its URIs from
         * it.
         */
        static final String AUTHORITY = "com.eltatec.emailmepro.test.files";
        /**
         * Static because Robolectric, not the test, creates the provider instance.
         */
        public static File local;

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the segment "local" gets the _data column; any other last segment is answered
            // as the remote item.
            boolean isLocal = uri.getLastPathSegment().equals("local");
            MatrixCursor cursor = new MatrixCursor(isLocal
                    ? new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA}
                    : new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(isLocal ? new Object[]{"local.txt", local.getPath()} : new Object[]{"remote.txt"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Ignores the URI and always opens the local file read-only.
            return ParcelFileDescriptor.open(local, ParcelFileDescriptor.MODE_READ_ONLY);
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

    /**
     * setup() takes the activity through create, start and resume. The idle afterwards runs
     * anything it posted, such as the missing-attachment prompt.
     */
    private TemplateEditActivity open(Intent intent) {
        intent.setClass(context, TemplateEditActivity.class);
        TemplateEditActivity activity = Robolectric.buildActivity(TemplateEditActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private Intent editIntent(int id) {
        // A long extra, matching the edit path that the other tests use.
        return new Intent().putExtra("id", (long) id);
    }

    /**
     * Only the name is set, so the other fields keep Template's defaults; the subject comes back
     * as "". Returns the id assigned by save().
     */
    private int addTemplate(String name) {
        Template template = new Template(context);
        template.setName(name);
        template.save();
        return template.getId();
    }

    /**
     * Compares names exactly and case-sensitively. The finally block closes the helper even on
     * return, and a missing name fails the test with an AssertionError.
     */
    private Template find(String name) {
        DataHelper db = new DataHelper(context);
        try {
            for (Template t : db.getTemplates())
                if (t.getName().equals(name))
                    return t;
        } finally {
            db.closeDatabase();
        }
        throw new AssertionError("no template " + name);
    }

    /** Starts the file picker with the add button and returns the chosen item as Android would. */
    private void pickFile(Activity activity, String item) {
        // The add button starts a chooser. Its wrapped EXTRA_INTENT must be a GET_CONTENT request.
        activity.findViewById(R.id.template_edit_attachment_add).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent inner = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
        // The result is delivered against the outer chooser intent, because that is the one the
        // activity started for a result.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + Files.AUTHORITY + "/" + item)));
        idle();
    }

    private void pickDate(Activity activity, int year, int month, int day) {
        // The date label opens the picker; idling lets the dialog appear before it is fetched.
        activity.findViewById(R.id.template_edit_schedule_date).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        // The positive button applies the date. The looper then runs any follow-up, such as the
        // refusal dialog.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private List<String> shown(Activity activity) {
        List<String> names = new ArrayList<String>();
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.template_edit_attachment);
        for (int i = 0; i < rows.getChildCount(); i++)
            names.add(((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(0)).getText().toString());
        return names;
    }

    private static List<String> list(String... names) {
        return java.util.Arrays.asList(names);
    }

    private File file(String name) throws Exception {
        // Created in the app's files directory, with the file's own name as its contents.
        File file = new File(context.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(name.getBytes("UTF-8"));
        out.close();
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void menu(Activity activity, int id) {
        // Selects the options menu item by id, as a tap on it would.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /**
     * No idle is needed here: setText runs synchronously, and the save that reads it comes later
     * through menu().
     */
    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        // Fails if no dialog has been shown. The cast assumes the latest one is a MaterialDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return ((MaterialDialog) dialog).getContentView().getText().toString();
    }

    private static void idle() {
        // Runs every task queued on the main looper. Callers rely on this after clicks so that
        // dialogs and finish calls have happened.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
