package com.eltatec.emailmepro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltatec.emailmepro.db.DataHelper;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Email accounts: the list in MainActivity, the editor, its Test button and the Google (OAuth) account. */
@RunWith(RobolectricTestRunner.class)
public class SmtpTest {
    private GreenMail greenMail;
    private ActivityController<MainActivity> mainController;
    private Activity main;

    @Before
    public void setUp() {
        greenMail = TestSupport.startSmtp();
        // Not the first launch, so MainActivity shows its screen instead of the intro.
        RuntimeEnvironment.getApplication().getSharedPreferences("common", 0).edit()
                .putString("version", RuntimeEnvironment.getApplication().getString(R.string.app_upgrade_version))
                .putBoolean("isFirstTime", false).commit();
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    @Test
    public void addCustomAccountStoresItEncryptedAndListsIt() throws Exception {
        openAccounts();
        Activity editor = addChoosing("Custom");
        assertEquals("Add Account", ((ActionBarActivity) editor).getSupportActionBar().getTitle());
        ((EditText) editor.findViewById(R.id.smtp_edit_name)).setText("Work");
        ((EditText) editor.findViewById(R.id.smtp_edit_host)).setText("127.0.0.1");
        ((EditText) editor.findViewById(R.id.smtp_edit_port)).setText("2525");
        ((EditText) editor.findViewById(R.id.smtp_edit_email_address)).setText("me@work.example");
        ((EditText) editor.findViewById(R.id.smtp_edit_password)).setText("pa55");
        saveAndReturn(editor);

        int id = singleAccountId("Work");
        assertNotEquals("stored encrypted", "pa55", storedPassword(id));
        // The list shows it; a tap opens it in the editor, which reads it back.
        ListView list = main.findViewById(android.R.id.list);
        assertEquals("Work", ((TextView) list.getChildAt(0).findViewById(R.id.smtp_list_item_name)).getText().toString());
        shadowOf(list).performItemClick(0);
        editor = follow(main);
        assertEquals("Edit Account", ((ActionBarActivity) editor).getSupportActionBar().getTitle());
        assertEquals("pa55", text(editor, R.id.smtp_edit_password));
        assertEquals("2525", text(editor, R.id.smtp_edit_port));
        assertEquals("me@work.example", text(editor, R.id.smtp_edit_email_address));
    }

    @Test
    public void saveRefusesEmptyOrUsedName() throws Exception {
        TestSupport.addAccount("Work", greenMail);
        Activity editor = Robolectric.buildActivity(SmtpEditActivity.class, new Intent().putExtra("id", 0L)).setup().get();
        shadowOf(editor).clickMenuItem(R.id.menu_smtp_edit_save);
        idle();
        assertDialog("Error", "Please enter a name");
        ((EditText) editor.findViewById(R.id.smtp_edit_name)).setText("work");
        shadowOf(editor).clickMenuItem(R.id.menu_smtp_edit_save);
        idle();
        assertDialog("Error", "An email account named 'work' already exists");
        assertFalse(editor.isFinishing());
        DataHelper db = new DataHelper(editor);
        assertEquals(1, db.getSmtps().size());
        db.closeDatabase();
    }

    @Test
    public void longPressEditsDeletesAndDuplicates() throws Exception {
        int work = TestSupport.addAccount("Work", greenMail);
        DataHelper db = new DataHelper(RuntimeEnvironment.getApplication());
        Template template = new Template(RuntimeEnvironment.getApplication());
        template.setName("Report");
        template.setSmtpId(work);
        int templateId = db.insertTemplate(template);
        db.closeDatabase();
        openAccounts();

        // Edit: the editor opens on the account; saving under its own name is allowed.
        Activity editor = contextMenu(0, "Edit");
        assertEquals("Work", text(editor, R.id.smtp_edit_name));
        ((EditText) editor.findViewById(R.id.smtp_edit_host)).setText("localhost");
        saveAndReturn(editor);
        assertEquals("localhost", new SmtpConnection(editor, work).getHost());

        // Duplicate: "Work 1", then "Work 2", with the same settings.
        contextMenu(0, "Duplicate");
        contextMenu(0, "Duplicate");
        assertEquals("[Work, Work 1, Work 2]", listedNames());
        SmtpConnection copy = new SmtpConnection(editor, singleAccountId("Work 1"));
        assertEquals("localhost", copy.getHost());
        assertEquals(TestSupport.PASSWORD, copy.getPassword());

        // Delete: gone from the list and the database; its template falls back to no account.
        contextMenu(0, "Delete");
        assertEquals("[Work 1, Work 2]", listedNames());
        db = new DataHelper(RuntimeEnvironment.getApplication());
        assertEquals(0, db.getSmtp(work).getId());
        assertEquals(0, db.getTemplate(templateId).getSmtpId());
        db.closeDatabase();
    }

    @Test
    public void testButtonShowsSuccessOrTheError() throws Exception {
        int id = TestSupport.addAccount("Work", greenMail);
        Activity editor = Robolectric.buildActivity(SmtpEditActivity.class, new Intent().putExtra("id", (long) id)).setup().get();
        editor.findViewById(R.id.smtp_edit_test_button).performClick();
        assertEquals(1, TestSupport.runStartedServices());
        idle();
        assertDialog("Success", "Email sent successfully");
        assertEquals(1, greenMail.getReceivedMessages().length);
        assertEquals("Test Email from Email Me", greenMail.getReceivedMessages()[0].getSubject());

        // Unsaved edits are what the button tests: a port where nothing listens.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        ((EditText) editor.findViewById(R.id.smtp_edit_port)).setText(String.valueOf(closedPort));
        editor.findViewById(R.id.smtp_edit_test_button).performClick();
        TestSupport.runStartedServices();
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error", dialog.getTitleView().getText().toString());
        String reason = dialog.getContentView().getText().toString();
        assertTrue(reason, reason.startsWith("Error sending email: ") && reason.contains(String.valueOf(closedPort)));
    }

    @Test
    public void googleAccountStoresOAuthAccountThatSendsWithXoauth2() throws Exception {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("Me@gmail.com", "com.google"));
        openAccounts();
        Activity editor = addChoosing("Me@gmail.com");
        int id = singleAccountId("Me@gmail.com");
        SmtpConnection stored = new SmtpConnection(editor, id);
        assertTrue(stored.getIsOAuth());
        assertEquals("smtp.gmail.com", stored.getHost());
        assertEquals(587, stored.getPort());
        assertEquals("Me@gmail.com", stored.getEmailAddress());
        assertTrue(stored.getPassword().startsWith("token-"));
        assertNotEquals(stored.getPassword(), storedPassword(id));

        // The editor shows only the name and the account address.
        assertEquals("Me@gmail.com", text(editor, R.id.smtp_edit_name));
        assertEquals("me@gmail.com", text(editor, R.id.smtp_edit_oauth_account_textview));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.smtp_edit_oauth_container).getVisibility());
        for (int hidden : new int[]{R.id.smtp_edit_host, R.id.smtp_edit_port, R.id.smtp_edit_use_tls, R.id.smtp_edit_use_ssl,
                R.id.smtp_edit_trust_all_certs, R.id.smtp_edit_email_address, R.id.smtp_edit_user_name, R.id.smtp_edit_password}) {
            assertEquals(View.GONE, editor.findViewById(hidden).getVisibility());
        }

        // The same account pointed at this machine: it logs in with XOAUTH2 and its token.
        // GreenMail 1.6 offers only PLAIN and LOGIN, so a scripted server offering XOAUTH2 answers.
        Xoauth2Server server = new Xoauth2Server();
        server.start();
        SmtpConnection local = new SmtpConnection(id, stored.getName(), "127.0.0.1", server.socket.getLocalPort(), false, false, false,
                stored.getEmailAddress(), stored.getUserName(), stored.getPassword(), true);
        DataHelper db = new DataHelper(editor);
        db.updateSmtp(local);
        db.closeDatabase();
        editor = Robolectric.buildActivity(SmtpEditActivity.class, new Intent().putExtra("id", (long) id)).setup().get();
        editor.findViewById(R.id.smtp_edit_test_button).performClick();
        TestSupport.runStartedServices();
        idle();
        server.join(5000);
        assertDialog("Success", "Email sent successfully");
        assertEquals("user=Me@gmail.com\u0001auth=Bearer " + stored.getPassword() + "\u0001\u0001",
                new String(Base64.decode(server.auth.substring("AUTH XOAUTH2 ".length()), Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    /** One SMTP session on a free loopback port that offers only AUTH XOAUTH2 and keeps the AUTH line. */
    private static final class Xoauth2Server extends Thread {
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        volatile String auth;

        Xoauth2Server() throws IOException {
            setDaemon(true);
        }

        @Override
        public void run() {
            try (ServerSocket server = socket; Socket s = server.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                 PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                out.print("220 test\r\n");
                out.flush();
                String line;
                while ((line = in.readLine()) != null) {
                    String command = line.toUpperCase();
                    if (command.startsWith("EHLO")) {
                        out.print("250-test\r\n250 AUTH XOAUTH2\r\n");
                    } else if (command.startsWith("AUTH ")) {
                        auth = line;
                        out.print("235 accepted\r\n");
                    } else if (command.equals("DATA")) {
                        out.print("354 go on\r\n");
                        out.flush();
                        while ((line = in.readLine()) != null && !line.equals(".")) {
                        }
                        out.print("250 queued\r\n");
                    } else if (command.equals("QUIT")) {
                        out.print("221 bye\r\n");
                        out.flush();
                        return;
                    } else {
                        out.print("250 ok\r\n");
                    }
                    out.flush();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /** Long-presses the list row and picks the context menu entry; returns the activity it starts, if any. */
    private Activity contextMenu(int position, String entry) throws Exception {
        ListView list = main.findViewById(android.R.id.list);
        idle();
        list.getChildAt(position).performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entry.equals(String.valueOf(entries.getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        idle();
        return shadowOf(main).peekNextStartedActivity() == null ? null : follow(main);
    }

    private String listedNames() {
        ListView list = main.findViewById(android.R.id.list);
        idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((SmtpConnection) list.getAdapter().getItem(i)).getName());
        }
        return names.toString();
    }

    private static void assertDialog(String title, String content) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, dialog.getTitleView().getText().toString());
        assertEquals(content, dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** MainActivity, drawer entry 1 "Email Accounts". */
    private void openAccounts() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(1);
        idle();
    }

    /** Add, then the entry with this label in the chooser; returns the activity it starts. */
    private Activity addChoosing(String label) throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_smtp_add);
        idle();
        MaterialDialog chooser = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView items = chooser.getRecyclerView();
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(com.afollestad.materialdialogs.R.id.md_title)).getText().toString())) {
                row.performClick();
            }
        }
        // A Google account is signed in by an AsyncTask on a background thread.
        for (int i = 0; i < 1000 && shadowOf(main).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return follow(main);
    }

    private static Activity follow(Activity activity) throws Exception {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", next);
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Save in the editor, which closes; the list comes back to the front as Android does it. */
    private void saveAndReturn(Activity editor) {
        shadowOf(editor).clickMenuItem(R.id.menu_smtp_edit_save);
        idle();
        assertTrue(editor.isFinishing());
        mainController.pause().resume();
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int singleAccountId(String name) {
        DataHelper db = new DataHelper(RuntimeEnvironment.getApplication());
        int id = 0;
        for (SmtpConnection smtp : db.getSmtps()) {
            if (smtp.getName().equals(name)) {
                assertEquals(0, id);
                id = smtp.getId();
            }
        }
        db.closeDatabase();
        assertNotEquals(0, id);
        return id;
    }

    /** The password column as stored. */
    private static String storedPassword(int id) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("email.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT password FROM smtp WHERE id = ?", new String[]{String.valueOf(id)})) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        } finally {
            db.close();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
