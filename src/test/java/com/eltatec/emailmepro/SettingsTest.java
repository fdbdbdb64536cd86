/*
 * Exercises the preference screen reached through drawer position 3 of MainActivity. open marks
 * the intro as done, starts MainActivity, taps that row and returns the SettingsFragment placed in
 * main_content. click finds a preference row by key in the fragment's list adapter and taps it;
 * enter adds typing into an EditTextPreference's dialog and pressing OK. The tests cover summaries
 * that follow values, turning retry off, clearing stored email-app choices, backup and restore
 * through external storage, and reloading an EncryptedTextPreference. After each tap, the dialog
 * shown is read through ShadowDialog.
 */
package com.eltatec.emailmepro;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eltatec.emailmepro.db.DataHelper;
import com.eltatec.emailmepro.schedule.FailRetryService;
import com.eltatec.emailmepro.ui.EncryptedTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Settings section of the main screen (drawer entry 3). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void summariesFollowValuesAndRetryOffStopsAlarm() {
        // a log waiting to retry keeps the retry alarm armed
        DataHelper db = new DataHelper(app);
        // The log row is stored before the screen opens, so the main screen starts with a row
        // waiting to be retried.
        LogItem log = new LogItem(app);
        log.setSendDate("20240101000000");
        log.setSendResult("Waiting to Retry");
        db.insertLog(log);
        db.closeDatabase();
        SettingsFragment settings = open();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Any scheduled alarm passes here; the empty-list check further down shows that turning
        // retry off removes every one.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        // These are the summaries for the default values.
        assertEquals("Edit template", summary(settings, "prefOnTemplateClick"));
        assertEquals("Retry to send failed auto send emails", summary(settings, "prefEnableFailRetry"));
        assertEquals("Retry every 10 minutes", summary(settings, "prefFailRetryDelay"));
        assertEquals("Retry 10 times", summary(settings, "prefFailRetryMax"));

        click(settings, "prefOnTemplateClick");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Picking entry 0 of the single-choice list changes the launch mode; idling lets the
        // dialog's listener store it and update the summary.
        idle();
        assertEquals("Launch template using my email app", summary(settings, "prefOnTemplateClick"));
        // With a value of 1, the summary reads "every minute" and not "every 1 minutes", unlike
        // the default 10.
        enter(settings, "prefFailRetryDelay", "1");
        assertEquals("Retry every minute", summary(settings, "prefFailRetryDelay"));
        enter(settings, "prefFailRetryMax", "3");
        assertEquals("Retry 3 times", summary(settings, "prefFailRetryMax"));

        // Tapping the checkbox row turns retry off, which disables the delay setting that depends
        // on it and cancels the alarm.
        click(settings, "prefEnableFailRetry");
        assertEquals("Don't retry to send failed auto send emails", summary(settings, "prefEnableFailRetry"));
        assertFalse(settings.findPreference("prefFailRetryDelay").isEnabled());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // The service's own check agrees with the AlarmManager's empty schedule.
        assertFalse(FailRetryService.isAlarmSet(app));
    }

    @Test
    public void clearDefaultEmailAppForgetsRememberedLaunchers() {
        SharedPreferences defaults = app.getSharedPreferences("defaults", Context.MODE_PRIVATE);
        // These keys record a remembered launcher per intent action: a package and class for SEND,
        // and a package for SEND_MULTIPLE.
        defaults.edit().putString("android.intent.action.SEND.LauncherPackage", "com.mail")
                .putString("android.intent.action.SEND.LauncherName", "com.mail.Compose")
                .putString("android.intent.action.SEND_MULTIPLE.LauncherPackage", "com.mail").commit();

        click(open(), "prefEmailApp");

        // getAll being empty means every key in the defaults file was removed, not only the three
        // written.
        assertTrue(defaults.getAll().isEmpty());
        assertEquals("Your defaults were successfully cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupThenRestoreBringsDatabaseBack() throws Exception {
        // the device's layout: /data/data/<package> is the app's data directory, the SD card is in
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The database path is the data directory, then databases, then the file, so two
        // getParentFile calls reach the app's data directory.
        File dataDir = app.getDatabasePath("email.db").getParentFile().getParentFile();
        // Robolectric's data directory is a temporary path, so the link below is created inside
        // the test's own tree and not at a system path.
        assertNotEquals("/data", Environment.getDataDirectory().getPath());
        // The link makes Environment.getDataDirectory()/data/<package> lead to the app's real data
        // directory, as on a device.
        Path link = new File(Environment.getDataDirectory(), "data/com.eltatec.emailmepro").toPath();
        Files.createDirectories(link.getParent());
        // createSymbolicLink throws if the path already exists, so any link left from an earlier
        // run is removed first.
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, dataDir.toPath());

        DataHelper db = new DataHelper(app);
        SmtpConnection smtp = new SmtpConnection();
        smtp.setName("Acct");
        smtp.setPassword("pw");
        // insertSmtp returns the new row's id, which links the template to the account.
        int smtpId = db.insertSmtp(smtp);
        Template kept = new Template(app);
        kept.setName("Kept");
        kept.setSmtpId(smtpId);
        int keptId = db.insertTemplate(kept);
        db.closeDatabase();
        SettingsFragment settings = open();

        click(settings, "prefRestore");
        // Before any backup exists, restore reports an error instead of succeeding.
        assertDialog("Error", "No backup was found");
        click(settings, "prefBackup");
        assertDialog("Backup", "Your data was successfully backed up");

        db = new DataHelper(app);
        // After the backup, the data is changed: the template and account are deleted and a new
        // template is added. Restoring must bring back exactly the backed-up state.
        db.deleteTemplate(keptId);
        db.deleteSmtp(smtpId);
        Template later = new Template(app);
        later.setName("Later");
        db.insertTemplate(later);
        db.closeDatabase();

        click(settings, "prefRestore");
        assertDialog("Restore", "Your data was successfully restored");
        db = new DataHelper(app);
        List<String> names = new ArrayList<>();
        for (Template template : db.getTemplates()) {
            names.add(template.getName() + "/" + template.getSmtpId());
        }
        List<SmtpConnection> smtps = db.getSmtps();
        db.closeDatabase();
        // Only Kept, with its original account id, remains, so restore replaced the tables instead
        // of merging into them.
        assertEquals(Arrays.asList("Kept/" + smtpId), names);
        assertEquals(1, smtps.size());
        assertEquals("Acct", smtps.get(0).getName());
        // The password is read back as it was set.
        assertEquals("pw", smtps.get(0).getPassword());

        // a backup cut short, as by an interrupted copy, is not restored as a success
        Path backup = new File(Environment.getExternalStorageDirectory(), "data/com.eltatec.emailmepro/backup/email.db").toPath();
        byte[] bytes = Files.readAllBytes(backup);
        // Dropping the last five bytes leaves a truncated database file.
        Files.write(backup, Arrays.copyOf(bytes, bytes.length - 5));
        click(settings, "prefRestore");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error", dialog.getTitleView().getText().toString());
        // Only the prefix is checked, because the rest carries the underlying failure text.
        assertTrue(dialog.getContentView().getText().toString().startsWith("Restore failed: "));
    }

    @Test
    public void encryptedPreferenceLoadsWhatWasSaved() {
        SettingsFragment settings = open();
        // The preference is built in code with the fragment's activity as context; adding it to
        // the screen ties it to the screen's stored preferences.
        EncryptedTextPreference saved = new EncryptedTextPreference(settings.getActivity());
        saved.setKey("prefGmailPassword");
        settings.getPreferenceScreen().addPreference(saved);
        // setText stores the value under the key, through the preference's own storage.
        saved.setText("pw");
        // the screen opened again loads the stored value
        EncryptedTextPreference loaded = new EncryptedTextPreference(settings.getActivity());
        loaded.setKey("prefGmailPassword");
        settings.getPreferenceScreen().addPreference(loaded);
        // A second preference with the same key reads the stored value when it is added, so this
        // shows the round trip through storage.
        assertEquals("pw", loaded.getText());
    }

    /** Launches the main screen past the intro and picks Settings in the drawer. */
    private SettingsFragment open() {
        app.getSharedPreferences("common", 0).edit().putString("version", app.getString(R.string.app_upgrade_version))
                .putBoolean("isFirstTime", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The item id is passed equal to the position.
        drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 3);
        idle();
        // The idle above ran the fragment transaction, so main_content now holds the settings
        // fragment.
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** Taps the row of the preference with this key, as the list does. */
    private static void click(SettingsFragment settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter can hold items other than preferences, so the type is checked before the
            // key is read.
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // Fails the test when no row of the list has the key.
        throw new AssertionError("No row " + key);
    }

    /** Opens a text setting, types the value and presses OK. */
    private static void enter(SettingsFragment settings, String key, String value) {
        // The click opens the preference's dialog. getEditText is the field in that dialog, and
        // the positive button saves what was typed.
        click(settings, key);
        ((EditTextPreference) settings.findPreference(key)).getEditText().setText(value);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String summary(SettingsFragment settings, String key) {
        // Reads the summary the preference shows at this moment.
        return settings.findPreference(key).getSummary().toString();
    }

    /**
     * The app's message dialogs are MaterialDialogs, so the title and content are read from their
     * views.
     */
    private static void assertDialog(String title, String content) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, dialog.getTitleView().getText().toString());
        assertEquals(content, dialog.getContentView().getText().toString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
