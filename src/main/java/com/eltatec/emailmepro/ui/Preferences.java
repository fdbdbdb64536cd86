/*
 * Settings screen built on PreferenceActivity. onCreate inflates the preference XML and stores
 * each preference in a field by its key. It also wires click handlers that clear the separate
 * "defaults" store, start EmailService for a test email, fill in SMTP presets, and run
 * BackupManager backup or restore. Summaries are the main shared state: onResume recomputes all of
 * them from the default SharedPreferences, then registers this activity as a change listener so
 * each later edit refreshes only the matching summary, until onPause unregisters it. Several
 * summary methods also enable or disable dependent preferences and call ScheduleService and
 * FailRetryService, so simply opening the screen reaches those services. A BroadcastReceiver field
 * turns the test email's result broadcast into a dialog.
 */
package com.eltatec.emailmepro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatec.emailmepro.R;
import com.eltatec.emailmepro.common.BackupManager;
import com.eltatec.emailmepro.common.Utils;
import com.eltatec.emailmepro.email.EmailService;
import com.eltatec.emailmepro.schedule.FailRetryService;
import com.eltatec.emailmepro.schedule.ScheduleService;

/**
 * Acts as its own OnSharedPreferenceChangeListener, but only between onResume and onPause; changes
 * made while paused are picked up by the full refresh in onResume instead.
 */
