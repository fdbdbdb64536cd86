/*
 * Resends emails whose stored logs are waiting to retry or failed, and keeps an RTC_WAKEUP alarm
 * that restarts this service while waiting logs remain. onStartCommand picks which logs to load
 * from its extras and can reset their try counts. It then starts one SendEmailTask per log, which
 * rebuilds the message from the log and its SMTP record and sends it through EmailSender. Finally
 * it calls startFailRetryService with overwrite on, moving the next alarm a full retry delay
 * ahead. All alarm methods share one PendingIntent keyed by NOTIFY_ID and this class, so setting
 * replaces that alarm and cancelling clears it.
 */
package com.eltatec.emailmepro.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.eltatec.emailmepro.LogAttachment;
import com.eltatec.emailmepro.LogItem;
import com.eltatec.emailmepro.SmtpConnection;
import com.eltatec.emailmepro.common.Utils;
import com.eltatec.emailmepro.db.DataHelper;
import com.eltatec.emailmepro.email.EmailSender;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FailRetryService extends Service {

	public static final int NOTIFY_ID = 4321;

	final Context context = this;
	private boolean forceRetry;
	private boolean includeFailedLogs;
	private boolean includeWaitingLogs;
	
	public FailRetryService() {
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
		Utils.LogInfo("FailRetryService onStartCommand called");
		
		// A null intent gets the same settings as an intent without extras, which is what the
		// alarm delivers: no forced retry, and only logs waiting to retry.
		if (intent == null) {
			forceRetry = false;
			includeFailedLogs = false;
			includeWaitingLogs = true;
		} else {
			forceRetry = intent.getBooleanExtra("forceRetry", false);
			includeFailedLogs = intent.getBooleanExtra("includeFailedLogs", false);
			includeWaitingLogs = intent.getBooleanExtra("includeWaitingLogs", true);
		}
		
		try {
			DataHelper db = new DataHelper(context);
			List<LogItem> logs;
			// The try count of failed and waiting logs is reset to 0 before the logs are loaded.
			if (forceRetry) {
				db.resetFailedAndWaitingTryCount(0);
			}
			
			// Both flags load failed and waiting logs, and includeFailedLogs alone loads only
			// failed ones. Every other combination, including both flags false, loads waiting
			// logs.
			if (includeFailedLogs && includeWaitingLogs) {
				logs = db.getFailedAndWaitingLogs();
			} else if (includeFailedLogs) {
				logs = db.getFailedLogs();
			} else {
				logs = db.getWaitingToRetryLogs();
			}
			
			db.closeDatabase();
			
			// Each log gets its own AsyncTask so that the SMTP sends run off the main thread,
			// where onStartCommand runs.
			for (LogItem log : logs) {
		        SendEmailTask task = new SendEmailTask();
		        task.execute(log);
			}
		} catch (Exception ex) {
			Utils.LogError(ex);
		}
		
        // This runs even when loading fails. The alarm is pushed a full delay ahead, or cancelled
        // if no waiting logs remain.
        startFailRetryService(context, true);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		Utils.LogInfo("FailRetryService onCreate called");
	}

	@Override
	public void onDestroy() {
		Utils.LogInfo("FailRetryService onDestroy called");
	}

	private void sendEmail(LogItem log) {	
		Utils.LogInfo("Retrying to send email for log " + log.getId());
		
		DataHelper db = new DataHelper(context);
		SmtpConnection smtp = db.getSmtp(log.getSmtpId());
		db.closeDatabase();

		// The log id is passed negated as EmailSender's third argument, where EmailService passes
		// 0.
		EmailSender sender = new EmailSender(getBaseContext(), smtp, -log.getId());

		// Stored addresses are split on commas only, whereas EmailService also accepts semicolons.
		String[] toArr = log.getAddress().split(",");
		sender.setTo(toArr);
		String[] ccArr = log.getCC().split(",");
		sender.setCC(ccArr);
		String[] bccArr = log.getBCC().split(",");
		sender.setBCC(bccArr);

		sender.setSubject(log.getSubject());
		sender.setBody(log.getBody());
		// Only a stored "Y" sends the message as multipart.
		sender.setIsMultipart(log.getIsMultipart().equals("Y"));
		sender.setPriority(log.getPriority());

		for (LogAttachment attachment : log.getAttachments()) {
			try {
				sender.addAttachment(getBaseContext(), attachment.getPath());
			} catch (Exception ex) {
				Utils.LogError(ex);
			}
		}

		sender.send(log);
	}
	
    /**
     * With overwriteIfSet false an existing alarm is kept; with true it is always moved. Only
     * waiting-to-retry logs keep the alarm alive, so failed logs alone cause it to be cancelled.
     */
    public static void startFailRetryService(Context context,
    		boolean overwriteIfSet) {
    	try {
			boolean hasRetryItems = false;
		
			DataHelper dh = new DataHelper(context);
			hasRetryItems = dh.getWaitingToRetryLogs().size() > 0;
			dh.closeDatabase();
	        
	        if (hasRetryItems) {
	        	// The delay is in minutes and defaults to "10": a call at 14:00 sets the alarm for
	        	// 14:10. A non-numeric preference throws NumberFormatException, which is caught
	        	// below, and no alarm is then set or cancelled.
	        	int retryDelay = Integer.parseInt(PreferenceManager
						.getDefaultSharedPreferences(context).getString(
								"prefFailRetryDelay", "10"));
	        	
    			if (isAlarmSet(context) && overwriteIfSet == false) {
    				Utils.LogInfo("Alarm already set");
    			} else {
	    			PendingIntent mAlarmSender = getFailRetryServiceIntent(context);
	    			Calendar cal = Calendar.getInstance();
	    			cal.setTime(new Date());
	    			cal.add(Calendar.MINUTE, retryDelay);
	    			
	    			AlarmManager am = (AlarmManager)
	    					context.getSystemService(Context.ALARM_SERVICE);
	    			am.set(AlarmManager.RTC_WAKEUP,
	    					cal.getTimeInMillis(), mAlarmSender);

	    			Utils.LogInfo("Fail retry service started");
	    			Utils.LogInfo("Will retry failed emails at " + cal.getTime());
    			}
        	} else { 
				stopFailRetryService(context);
	        }
    	}
    	catch (Exception ex) {
    		Log.e("Email Me", "Error setting retry alarm", ex);
    	}
    }
    
    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this probes for one
     * without creating it, whereas getFailRetryServiceIntent would create it.
     */
    public static boolean isAlarmSet(Context context) {
    	Intent intent = new Intent(context, FailRetryService.class);
    	return PendingIntent.getService(context, 
    			NOTIFY_ID, intent, PendingIntent.FLAG_NO_CREATE) != null;
    }
    
    /**
     * Cancelling the PendingIntent as well as the alarm makes isAlarmSet report false afterwards.
     */
    public static void stopFailRetryService(Context context) {
		PendingIntent mAlarmSender = getFailRetryServiceIntent(context);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(mAlarmSender);
		mAlarmSender.cancel();
		
		Utils.LogInfo("Fail retry service stopped");
    }

	/**
	 * With flags 0 the PendingIntent for request code NOTIFY_ID is created or reused; it is the
	 * identity shared by set, check and cancel.
	 */
	public static PendingIntent getFailRetryServiceIntent(Context context) {
		Intent intent = new Intent(context, FailRetryService.class);
		return PendingIntent.getService(context, NOTIFY_ID, intent, 0);
	}
	private class SendEmailTask extends AsyncTask<LogItem, Void, Void> {
        @Override
        protected Void doInBackground(LogItem... logs) {
        	for (LogItem log : logs) {
    			sendEmail(log);
        	}
			return null;
        }
    }   
}
