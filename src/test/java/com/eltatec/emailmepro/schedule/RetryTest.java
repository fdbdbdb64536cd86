/*
 * Sends real mail through EmailService to a GreenMail server, and gives the stored account a wrong
 * password so that sends are refused. Each test then checks the log row, the retry alarm, and what
 * FailRetryService does when the alarm fires. setPassword rewrites the stored account between
 * steps so the next attempt reads the new password. AsyncTasks are made to run inline in setUp, so
 * a service's work has finished by the time runStartedServices returns.
 */
package com.eltatec.emailmepro.schedule;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.eltatec.emailmepro.LogItem;
import com.eltatec.emailmepro.SmtpConnection;
import com.eltatec.emailmepro.TestSupport;
import com.eltatec.emailmepro.db.DataHelper;
import com.eltatec.emailmepro.email.EmailService;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A send the server refuses, its retry alarm, and FailRetryService's resend. */
@RunWith(RobolectricTestRunner.class)
public class RetryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GreenMail greenMail;
    private int smtpId;

    @Before
    public void setUp() {
        greenMail = TestSupport.startSmtp();
        smtpId = TestSupport.addAccount("Test", greenMail);
        // FailRetryService's AsyncTasks run as they are started
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    private void setPassword(String password) {
        // Loads the stored account by id, changes only the password, and writes it back with
        // updateSmtp. Any later send reads the changed row.
        SmtpConnection smtp = new SmtpConnection(app, smtpId);
        smtp.setPassword(password);
        DataHelper db = new DataHelper(app);
        db.updateSmtp(smtp);
        db.closeDatabase();
    }

    /** Auto-sends one email through EmailService as the app starts it. */
    private void send() throws Exception {
        app.startService(new Intent(app, EmailService.class).putExtra("smtpId", smtpId)
                .putExtra("email", "to@test.example").putExtra("subject", "Hello"));
        // startService only queues the intent. This call runs EmailService on the test thread, so
        // the send has finished on return.
        TestSupport.runStartedServices();
    }

    private static LogItem log() {
        DataHelper db = new DataHelper(RuntimeEnvironment.getApplication());
        // Each test sends a single email, so the first log row is the one under test. Retries are
        // read back from this same row.
        LogItem log = db.getLogs().get(0);
        db.closeDatabase();
        return log;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void refusedSendWaitsAndRetryAlarmResendsIt() throws Exception {
        setPassword("wrong");
        send();
        // With the wrong password GreenMail receives nothing. The send is logged as waiting, with
        // its first try counted.
        assertEquals(0, greenMail.getReceivedMessages().length);
        assertEquals("Waiting to Retry", log().getSendResult());
        assertEquals(1, log().getTryCount());

        // LogChangeReceiver armed the retry alarm for FailRetryService
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The alarm's PendingIntent holds the intent it will start. Its component must be
        // FailRetryService.
        assertEquals(FailRetryService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The right password is restored before the alarm fires, so the resend can log in.
        setPassword(TestSupport.PASSWORD);
        alarms().fireAlarm(alarm);
        // Firing the alarm only queues the service start through its PendingIntent.
        // runStartedServices actually runs it.
        TestSupport.runStartedServices();
        assertEquals(1, greenMail.getReceivedMessages().length);
        assertEquals("Hello", greenMail.getReceivedMessages()[0].getSubject());
        assertEquals("Successful", log().getSendResult());
        // Nothing waits any more: no retry alarm is left
        assertNull(alarms().peekNextScheduledAlarm());
    }

    private void fireRetryAlarm() throws Exception {
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        TestSupport.runStartedServices();
    }

    @Test
    public void retryStopsAtMaximumAndForcedRetryStartsCountsAnew() throws Exception {
        // The maximum is stored as a string. Trace with "2": the send is try 1 and waiting, the
        // first alarm makes try 2 and still waiting, and the second alarm leaves the count at 2
        // and marks the row Failed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefFailRetryMax", "2").commit();
        setPassword("wrong");
        send();
        fireRetryAlarm();
        assertEquals("Waiting to Retry", log().getSendResult());
        assertEquals(2, log().getTryCount());
        fireRetryAlarm();
        assertEquals("Failed", log().getSendResult());
        assertEquals(2, log().getTryCount());
        // Nothing waits: the retry alarm is cancelled
        assertNull(alarms().peekNextScheduledAlarm());

        // "Retry all failed" (LogListFragment's intent) starts the counts anew
        app.startService(new Intent(app, FailRetryService.class).putExtra("forceRetry", true)
                .putExtra("includeFailedLogs", true).putExtra("includeWaitingLogs", true));
        // The password is still wrong, so the forced pass is refused again. It counts as a fresh
        // try 1 and goes back to waiting, which shows the old count was reset.
        TestSupport.runStartedServices();
        assertEquals("Waiting to Retry", log().getSendResult());
        assertEquals(1, log().getTryCount());

        // With retry off, a refused send fails at once
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefEnableFailRetry", false).commit();
        // The alarm armed by the forced pass still fires. With retry disabled, that refused send
        // ends as Failed and the count stays at 1.
        fireRetryAlarm();
        assertEquals("Failed", log().getSendResult());
        assertEquals(1, log().getTryCount());
    }
}
