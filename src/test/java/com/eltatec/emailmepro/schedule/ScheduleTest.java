/*
 * Stores templates scheduled in the past or future, arms and fires ScheduleService's alarm, and
 * checks what GreenMail receives, how each template's next date moves, and where the alarm is
 * re-armed. Control runs from the alarm to ScheduleService, whose "ReminderService" thread queues
 * EmailService starts, which runStartedServices then executes. So every send needs one service
 * run, a join of that thread, and a second service run. Other tests check that boot re-arms both
 * alarms and trace the date rules of Template.setNextScheduleDate.
 */
package com.eltatec.emailmepro.schedule;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.eltatec.emailmepro.LogAttachment;
import com.eltatec.emailmepro.Template;
import com.eltatec.emailmepro.TemplateAttachment;
import com.eltatec.emailmepro.TemplateEditTest;
import com.eltatec.emailmepro.TestSupport;
import com.eltatec.emailmepro.db.DataHelper;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scheduled templates: ScheduleService sends what is due and re-arms; boot re-arms both alarms. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * Templates store dates in this seconds-precision form. Expected values are built with the
     * same format so the strings compare exactly.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
    private final Application app = RuntimeEnvironment.getApplication();
    private GreenMail greenMail;
    private int smtpId;

    @Before
    public void setUp() {
        greenMail = TestSupport.startSmtp();
        smtpId = TestSupport.addAccount("Test", greenMail);
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    /** A whole minute, that many hours from now. */
    private static Calendar hoursFromNow(int hours) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, hours);
        // Clearing seconds and milliseconds makes a time that is formatted and parsed back equal
        // the Calendar's own millis. The triggerAtTime asserts compare those millis directly.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /** A template as the editor stores it, with its next run at the given time. */
    private int addTemplate(String name, String schedule, Calendar next, String... attachments) {
        Template template = new Template(app);
        template.setName(name);
        template.setSmtpId(smtpId);
        template.setAddress("to@test.example");
        template.setSubject(name);
        template.setSchedule(schedule);
        template.setScheduleStartDate(FORMAT.format(next.getTime()));
        // Start and next date are both set to the same time. The next date is the one a run is due
        // on.
        template.setScheduleNextDate(FORMAT.format(next.getTime()));
        for (String attachment : attachments) {
            // The last argument carries the attachment's URI string.
            template.getAttachments().add(new TemplateAttachment(-1, 0, "local.txt", attachment));
        }
        // save() gives the template its id, which is read back here.
        template.save();
        return template.getId();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static String service(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The service an alarm starts is read from the intent saved in its PendingIntent.
        return shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void dueTemplatesAreSentAndAlarmRearmed() throws Exception {
        Calendar due = hoursFromNow(-1);
        // A device file as the editor's picker stores it: a content URI whose provider gives _data
        File local = File.createTempFile("local", ".txt");
        local.deleteOnExit();
        // The provider serves this temp file under the "schedule.files" authority, so the "Once"
        // attachment URI resolves to a real file.
        TemplateEditTest.Files.local = local;
        Robolectric.buildContentProvider(TemplateEditTest.Files.class).create("schedule.files");
        int once = addTemplate("Once", "Once", due, "content://schedule.files/local");
        int daily = addTemplate("Daily", "Day", due);
        // As the editor's save arms it; the alarm fires
        ScheduleService.startScheduleService(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(ScheduleService.class.getName(), service(alarm));
        alarms().fireAlarm(alarm);
        TestSupport.runStartedServices();
        awaitWorkers();
        // The first run handles ScheduleService's start from the alarm and awaitWorkers waits for
        // its thread. This second run then sends the EmailService starts that thread queued;
        // without the join it could find none.
        TestSupport.runStartedServices();
        assertEquals(2, greenMail.getReceivedMessages().length);
        for (MimeMessage mail : greenMail.getReceivedMessages()) {
            if (mail.getSubject().equals("Once")) {
                // Body part 1, the part after the first, carries the attached file under the local
                // file's name.
                assertEquals(local.getName(), ((Multipart) mail.getContent()).getBodyPart(1).getFileName());
            }
        }

        Template sentOnce = new Template(app, once);
        // Once sent, a one-time template is expected to lose its schedule and next date.
        assertEquals("None", sentOnce.getSchedule());
        assertEquals("", sentOnce.getScheduleNextDate());
        Calendar tomorrow = (Calendar) due.clone();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Daily was due an hour ago, so its next run is exactly one day after that due time, which
        // is 23 hours from now.
        assertEquals(FORMAT.format(tomorrow.getTime()), new Template(app, daily).getScheduleNextDate());
        alarm = alarms().peekNextScheduledAlarm();
        assertEquals(ScheduleService.class.getName(), service(alarm));
        // Daily is the only template still scheduled, so the re-armed alarm must fire at its next
        // date.
        assertEquals(tomorrow.getTimeInMillis(), alarm.triggerAtTime);
    }

    /** ScheduleService works on its own thread, which queues EmailService for each template it sends. */
    private static void awaitWorkers() throws InterruptedException {
        // The worker is found by name among all live threads. The 20 second join stops a stuck
        // worker from blocking the test forever, and a worker that already finished returns at
        // once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ReminderService")) {
                thread.join(20000);
            }
        }
    }

    @Test
    public void alarmStartAfterOneTemplateStartSendsPastDueTemplates() throws Exception {
        int later = addTemplate("Later", "Day", hoursFromNow(5));
        addTemplate("Due", "Day", hoursFromNow(-1));
        // a start for one template, then the alarm's start while the same service is alive
        ServiceController<ScheduleService> service = Robolectric.buildService(ScheduleService.class,
                new Intent(app, ScheduleService.class).putExtra("templateId", later)).create();
        // The first start names a template due in five hours, so the test expects only "Later" to
        // be sent for it.
        service.startCommand(0, 1);
        awaitWorkers();
        // withIntent on the same controller delivers a second start to the same live service, as
        // an alarm would. Without a templateId it sends what is past due, so "Due" arrives second.
        service.withIntent(new Intent(app, ScheduleService.class)).startCommand(0, 2);
        awaitWorkers();
        TestSupport.runStartedServices();
        List<String> subjects = new ArrayList<>();
        for (MimeMessage mail : greenMail.getReceivedMessages()) {
            subjects.add(mail.getSubject());
        }
        assertEquals(Arrays.asList("Later", "Due"), subjects);
    }

    @Test
    public void bootRearmsScheduleAndRetryAlarms() {
        Calendar next = hoursFromNow(2);
        addTemplate("Weekly", "Week", next);
        DataHelper db = new DataHelper(app);
        // A row logged as waiting to retry is what should make boot re-arm the FailRetryService
        // alarm.
        db.insertLog("to@test.example", "", "", "Hello", "", "Y", "3", "20240101000000",
                "Waiting to Retry", 1, new ArrayList<LogAttachment>(), smtpId);
        db.closeDatabase();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to its receivers before the alarms are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Exactly two alarms are expected: one at the weekly template's next time, and one retry
        // alarm.
        assertEquals(2, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            if (service(alarm).equals(ScheduleService.class.getName())) {
                assertEquals(next.getTimeInMillis(), alarm.triggerAtTime);
            } else {
                assertEquals(FailRetryService.class.getName(), service(alarm));
            }
        }
    }

    /** The next run setNextScheduleDate gives for a start date. */
    private String nextRun(String schedule, Calendar start) {
        Template template = new Template(app);
        template.setSchedule(schedule);
        template.setScheduleStartDate(start == null ? "" : FORMAT.format(start.getTime()));
        template.setNextScheduleDate();
        return template.getScheduleNextDate();
    }

    private static Calendar parse(String date) throws Exception {
        Calendar cal = Calendar.getInstance();
        cal.setTime(FORMAT.parse(date));
        return cal;
    }

    @Test
    public void nextDateRules() throws Exception {
        // This is 21 days and one hour ago, on a whole minute, so it is behind every hourly, daily
        // and weekly slot that follows.
        Calendar past = hoursFromNow(-24 * 21 - 1);
        assertEquals("", nextRun("None", past));
        assertEquals("", nextRun("Day", null));
        assertEquals(FORMAT.format(past.getTime()), nextRun("Once", past));
        Calendar future = hoursFromNow(30);
        // A start that is still in the future is already the next run, whatever the schedule.
        assertEquals(FORMAT.format(future.getTime()), nextRun("Week", future));

        // A past start moves to its first slot after now (the current minute counts as past)
        Calendar hour = (Calendar) past.clone();
        // past plus 505 hours is the current minute, which counts as past, so the next hourly slot
        // is 506 hours after past, one hour from now.
        hour.add(Calendar.HOUR_OF_DAY, 24 * 21 + 2);
        assertEquals(FORMAT.format(hour.getTime()), nextRun("Hour", past));
        Calendar day = (Calendar) past.clone();
        // past plus 21 days is an hour ago, so the first daily slot ahead is 22 days after past,
        // 23 hours from now.
        day.add(Calendar.DAY_OF_MONTH, 22);
        assertEquals(FORMAT.format(day.getTime()), nextRun("Day", past));
        Calendar week = (Calendar) past.clone();
        // Three weeks after past is still an hour ago, so the first weekly slot ahead is four
        // weeks after past.
        week.add(Calendar.DAY_OF_MONTH, 28);
        assertEquals(FORMAT.format(week.getTime()), nextRun("Week", past));

        // Started on a 31st: the last day of a shorter month, at the start's time
        Calendar start = parse("20200131103000");
        Calendar month = parse(nextRun("Month", start));
        // The next monthly run must land on its month's last day, at the start's 10:30, after now
        // and less than 32 days away.
        assertEquals(month.getActualMaximum(Calendar.DAY_OF_MONTH), month.get(Calendar.DAY_OF_MONTH));
        assertEquals(10, month.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, month.get(Calendar.MINUTE));
        assertTrue(month.after(Calendar.getInstance()));
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.DAY_OF_MONTH, 32);
        assertTrue(month.before(soon));
        // "3 Months" runs in the first month from the monthly run on that is in step with January
        Calendar quarter = parse(nextRun("3 Months", start));
        assertEquals(quarter.getActualMaximum(Calendar.DAY_OF_MONTH), quarter.get(Calendar.DAY_OF_MONTH));
        // Months are counted as year times 12 plus the zero-based month. A count divisible by 3
        // therefore falls in January, April, July or October, in step with the start's January.
        int months = quarter.get(Calendar.YEAR) * 12 + quarter.get(Calendar.MONTH);
        int monthly = month.get(Calendar.YEAR) * 12 + month.get(Calendar.MONTH);
        assertTrue(months >= monthly && months < monthly + 3);
        assertEquals(0, months % 3);
        // "Year" keeps the start's month: started a year and a half ago, it next runs in six months
        Calendar yearly = hoursFromNow(0);
        // Day 15 keeps the month arithmetic clear of month-end clamping. Eighteen months back plus
        // 24 months is six months ahead, the first yearly slot after now.
        yearly.set(Calendar.DAY_OF_MONTH, 15);
        yearly.add(Calendar.MONTH, -18);
        Calendar inSixMonths = (Calendar) yearly.clone();
        inSixMonths.add(Calendar.MONTH, 24);
        assertEquals(FORMAT.format(inSixMonths.getTime()), nextRun("Year", yearly));
    }
}
