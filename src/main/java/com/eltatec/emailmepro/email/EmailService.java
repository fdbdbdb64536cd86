/*
 * Sends one email per incoming intent, working on the IntentService worker thread. onHandleIntent
 * reads the recipients, subject, body and options from the intent's extras and fills %DATE and
 * %TIME with the device's local date and time. It takes the SMTP connection either serialized in
 * the intent or loaded by id through DataHelper, then hands everything to EmailSender. If a
 * positive logId names a stored log, the send is tied to that log; otherwise send receives the
 * isTest flag. While the service lives, a receiver registered in onCreate shows the message of
 * each SmtpResponse broadcast as a toast, posted through a main-thread Handler.
 */
package com.eltatec.emailmepro.email;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.eltatec.emailmepro.LogItem;
import com.eltatec.emailmepro.SmtpConnection;
import com.eltatec.emailmepro.common.DateUtils;
import com.eltatec.emailmepro.common.Utils;
import com.eltatec.emailmepro.db.DataHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EmailService extends IntentService {
	/**
	 * These fields hold the current request and are overwritten by each intent. IntentService
	 * handles intents one at a time on a single worker thread, so one request's values are not
	 * mixed with another's.
	 */
	String subject;
	String email;
	String cc;
	String bcc;
	String body;
	String bodyExcludeText;
	Uri attachment = null;
	SmtpConnection _smtp;
	String priority;
	List<String> attachments;
	String token;
	boolean isMultipart;
	boolean showToast;
	int logId = 0;

	public EmailService() {
		super("EmailService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Utils.LogInfo("EmailService.onHandleIntent");
		
		// DateFormat from android.text.format follows the user's locale and 12/24-hour setting, so
		// %DATE and %TIME match how the device shows them.
		Date localDate = DateUtils.getLocalDate();
		DateFormat dateFormat = android.text.format.DateFormat
				.getDateFormat(getBaseContext());
		String dateString = dateFormat.format(localDate);

		DateFormat timeFormat = android.text.format.DateFormat
				.getTimeFormat(getBaseContext());
		String timeString = timeFormat.format(localDate);

		// showToast is set before the first showMessage so that the "Sending email..." toast obeys
		// this request; scheduled sends from ScheduleService pass false.
		showToast = intent.getBooleanExtra("showToast", true);

		showMessage("Sending email...");
		Utils.LogInfo("Sending email...");

		Boolean isTest = intent.getBooleanExtra("isTest", false);

		subject = Utils.toEmptyIfNull(intent.getStringExtra("subject"));
		email = Utils.toEmptyIfNull(intent.getStringExtra("email"));
		cc = Utils.toEmptyIfNull(intent.getStringExtra("cc"));
		bcc = Utils.toEmptyIfNull(intent.getStringExtra("bcc"));
		body = Utils.toEmptyIfNull(intent.getStringExtra("body"));
		bodyExcludeText = Utils.toEmptyIfNull(intent
				.getStringExtra("bodyExcludeText"));

		// A serialized SmtpConnection in the intent takes precedence; otherwise smtpId, which is 0
		// when absent, is looked up in the database.
		if (intent.hasExtra("smtpObject")) {
			_smtp = (SmtpConnection) intent.getSerializableExtra("smtpObject");
		} else {
			int smtpId = intent.getIntExtra("smtpId", 0);
			DataHelper db = new DataHelper(getBaseContext());
			_smtp = db.getSmtp(smtpId);
			db.closeDatabase();
		}

		isMultipart = intent.getBooleanExtra("isMultipart", true);
		this.priority = intent.getStringExtra("priority");
		// A missing or empty priority becomes "3".
		if (Utils.isNullOrEmpty(this.priority)) {
			this.priority = "3";
		}
		this.attachments = intent.getStringArrayListExtra("attachments");
		this.logId = intent.getIntExtra("logId", 0);

		// Placeholders are filled before bodyExcludeText is removed, so the removal is matched
		// against the expanded body; the subject gets only the placeholders.
		body = body.replace("%DATE", dateString);
		body = body.replace("%TIME", timeString);
		body = body.replace(bodyExcludeText, "");

		subject = subject.replace("%DATE", dateString);
		subject = subject.replace("%TIME", timeString);

		Utils.LogInfo("EmailService - subject=" + subject);
		Utils.LogInfo("EmailService Thread - subject=" + subject);
			
		EmailSender sender = new EmailSender(getBaseContext(), _smtp, 0);

		// Commas and semicolons both separate addresses: "a@x;b@y,c@z" becomes three entries. An
		// empty field yields a one-element array holding an empty string, which EmailSender
		// receives as is.
		String[] toArr = email.replace(";", ",").split(",");
		sender.setTo(toArr);
		String[] ccArr = cc.replace(";", ",").split(",");
		sender.setCC(ccArr);
		String[] bccArr = bcc.replace(";", ",").split(",");
		sender.setBCC(bccArr);
		sender.setIsMultipart(isMultipart);
		sender.setPriority(this.priority);
		sender.setSubject(subject);
		sender.setBody(body);

		// An attachment that fails to add is logged and skipped, and the email still goes out with
		// the rest.
		if (attachments != null) {
			for (String attachment : attachments) {
				try {
					sender.addAttachment(getBaseContext(), attachment);
				} catch (Exception ex) {
					Utils.LogError(ex);
				}
			}
		}

		LogItem log = null;
		// A log is looked up only for a positive logId; if none is found, the send falls back to
		// the isTest path below.
		if (this.logId > 0) {
			DataHelper db = new DataHelper(getBaseContext());
			log = db.getLog(this.logId);
			db.closeDatabase();
		}

		if (log != null) {
			sender.send(log);
		} else {
			sender.send(isTest);
		}
	}

	/**
	 * onHandleIntent runs on a worker thread with no Looper, so the toast is posted to mHandler,
	 * which onCreate builds on the main thread.
	 */
	public void showMessage(final String msg) {
		Utils.LogInfo("showMessage('" + msg + "') showToast=" + showToast);
		if (showToast) {
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(EmailService.this.getBaseContext(), msg,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	private Handler mHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		
		Utils.LogInfo("EmailService.onCreate()");
		
		// Registered here and unregistered in onDestroy, so SmtpResponse broadcasts are shown only
		// while the service is alive.
		registerReceiver(this.receiver, new IntentFilter(
				"com.eltatec.emailmepro.SmtpResponse"));
		mHandler = new Handler();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Utils.LogInfo("EmailService.onDestroy()");
		
		unregisterReceiver(receiver);
	}

	private List<Integer> mActiveStartIds = new ArrayList<Integer>();

	// Receives SMTP response broadcasts and shows their message.
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Utils.LogInfo("Broadcast received. Action=" + action);
			if (action.equals("com.eltatec.emailmepro.SmtpResponse")) {
				Utils.LogInfo("intent.getStringExtra(\"msg\")=\""
						+ intent.getStringExtra("msg") + "\"");
				showMessage(intent.getStringExtra("msg"));
				
				// startId defaults to 0 when absent. The entry is removed by value through
				// Integer.valueOf, because remove(int) would remove by index.
				int startId = intent.getIntExtra("startId", 0);
				if (mActiveStartIds.contains(startId)) {
					mActiveStartIds.remove(Integer.valueOf(startId));
				}
			}
		}
	};
}
