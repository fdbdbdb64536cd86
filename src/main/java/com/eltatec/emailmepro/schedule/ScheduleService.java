/*
 * Sends scheduled email templates and keeps one RTC_WAKEUP alarm that restarts this service at the
 * next schedule time. onStartCommand records an optional templateId and runs mTask on a new
 * thread. mTask hands each due template to EmailService through an intent, advances and saves the
 * template's schedule, re-arms the alarm from the database's next schedule time and then stops the
 * service. The sending itself happens later in EmailService, so the only failures caught here are
 * those of building and starting that intent. Those failures raise a notification that opens the
 * template for editing.
 */
package com.eltatec.emailmepro.schedule;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.eltatec.emailmepro.R;
import com.eltatec.emailmepro.Template;
import com.eltatec.emailmepro.TemplateAttachment;
import com.eltatec.emailmepro.TemplateEditActivity;
import com.eltatec.emailmepro.common.Utils;
import com.eltatec.emailmepro.db.DataHelper;
import com.eltatec.emailmepro.email.EmailService;
import com.eltatec.emailmepro.util.FileUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScheduleService extends Service {

	public static final int NOTIFY_ID = 8282;
	NotificationManager mNM;

	final Context context = this;
	/**
	 * Set on the main thread before the worker thread starts and read by mTask; 0 means no single
	 * template.
	 */
	private int _templateId = 0;

	public ScheduleService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Utils.LogInfo("ScheduleService onStartCommand called");
		
		// A templateId sends just that template; without it every past-due template is sent.
		if (intent != null && intent.hasExtra("templateId")) {
			_templateId = intent.getExtras().getInt("templateId");
		} else {
			_templateId = 0;
		}
		// The database and send work runs on this thread rather than the main thread, where
		// onStartCommand is called.
		Thread thr = new Thread(null, mTask, "ReminderService");
		thr.start();

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		// The service is no longer used and is being destroyed
	}

	Runnable mTask = new Runnable() {
		public void run() {
			DataHelper dh = null;
			try {
				dh = new DataHelper(context);
				if (_templateId > 0) {
					// Send due email
					Template template = dh.getTemplate(_templateId);
					// The schedule is advanced and saved after the template is handed off, so the
					// next alarm is computed from the template's new date.
					sendEmail(template);
					template.setNextScheduleDate();
					dh.updateTemplate(template);
				} else { // Update email schedules
					List<Template> templates = dh.getPastScheduledTemplates();
					for (Template template : templates) {
						sendEmail(template);
						// A "Once" schedule becomes "None" before setNextScheduleDate runs.
						if (template.getSchedule().equals("Once")) {
							template.setSchedule("None");
						}
						template.setNextScheduleDate();
						dh.updateTemplate(template);
					}
				}
			} catch (Exception ex) {
				Utils.LogError(ex);
			} finally {
				// Closing in finally releases the database even when a template throws; such an
				// exception ends the rest of the batch.
				if (dh != null) {
					dh.closeDatabase();
				}
			}
			// This runs after every pass, whether or not it succeeded, so the alarm follows the
			// database's next time. The service then stops itself until the alarm starts it again.
			startScheduleService(context);
			stopSelf();
		}
	};

	private void sendEmail(Template template) {
		try {
			// smtpId is sent rather than a serialized connection, so EmailService loads the
			// connection itself; showToast false keeps scheduled sends silent.
			Intent i = new Intent(getBaseContext(), EmailService.class);
			i.putExtra("smtpId", template.getSmtpId());
			i.putExtra("email", template.getAddress());
			i.putExtra("cc", template.getCC());
			i.putExtra("bcc", template.getBCC());
			i.putExtra("subject", template.getSubject());
			i.putExtra("body", template.getBody());
			i.putExtra("isMultipart", template.getIsMultipart().equals("Y"));
			i.putExtra("priority", template.getPriority());
			i.putExtra("showToast", false);

			ArrayList<String> attachmentPaths = new ArrayList<String>();

			for (TemplateAttachment attachment : template.getAttachments()) {
				// As Share does: the path as given, else the file a stored URI points at.
				String path = attachment.getPath();
				// A path that is not an existing file is treated as a URI string and resolved by
				// FileUtils. Attachments that still don't exist are logged and left out, and the
				// email is sent without them.
				if (!Utils.fileExists(context, path)) {
					path = FileUtils.getPath(context, Uri.parse(path));
				}
				if (Utils.fileExists(context, path)) {
					Utils.LogInfo(path + " exists");
					attachmentPaths.add(path);
				} else {
					Utils.LogInfo(attachment.getPath() + " doesn't exist");
				}
			}
			i.putStringArrayListExtra("attachments", attachmentPaths);
			startService(i);

		} catch (Exception e) {
			showNotification(template, "Email Me Error", "Unable to send '"
					+ template.getName() + "'");
			Utils.LogError("Could not send email", e);
		}
	}

	private void showNotification(Template template, String title,
			String message) {
		// FLAG_AUTO_CANCEL dismisses the notification when the user taps it.
		Notification notification = new Notification(
				R.drawable.ic_stat_notify_error, title,
				System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent notificationIntent = new Intent(context,
				TemplateEditActivity.class);
		notificationIntent.putExtra("id", template.getId());
		// One request code per template, so each notification opens its own template.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, template.getId(),
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, title, message,
				pendingIntent);
		// Offsetting the id by NOTIFY_ID gives each template its own notification slot: template 7
		// posts as 8289, replacing any earlier error notification for that template.
		mNM.notify(template.getId() + NOTIFY_ID, notification);
	}

	/**
	 * A null or empty next time from the database cancels the alarm; any other value is parsed and
	 * armed.
	 */
	public static void startScheduleService(Context context) {
		DataHelper dh = new DataHelper(context);
		String nextTime = dh.getNextScheduleTime();
		dh.closeDatabase();

		if (Utils.isNullOrEmpty(nextTime) == false) {
			// Use AlarmManager to trigger start the scheduled email service
			try {
				Log.i("Email Me", "Next schedule string is " + nextTime);
				PendingIntent mAlarmSender = getScheduleServiceIntent(context);
				Calendar cal = Calendar.getInstance();
				// nextTime must be in yyyyMMddHHmmss form and is read in the device's time zone. A
				// parse error is logged and leaves any earlier alarm in place.
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyyMMddHHmmss");
				cal.setTime(format.parse(nextTime));
				Calendar minDate = Calendar.getInstance();
				// For example, a next time 3 seconds from now falls before now plus 5 seconds, so
				// the alarm is set for 5 seconds from now instead.
				minDate.add(Calendar.SECOND, 5);
				// A schedule that is past or too close is moved to a few seconds from now.
				if (cal.before(minDate)) {
					Log.i("Email Me", "Next schedule is "
							+ format.format(cal.getTime()));
					cal = minDate;
					Log.i("Email Me", "Next schedule was in the past, "
							+ "so set to " + format.format(cal.getTime()));
				}
				AlarmManager am = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				// Setting with the same PendingIntent replaces any earlier alarm, so only one
				// schedule alarm is ever pending.
				am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
						mAlarmSender);
				Log.i("Email Me", "Next schedule is "
						+ format.format(cal.getTime()));
			} catch (Exception ex) {
				Log.e("Email Me", "Error setting schedule alarm", ex);
			}
		} else {
			stopScheduleService(context);
		}
	}

	/**
	 * Cancels both the alarm and its PendingIntent, so nothing fires until startScheduleService
	 * arms the alarm again.
	 */
	public static void stopScheduleService(Context context) {
		PendingIntent mAlarmSender = getScheduleServiceIntent(context);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(mAlarmSender);
		mAlarmSender.cancel();
		
		Utils.LogInfo("Schedule service stopped");
	}

	/**
	 * Request code NOTIFY_ID together with this class identifies the one PendingIntent shared by
	 * set and cancel.
	 */
	public static PendingIntent getScheduleServiceIntent(Context context) {
		Intent intent = new Intent(context, ScheduleService.class);
		return PendingIntent
				.getService(context, NOTIFY_ID, intent, 0);
	}
}
