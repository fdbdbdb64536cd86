/*
 * Handles Locale/Tasker fire broadcasts by turning a stored template into a request to
 * EmailService. onReceive ignores other actions, scrubs the extras, rebuilds the TaskerTemplate
 * from the bundle's JSON message, and falls back to the first stored SMTP account when the
 * template has none. It then either posts a failure notification or copies the template fields and
 * resolved attachment paths into the service intent. The notify overloads post a notification that
 * opens MainActivity or a given intent.
 */
package com.eltatec.emailmepro.tasker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.eltatec.emailmepro.MainActivity;
import com.eltatec.emailmepro.R;
import com.eltatec.emailmepro.SmtpConnection;
import com.eltatec.emailmepro.TaskerTemplate;
import com.eltatec.emailmepro.common.Utils;
import com.eltatec.emailmepro.db.DataHelper;
import com.eltatec.emailmepro.email.EmailService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the "fire" BroadcastReceiver for a Locale Plug-in.
 */
public final class FireReceiver extends BroadcastReceiver {

	/**
	 * @param context
	 *            {@inheritDoc}.
	 * @param intent
	 *            the incoming fire-setting Intent. This should
	 *            contain the plug-in Bundle that was saved by
	 *            {@link EditActivity} and later broadcast by Locale.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		/*
		 * Always be strict on input parameters! A malicious third-party app
		 * could send a malformed Intent.
		 */

		if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
			return;
		}

		// Both the outer extras and the nested plug-in bundle are scrubbed before bundle is read
		// below.
		BundleScrubber.scrub(intent);
		BundleScrubber.scrub(intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"));
		final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

		if (PluginBundleManager.isBundleValid(bundle)) {
			if (!bundle.containsKey(PluginBundleManager.BUNDLE_EXTRA_STRING_MESSAGE)) { Utils.LogError("Missing STATE param in Bundle"); return; }
			final String message = bundle.getString(PluginBundleManager.BUNDLE_EXTRA_STRING_MESSAGE);
			if (TextUtils.isEmpty(message)) { Utils.LogError("BUNDLE_EXTRA_STRING_MESSAGE was empty"); return; }
			Intent emailIntent = new Intent(context,EmailService.class);
			
			ArrayList<String> attachments = new ArrayList<String>();
			
			Utils.LogInfo("message=" + message);
			// The message is the JSON that EditActivity.finish built with toJson; Tasker may
			// already have replaced variables in it, because generateBundle listed this key for
			// replacement.
			TaskerTemplate template = new TaskerTemplate(message);
			
			// An SMTP id of 0 is treated as no account: Utils.upgrade runs, and the first account
			// in the database is used if one exists.
			if (template.getSmtpId() == 0) {
				Utils.upgrade(context); 
				DataHelper db = new DataHelper(context);
				List<SmtpConnection> smtps = db.getSmtps();
				db.closeDatabase();
				
				if (smtps != null && smtps.size() > 0) {
					template.setSmtpId(smtps.get(0).getId());
				}
			}
			
			// An id that is still 0 after the fallback means no account exists, so a notification
			// with id 4115 is posted and no email is sent.
			if (template.getSmtpId() == 0) {
				notify(context, 4115, "Email Me Tasker Failed", "Email Me configuration in Tasker is missing Email Account");
			}
			else {		
				emailIntent.putExtra("smtpId", template.getSmtpId());
				emailIntent.putExtra("email", template.getAddress());
				emailIntent.putExtra("cc",template.getCC());
				emailIntent.putExtra("bcc",template.getBCC());
				emailIntent.putExtra("subject", template.getSubject());
				emailIntent.putExtra("body",template.getBody());
				// isMultipart is passed as a boolean converted from the template's "Y"/"N" string.
				emailIntent.putExtra("isMultipart",template.getIsMultipart().equals("Y"));
				emailIntent.putExtra("priority", template.getPriority());
				emailIntent.putExtra("showToast", false);
				for (String userDefinedAttachment : template.getAttachments()) {
					
					String attach = userDefinedAttachment;
					// Blank entries are skipped. Each other path is tried as given, then with a
					// leading separator, then under external storage, and the first form that
					// Utils.fileExists accepts is used; if none is found, the original string is
					// passed unchanged. For example, "Download/a.pdf" leads to tries of
					// "/Download/a.pdf" and then the external storage path plus "Download/a.pdf".
					if (attach.trim().length() > 0)	{
						Boolean fileFound = false;
						
						if (!Utils.fileExists(context, attach)) {
							attach = File.separator + userDefinedAttachment;
						}
						else {						
							fileFound = true;
						}
						
						if (!fileFound) {
							if (!Utils.fileExists(context, attach)) {
								attach = Utils.concatFilePaths(Environment.getExternalStorageDirectory().getPath(), userDefinedAttachment);
							}
							else {
								fileFound = true;					
							}
						}
						
						if (!fileFound) {
							if (!Utils.fileExists(context, attach)) {
								attach = userDefinedAttachment;
							}
							else {
								fileFound = true;
							}
						}
						Utils.LogInfo("Original attachment path: " + userDefinedAttachment);
						Utils.LogInfo("Final attachment path used: " + attach);
						attachments.add(attach);
					}
				}
				// The list is attached even when no usable attachments remain.
				emailIntent.putStringArrayListExtra("attachments", attachments);
				// This receiver only starts EmailService and returns; the sending itself happens
				// in the service.
				context.startService(emailIntent);
			}
		}
	}
	
	/**
	 * Posts a notification whose tap opens MainActivity.
	 */
	public void notify(Context context,int notifyId, String title, String message){
		Intent activityIntent = new Intent(context, MainActivity.class);
		notify(context, notifyId, title, message, activityIntent);
	}
	
	/**
	 * Builds the notification with title as both ticker and heading and message as the body;
	 * posting again with the same notifyId replaces the earlier notification.
	 */
	public void notify(Context context,int notifyId, String title, String message, Intent notificationIntent){
		NotificationManager mNM;
		mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    // Use the same text for the ticker and the expanded notification
	    CharSequence text = title;

	    // Set the icon, scrolling text and timestamp
	    Notification notification = new Notification(R.drawable.ic_launcher, text,
	            System.currentTimeMillis());

	    // FLAG_AUTO_CANCEL removes the notification once it is tapped, and FLAG_SHOW_LIGHTS
	    // requests the notification light.
	    notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
	    
	    // The PendingIntent to launch our activity if the user selects this notification
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
	            notificationIntent, 0);

	    // Set the info for the views that show in the notification panel.
	    notification.setLatestEventInfo(context, title, message, contentIntent);

	    // Send the notification.
	    mNM.notify(notifyId, notification);
	}
}