public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Anonymous listeners below need the activity as a Context, and inside them this is the
	 * listener object, so they use this field instead.
	 */
	final Activity activity = this;
	/**
	 * The preference fields are assigned once in onCreate by key from R.xml.preferences. Each cast
	 * must match the element type in that XML, and findPreference returns null for an unknown key,
	 * so a renamed key fails only when the field is first used.
	 */
	private ListPreference prefOnTemplateClick;
	private CheckBoxPreference prefSaveLegacyShortcuts;
	private CheckBoxPreference prefShareToDefault;
	private ListPreference prefSaveOnBackPressed;
	private CheckBoxPreference prefEnableAutoSend;
	private EditTextPreference prefGmailAddress;
	private EditTextPreference prefGmailUsername;
	private EditTextPreference prefGmailPassword;
	private EditTextPreference prefSmtpHost;
	private EditTextPreference prefSmtpPort;
	private CheckBoxPreference prefUseSSL;
	private CheckBoxPreference prefUseTLS;
	private CheckBoxPreference prefTrustAllCerts;
	private Preference prefSendTestEmail;
	private EditTextPreference prefAutoSendLogDaysToKeep;
	private Preference prefAutoConfigure;
	private Preference prefEmailApp;
	private CheckBoxPreference prefEnableFailRetry;
	private EditTextPreference prefFailRetryDelay;
	private EditTextPreference prefFailRetryMax;
	/**
	 * Nested screens for the SMTP and retry options, enabled or disabled as a whole by the
	 * auto-send switch in setEnableAutoSendSummary.
	 */
	private PreferenceScreen prefScreenConfigureSMTP;
	private PreferenceScreen prefScreenRetry;
	
	/**
	 * Covers the PreferenceActivity calls such as addPreferencesFromResource and findPreference,
	 * which the platform deprecated in favour of preference fragments.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Below Honeycomb the window gets a theme without a title bar, leaving the layout's own
		// title row visible; from Honeycomb on, that row is hidden instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)  {	
			setTheme(android.R.style.Theme_Light_NoTitleBar); // needs to be called before super.onCreate		
		}  
		
		super.onCreate(savedInstanceState);
		
		// A custom layout given to PreferenceActivity must contain a ListView with id
		// android:id/list, which is where the preferences added below are listed.
		setContentView(R.layout.preferences);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
			LinearLayout title = (LinearLayout) findViewById(R.id.title);			
			title.setVisibility(View.GONE);
		}			
		
		addPreferencesFromResource(R.xml.preferences);
		
		prefOnTemplateClick = (ListPreference) getPreferenceScreen().findPreference("prefOnTemplateClick");	
		prefSaveLegacyShortcuts = (CheckBoxPreference) getPreferenceScreen().findPreference("prefSaveLegacyShortcuts");
		prefShareToDefault = (CheckBoxPreference) getPreferenceScreen().findPreference("prefShareToDefault");
		prefSaveOnBackPressed = (ListPreference) getPreferenceScreen().findPreference("prefSaveOnBackPressed");
		prefEnableAutoSend = (CheckBoxPreference) getPreferenceScreen().findPreference("prefEnableAutoSend");
		prefGmailAddress = (EditTextPreference) getPreferenceScreen().findPreference("prefGmailAddress");
		prefGmailUsername = (EditTextPreference) getPreferenceScreen().findPreference("prefGmailUsername");
		prefGmailPassword = (EditTextPreference) getPreferenceScreen().findPreference("prefGmailPassword");
		prefSmtpHost = (EditTextPreference) getPreferenceScreen().findPreference("prefSmtpHost");
		prefSmtpPort = (EditTextPreference) getPreferenceScreen().findPreference("prefSmtpPort");
		prefUseSSL  = (CheckBoxPreference) getPreferenceScreen().findPreference("prefUseSSL" );
		prefUseTLS  = (CheckBoxPreference) getPreferenceScreen().findPreference("prefUseTLS" );
		prefTrustAllCerts = (CheckBoxPreference) getPreferenceScreen().findPreference("prefTrustAllCerts" );
		prefSendTestEmail = getPreferenceScreen().findPreference("prefSendTestEmail");
		prefAutoConfigure = getPreferenceScreen().findPreference("prefAutoConfigure");
		prefEmailApp = getPreferenceScreen().findPreference("prefEmailApp");
		prefAutoSendLogDaysToKeep = (EditTextPreference) getPreferenceScreen().findPreference("prefAutoSendLogDaysToKeep");
		prefEnableFailRetry =  (CheckBoxPreference) getPreferenceScreen().findPreference("prefEnableFailRetry");
		prefFailRetryDelay =  (EditTextPreference) getPreferenceScreen().findPreference("prefFailRetryDelay");
		prefFailRetryMax =  (EditTextPreference) getPreferenceScreen().findPreference("prefFailRetryMax");
		prefScreenConfigureSMTP = (PreferenceScreen) getPreferenceScreen().findPreference("prefScreenConfigureSMTP");
		prefScreenRetry = (PreferenceScreen) getPreferenceScreen().findPreference("prefScreenRetry");
		
		
		// Clicking wipes every entry in the private "defaults" file, which is separate from the
		// default preference store that holds all other settings on this screen; commit writes
		// synchronously before the toast is shown.
		prefEmailApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = getSharedPreferences("defaults", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.clear();
				editor.commit();
				Toast.makeText(activity, "Your defaults were successfully cleared", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		
		prefSendTestEmail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {				
				
				// setup a custom receiver to receive notice of email success / failure				
				registerReceiver(receiver, new IntentFilter("com.eltatec.emailmepro.SmtpResponse"));
				
				Toast.makeText(getBaseContext(), "Sending test email...", Toast.LENGTH_SHORT).show();

				// Values are read back from the store rather than from the widgets. The SSL
				// default (on) and TLS default (off) match those in the summary methods, so an
				// untouched install sends with the same flags the screen displays.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext()) ; 
				final String gmailAddress = prefs.getString("prefGmailAddress", ""); 
				final String user = prefs.getString("prefGmailUsername", ""); 
				final String pwd = prefs.getString("prefGmailPassword", "");
				final String smtpHost = prefs.getString("prefSmtpHost", "");
				final String smtpPort = prefs.getString("prefSmtpPort", "");
				final boolean useSSL = prefs.getBoolean("prefUseSSL", true);  
				final boolean useTLS = prefs.getBoolean("prefUseTLS", false); 
				final boolean trustAllCerts = prefs.getBoolean("prefTrustAllCerts", false);
													
				// Every setting travels as an extra, so the service gets the values stored at the
				// moment of the click; later edits do not change a send already started.
				Intent i = new Intent(activity, EmailService.class);
				i.putExtra("gmailAddress", gmailAddress);
				i.putExtra("gmailUser", user);			
				i.putExtra("gmailPwd", pwd);
				i.putExtra("smtpHost", smtpHost);			
				i.putExtra("smtpPort", smtpPort);
				i.putExtra("useSSL", useSSL);
				i.putExtra("useTLS", useTLS);
				i.putExtra("trustAllCerts", trustAllCerts);
				// The test goes to the user's own address; when Utils.isBlank reports the address
				// blank, the username is used instead, e.g. an empty address with username "user1"
				// sends to "user1".
				if (Utils.isBlank(gmailAddress)) {
					i.putExtra("email", user);
				}
				else {
					i.putExtra("email", gmailAddress);
				}
				i.putExtra("cc", "");
				i.putExtra("bcc", "");
				i.putExtra("subject", "Test Email from Email Me");
				i.putExtra("body", "This is a test email from Email Me. It worked!!");
				i.putExtra("showToast", false);
				// This handler returns at once; a result is shown only if a broadcast with the
				// SmtpResponse action reaches receiver.
				startService(i);		
				return true;
			}
		});
		
		prefAutoConfigure.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {						
				
				// Order matters: the dialog reports the tapped position, and the switch below maps
				// positions 0, 1 and 2 to these three entries.
				final CharSequence[] items = {"Gmail", "Yahoo", "Live/Outlook"};	
	        
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Choose your email provider");
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	// These start values are overwritten in every listed case; smtpHost keeps
				    	// the empty literal only for a position outside 0..2, which leads to the
				    	// failure toast.
				    	String smtpHost = "";
				    	String smtpPort = "";
				    	boolean useSSL = true;
				    	boolean useTLS = true;
				    	boolean trustAllCerts = false;
				    	// Gmail and Yahoo get port 465 with SSL and no TLS; Live/Outlook gets port
				    	// 587 with TLS and no SSL; trust-all-certificates is cleared in all three.
				    	switch (item) {
				    		case 0: //gmail
				    			smtpHost = "smtp.gmail.com";
					    		smtpPort = "465";
					    		useSSL = true;
					    		useTLS = false;
					    		trustAllCerts = false;
				    			break;
				    		case 1: //yahoo
				    			smtpHost = "smtp.mail.yahoo.com";
					    		smtpPort = "465";
					    		useSSL = true;
					    		useTLS = false;
					    		trustAllCerts = false;
				    			break;
				    		case 2: //live/outlook
				    			smtpHost = "smtp.live.com";
					    		smtpPort = "587";
					    		useSSL = false;
					    		useTLS = true;
					    		trustAllCerts = false;
				    			break;
				    	}
				    	if (smtpHost != "") {
				    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity) ; 
				    		SharedPreferences.Editor editor = prefs.edit();					
							editor.putString("prefSmtpHost", smtpHost);
							editor.putString("prefSmtpPort", smtpPort);
							editor.putBoolean("prefUseSSL", useSSL);
							editor.putBoolean("prefUseTLS", useTLS);
							editor.putBoolean("prefTrustAllCerts", trustAllCerts);
							
							// commit saves synchronously, and because the change listener is
							// registered it also calls onSharedPreferenceChanged for the keys
							// whose values changed, which refreshes the matching summaries.
							editor.commit();
														
							// Each preference keeps its own value and is not refreshed by commit,
							// so host, port and the boxes are set here to match.
							prefSmtpHost.setText(smtpHost);
							prefSmtpPort.setText(smtpPort);
							prefUseSSL.setChecked(useSSL);						
							prefUseTLS.setChecked(useTLS);						
							prefTrustAllCerts.setChecked(trustAllCerts);							

							
							activity.runOnUiThread(new Runnable() {
							    public void run() {
							    	Toast.makeText(activity, "SMTP settings successfully configured", Toast.LENGTH_SHORT).show(); 
							    }
							});							
				    	}
				    	else {
				    		activity.runOnUiThread(new Runnable() {
							    public void run() {
							    	Toast.makeText(activity, "Unable to configure SMTP settings", Toast.LENGTH_SHORT).show(); 
							    }
							});
				    	}
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();
				
				return true;
			}
		});			
		
		Preference prefBackup = findPreference("prefBackup");
		prefBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Success is recognised only by this exact return text; any other string is passed
				// to the error dialog as the message.
				String result = BackupManager.backup();
				if (result.equals("Backup successful")) {
					Utils.showOkDialog(activity, "Backup", "Your settings and templates were successfully backup up to your SD card");
				}
				else {
					Utils.showErrorDialog(activity, result);
				}						
				return true;
			}
		});
		
		Preference prefRestore = findPreference("prefRestore");
		prefRestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// As with backup, success is the exact text. Both services are called afterwards
				// whether or not the restore succeeded, and the preference widgets already on
				// screen are not reloaded here.
				String result = BackupManager.restore();
				if (result.equals("Restore successful")) {			
					Utils.showOkDialog(activity, "Restore", "Your settings and templates were successfully restored. Please exit and then restart the settings screen to see your changes.");
				}
				else {
					Utils.showErrorDialog(activity, result);					
				}	
				
				ScheduleService.startScheduleService(activity);
				FailRetryService.startFailRetryService(activity, true);
				
				return true;
			}
		});				
		
		TextView tvLeftTitle = (TextView) findViewById(R.id.default_title_left_text);
		tvLeftTitle.setText("Settings");	
		
	}
	
	@Override
	protected void onResume()
	{
	    super.onResume();
	    
	    // set the summaries of the preferences based on the latest saved values
	    
	    setOnTemplateClickSummary();
	    setSaveLegacyShortcutsSummary();
	    setShareToDefaultSummary();
	    setSaveOnBackPressedSummary();
	    // true marks a bulk refresh, so the auto-send reminder dialog is not shown each time the
	    // screen opens.
	    setEnableAutoSendSummary(true);
	    setGmailAddressSummary();
	    setGmailUserNameSummary();
	    setGmailPasswordSummary();
	    setSmtpHostSummary();
	    setSmtpPortSummary();
	    setUseSSLSummary();
	    setUseTLSSummary();
	    setTrustAllCertsSummary();
	    setAutoSendLogDaysToKeepSummary();
	    setEnableFailRetrySummary();
	    setFailRetryDelaySummary();
	    setFailRetryMaxSummary();
	    
	    // From here until onPause, every change to the default store is routed to
	    // onSharedPreferenceChanged.
	    PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this);	    
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this);
	    // finish means any pause, such as switching to another app, closes the settings screen, so
	    // onCreate rebuilds it next time; onDestroy then runs and releases a pending test-email
	    // receiver.
	    finish(); 
	}
	
	@Override
	protected void onDestroy() {
		// The test email's receiver unregisters itself on the answer; one still waiting is released here.
		try {
			// When no test email is pending the receiver is not registered, and unregisterReceiver
			// then throws IllegalArgumentException, which is ignored.
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException ex) {
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() { 
		// TemplateList is started before super.onBackPressed finishes this screen, so pressing
		// back lands on a newly opened template list.
		startActivity(new Intent(this, TemplateList.class));
		super.onBackPressed();
	}
	
	/**
	 * Each test-email click registers this receiver, and it unregisters itself on the first
	 * broadcast it gets, showing that broadcast's title and msg extras in an OK dialog through
	 * activity.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Utils.showOkDialog(activity, intent.getStringExtra("title"), intent.getStringExtra("msg"));			
			unregisterReceiver(receiver);
		}
	};	
	
	/**
	 * Maps each changed key to its summary method; keys not listed are ignored. Only
	 * prefEnableAutoSend passes false, so its reminder dialog appears when the user turns auto
	 * send on, not during the refresh in onResume.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		if (key.equals("prefOnTemplateClick")) {
			setOnTemplateClickSummary();
		} else if (key.equals("prefSaveLegacyShortcuts")) {
			setSaveLegacyShortcutsSummary();
		} else if (key.equals("prefShareToDefault")) {
			setShareToDefaultSummary();
		} else if (key.equals("prefSaveOnBackPressed")) {
			setSaveOnBackPressedSummary();
		} else if (key.equals("prefEnableAutoSend")) {
			setEnableAutoSendSummary(false);
		} else if (key.equals("prefGmailAddress")) {
			setGmailAddressSummary();
		} else if (key.equals("prefGmailUsername")) {
			setGmailUserNameSummary();
		} else if (key.equals("prefGmailPassword")) {
			setGmailPasswordSummary();
		} else if (key.equals("prefSmtpHost")) {
			setSmtpHostSummary();
		} else if (key.equals("prefSmtpPort")) {
			setSmtpPortSummary();
		} else if (key.equals("prefUseSSL")) {
			setUseSSLSummary();
		} else if (key.equals("prefUseTLS")) {
			setUseTLSSummary();
		} else if (key.equals("prefTrustAllCerts")) {
			setTrustAllCertsSummary();
		} else if (key.equals("prefAutoSendLogDaysToKeep")) {
			setAutoSendLogDaysToKeepSummary();
		} else if (key.equals("prefEnableFailRetry")) {
			setEnableFailRetrySummary();
		} else if (key.equals("prefFailRetryDelay")) {
			setFailRetryDelaySummary();
		} else if (key.equals("prefFailRetryMax")) {
			setFailRetryMaxSummary();
		}
	}
	
	/**
	 * Besides setting the summary, this starts or stops FailRetryService to match the setting
	 * (default on), and the delay and max fields can be edited only while retry is on. Because
	 * onResume calls it, opening the screen also starts or stops the service.
	 */
	private void setEnableFailRetrySummary() {
		Boolean enableFailRetry = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("prefEnableFailRetry", true);
		if (enableFailRetry) {
			prefEnableFailRetry.setSummary("Retry to send failed auto send emails");
			FailRetryService.startFailRetryService(activity, true);
		}
		else {
			prefEnableFailRetry.setSummary("Don't retry to send failed auto send emails");
			FailRetryService.stopFailRetryService(activity);
		}
		prefFailRetryDelay.setEnabled(enableFailRetry);
		prefFailRetryMax.setEnabled(enableFailRetry);
	}
	
	private void setFailRetryDelaySummary() {
		// The value is kept as text, and only exactly "1" gets the singular wording: "10" gives
		// "Retry every 10 minutes" and "01" gives "Retry every 01 minutes". The service is
		// restarted after every delay change and on every onResume.
		String failRetryDelay = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("prefFailRetryDelay", "10");
		if (failRetryDelay.equals("1")) {
			prefFailRetryDelay.setSummary("Retry every minute");
		}
		else {
			prefFailRetryDelay.setSummary("Retry every " + failRetryDelay + " minutes");
		}
		FailRetryService.startFailRetryService(activity, true);
	}
	
	private void setFailRetryMaxSummary() {
		// Same singular rule as the delay: "1" gives "Retry 1 time" and "3" gives "Retry 3 times".
		// Unlike the delay, no service call follows.
		String failRetryMax = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("prefFailRetryMax", "10");
		if (failRetryMax.equals("1")) {
			prefFailRetryMax.setSummary("Retry 1 time");
		}
		else {
			prefFailRetryMax.setSummary("Retry " + failRetryMax + " times");
		}
	}
	
	private void setAutoSendLogDaysToKeepSummary() {
		// The default "7" gives "Keeping 7 days of logs"; only "1" takes the singular.
		String daysToKeep = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("prefAutoSendLogDaysToKeep", "7");
		if (daysToKeep.equals("1")) {
			prefAutoSendLogDaysToKeep.setSummary("Keeping 1 day of logs");
		}
		else {
			prefAutoSendLogDaysToKeep.setSummary("Keeping " + daysToKeep + " days of logs");
		}
	}
	
	private void setOnTemplateClickSummary() {				
		// Any stored value other than "Edit", including the default "Launch", shows the launch
		// wording.
		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("prefOnTemplateClick", "Launch").equals("Edit")) {
			prefOnTemplateClick.setSummary("Edit template when I click on it");
		} else {
			prefOnTemplateClick.setSummary("Launch template when I click on it");
		}
	}
	
	private void setSaveLegacyShortcutsSummary() {	
		Boolean saveLegacyShortcuts = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("prefSaveLegacyShortcuts", true);
		if (saveLegacyShortcuts) {
			prefSaveLegacyShortcuts.setSummary("Prompt me to save legacy shortcuts as templates");
		} else {
			prefSaveLegacyShortcuts.setSummary("Do not prompt me to save legacy shortcuts as templates");
		}
	}
	
	private void setShareToDefaultSummary() {		
		Boolean shareToDefault = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("prefShareToDefault", false);
		if (shareToDefault) {
			prefShareToDefault.setSummary("Emails will be sent using the default template when called from the Share menu");
		} else {
			prefShareToDefault.setSummary("If multiple templates exist, you'll be prompted to select one when called from the Share menu");
			
		}
	}
	
	private void setSaveOnBackPressedSummary() {
		// "Always" and "Never" have their own text; any other value, including the default "Ask",
		// shows the ask wording.
		String saveOnBackPressed = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("prefSaveOnBackPressed", "Ask");
		if (saveOnBackPressed.equals("Always")) {
			prefSaveOnBackPressed.setSummary("Always save changes when I press back");
		} else if (saveOnBackPressed.equals("Never")) {
			prefSaveOnBackPressed.setSummary("Never save changes when I press back");
		} else {
			prefSaveOnBackPressed.setSummary("Ask me to save changes when I press back");
		}
	}
	
	/**
	 * isLoading is true from onResume and false from the change listener; only the false case can
	 * show the reminder dialog, and only while auto send is on.
	 */
	private void setEnableAutoSendSummary(Boolean isLoading) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		Boolean autoSend = prefs.getBoolean("prefEnableAutoSend", false);
		Boolean useSSL = prefs.getBoolean("prefUseSSL", true);
		Boolean useTLS = prefs.getBoolean("prefUseTLS", false);
		
		if (autoSend) {
			prefEnableAutoSend.setSummary("Emails can be sent automatically");
			
			if (!isLoading) {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setMessage("Please note that emails will be sent automatically only when called from the Share menu (e.g., from the Browser), through Tasker, or when scheduled. Also, please be sure to configure your SMTP settings.");
				alertbox.setNeutralButton("Ok",
				    	new DialogInterface.OnClickListener() 
				    	{
							// The neutral button only closes the dialog; nothing else is done on
							// Ok.
							public void onClick(DialogInterface arg0, int arg1) 
				            {

				            }
				        });
				
				alertbox.show();
			}
			
		} else {
			prefEnableAutoSend.setSummary("Emails will never be sent automatically");			
		}
		
		// All SMTP, retry and log settings follow the auto-send switch. Trust-all-certificates
		// also needs SSL: with auto send on but SSL off, it stays disabled.
		prefAutoSendLogDaysToKeep.setEnabled(autoSend);
		prefScreenConfigureSMTP.setEnabled(autoSend);
		prefScreenRetry.setEnabled(autoSend);
		prefGmailAddress.setEnabled(autoSend);		
		prefGmailUsername.setEnabled(autoSend);
		prefGmailPassword.setEnabled(autoSend);
		prefSendTestEmail.setEnabled(autoSend);
		prefAutoConfigure.setEnabled(autoSend);
		prefSmtpHost.setEnabled(autoSend);
		prefSmtpPort.setEnabled(autoSend);
		prefUseSSL.setEnabled(autoSend);
		prefUseTLS.setEnabled(autoSend);
		prefTrustAllCerts.setEnabled(autoSend&&useSSL);
		
		// Both services are called on every pass, including each onResume, after the enabled
		// states have been applied.
		ScheduleService.startScheduleService(activity);
		FailRetryService.startFailRetryService(activity, true);
		
	}
	
	private void setGmailAddressSummary() {
		String address = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("prefGmailAddress", "");
		// An empty value shows a prompt; otherwise the stored text is the summary. The username,
		// host and port methods below use the same rule.
		if (address.length() == 0) {
			prefGmailAddress.setSummary("Please enter your email address (e.g., user@gmail.com)");
		} else {			
			prefGmailAddress.setSummary(address);
		}
	}
	
	private void setGmailUserNameSummary() {
		String userName = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("prefGmailUsername", "");
		if (userName.length() == 0) {
			prefGmailUsername.setSummary("Please enter your email user name (this is usually the same as your email address)");
		} else {			
			prefGmailUsername.setSummary(userName);
		}
	}
	
	private void setGmailPasswordSummary() {
		String pwd = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("prefGmailPassword", "");
		if (pwd.length() == 0) {
			prefGmailPassword.setSummary("Please enter your email password");
		} else {			
			// A non-empty password is always shown as ten asterisks, so the summary shows neither
			// the value nor its length.
			prefGmailPassword.setSummary(replicate("*", 10));
		}
	}
	
	private void setSmtpHostSummary() {
		String host = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("prefSmtpHost", "");
		if (host.length() == 0) {
			prefSmtpHost.setSummary("Please enter your SMTP Host");
		} else {
			prefSmtpHost.setSummary(host);
		}
	}
	
	private void setSmtpPortSummary() {
		String port = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("prefSmtpPort", "");
		if (port.length() == 0) {
			prefSmtpPort.setSummary("Please enter your SMTP Port");
		} else {
			prefSmtpPort.setSummary(port);
		}
	}
	
	private void setUseSSLSummary() {	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		Boolean useSSL = prefs.getBoolean("prefUseSSL", true);
		Boolean useTLS = prefs.getBoolean("prefUseTLS", false);
		Boolean autoSend = prefs.getBoolean("prefEnableAutoSend", false);
		
		if (useSSL) {
			prefUseSSL.setSummary("Use SSL encryption when sending emails");			
		} else {
			prefUseSSL.setSummary("Don't use SSL encryption when sending emails");
		}		
		// SSL and TLS changes both reapply the rule from setEnableAutoSendSummary, so the trust
		// option can be edited only while auto send and SSL are both on.
		prefTrustAllCerts.setEnabled(autoSend&&useSSL);
	}
	
	private void setUseTLSSummary() {	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		Boolean useSSL = prefs.getBoolean("prefUseSSL", true);
		Boolean useTLS = prefs.getBoolean("prefUseTLS", false);
		Boolean autoSend = prefs.getBoolean("prefEnableAutoSend", false);
		
		if (useTLS) {
			prefUseTLS.setSummary("Use TLS encryption when sending emails");			
		} else {
			prefUseTLS.setSummary("Don't use TLS encryption when sending emails");
		}
		// TLS does not affect the trust option; only auto send and SSL decide its enabled state
		// here too.
		prefTrustAllCerts.setEnabled(autoSend&&useSSL);
	}
	
	private void setTrustAllCertsSummary() {		
		Boolean trustAllCerts = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("prefTrustAllCerts", false);
		if (trustAllCerts) {
			prefTrustAllCerts.setSummary("Accept all certificates");
		} else {
			prefTrustAllCerts.setSummary("Accept only trusted certificates");
		}
	}
	
	/**
	 * Joins count copies of value, e.g. ("*", 3) gives "***"; a count of zero or less returns the
	 * empty string.
	 */
	private String replicate(String value, int count) {
		String result = "";
		for(int i=0; i<count; i++) {
			result += value;
		}
		return result;
	}		



}
