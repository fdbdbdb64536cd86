/*
 * Recreates what an earlier install leaves behind (a version mark in the "common" preferences, one
 * template, and the SMTP server kept as default preference keys), then launches MainActivity and
 * checks the upgrade. The test expects that launch to turn those keys into one stored account
 * named "Default", link the existing template to it, remove every old key, and show the "Update"
 * dialog. A second launch must show no new dialog.
 */
package com.eltatec.emailmepro;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eltatec.emailmepro.common.SimpleCrypto;
import com.eltatec.emailmepro.db.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A device upgraded from the earlier version, which kept one SMTP server in the settings. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Test
    public void oldServerSettingsBecomeDefaultAccountAndUpgradeMessageShowsOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // what the earlier version left: its version mark, a template, and the server keys
        // (the password in the form EncryptedTextPreference stored it)
        app.getSharedPreferences("common", 0).edit().putString("version", "0.9").putBoolean("isFirstTime", false).commit();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        // The password goes in encrypted by SimpleCrypto and the port as the string "2525". The
        // asserts below expect the plain PASSWORD and the int 2525 back, so the migration has to
        // decrypt and parse them.
        settings.edit().putString("prefGmailAddress", TestSupport.USER).putString("prefGmailUsername", "login")
                .putString("prefGmailPassword", SimpleCrypto.encrypt(TestSupport.PASSWORD))
                .putString("prefSmtpHost", "127.0.0.1").putString("prefSmtpPort", "2525")
                .putBoolean("prefUseSSL", false).putBoolean("prefUseTLS", true).putBoolean("prefTrustAllCerts", true).commit();
        DataHelper db = new DataHelper(app);
        Template old = new Template(app);
        old.setName("Old");
        db.insertTemplate(old);
        db.closeDatabase();

        Robolectric.buildActivity(MainActivity.class).setup();
        // setup() runs the activity through create, start and resume. Idling the main looper then
        // runs whatever it posted, such as showing the dialog, before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update", dialog.getTitleView().getText().toString());
        assertEquals(app.getString(R.string.app_upgrade_message), dialog.getContentView().getText().toString());
        db = new DataHelper(app);
        List<SmtpConnection> smtps = db.getSmtps();
        // Only one template was inserted, so get(0) is that template.
        Template template = db.getTemplates().get(0);
        db.closeDatabase();
        assertEquals(1, smtps.size());
        SmtpConnection smtp = smtps.get(0);
        assertEquals("Default", smtp.getName());
        assertEquals("127.0.0.1", smtp.getHost());
        assertEquals(2525, smtp.getPort());
        assertEquals(TestSupport.USER, smtp.getEmailAddress());
        assertEquals("login", smtp.getUserName());
        assertEquals(TestSupport.PASSWORD, smtp.getPassword());
        assertFalse(smtp.getUseSsl());
        assertTrue(smtp.getUseTls());
        assertTrue(smtp.getTrustAllCerts());
        assertFalse(smtp.getIsOAuth());
        assertEquals(smtp.getId(), template.getSmtpId());
        // Every old key must be gone, not just the ones that were read.
        for (String key : new String[]{"prefGmailAddress", "prefGmailUsername", "prefGmailPassword", "prefSmtpHost",
                "prefSmtpPort", "prefUseSSL", "prefUseTLS", "prefTrustAllCerts"}) {
            assertFalse(key, settings.contains(key));
        }

        // the next launch shows no message
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // If the latest dialog is still the first one, the second launch opened none. So whatever
        // the first launch stored must stop the message from showing again.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
