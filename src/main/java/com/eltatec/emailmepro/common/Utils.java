/*
 * Static helpers used across the app: string and number parsing with fallbacks, padding, file and
 * URI paths, network and storage checks, dialogs, logging, and name checks against templates and
 * SMTP connections stored through DataHelper. Each method that reads the database opens its own
 * DataHelper and closes it before returning. upgrade turns old preference-based SMTP settings into
 * an SmtpConnection row and then deletes those preferences.
 */
package com.eltatec.emailmepro.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eltatec.emailmepro.SmtpConnection;
import com.eltatec.emailmepro.Template;
import com.eltatec.emailmepro.db.DataHelper;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class Utils {

	/**
	 * Returns "Unknown" when the package lookup fails.
	 */
	public static String getAppVersion(Context context) {
	    
		String version = "Unknown";
		
		try {
		    PackageInfo pInfo;
		    pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    version = pInfo.versionName;
	    } catch (PackageManager.NameNotFoundException ex) {
	    	LogError(ex);
	    }
	    
	    return version;
	}
	
	/**
	 * Creates a "Default" SmtpConnection from the old preferences only when a stored password
	 * exists and no SMTP rows exist yet, then points every template at the new row. The old keys
	 * are removed on every call, so later calls find no password and insert nothing.
	 */
	public static void upgrade(Context context) {		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		String gmailAddress = settings.getString("prefGmailAddress", "");
		String user = settings.getString("prefGmailUsername", "");
		String pwd = settings.getString("prefGmailPassword", "");
		String smtpHost = settings.getString("prefSmtpHost", "");
		String smtpPort = settings.getString("prefSmtpPort", "");
		
		boolean useSsl = settings.getBoolean("prefUseSSL", true);
		boolean useTls = settings.getBoolean("prefUseTLS", false);
		boolean trustAllCerts = settings.getBoolean("prefTrustAllCerts", false);
		
		DataHelper db = new DataHelper(context);
		
		if (isNullOrEmpty(pwd) == false && db.getSmtps().size() == 0) {
			LogInfo("Converting SMTP prefs to SMTP connection");			
			SmtpConnection smtp = new SmtpConnection();
			smtp.setName("Default");
			smtp.setHost(smtpHost);
			// A port that is not a number is stored as 0.
			smtp.setPort(getSafeInteger(smtpPort, 0));
			smtp.setEmailAddress(gmailAddress);
			smtp.setUserName(user);
			// The password preference is kept encrypted and is decrypted with SimpleCrypto before
			// being stored on the connection.
			smtp.setPassword(SimpleCrypto.decrypt(pwd));
			smtp.setUseSsl(useSsl);
			smtp.setUseTls(useTls);
			smtp.setTrustAllCerts(trustAllCerts);
			smtp.setIsOAuth(false);
			
			int smtpId  = db.insertSmtp(smtp);
			db.setAllTemplateSmtp(smtpId);
			
			LogInfo("New SMTP connection id is " + smtpId);			
		}
		
		// remove the old connection prefs
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("prefGmailAddress");
		editor.remove("prefGmailUsername");
		editor.remove("prefGmailPassword");
		editor.remove("prefSmtpHost");
		editor.remove("prefSmtpPort");
		editor.remove("prefUseSSL");
		editor.remove("prefUseTLS");
		editor.remove("prefTrustAllCerts");		
		editor.commit();
		
		db.closeDatabase();
	}
	
	/**
	 * Returns 0 when value is not found, the same as a match at index 0; a null element throws.
	 */
	public static int getArrayIndex(String[] arr, String value) {
		
		int result = 0;
		
		for(int i = 0; i < arr.length; i++) {
			if (arr[i].equals(value)) {
				result = i;
				break;
			}				
		}
		
		return result;
	}
	
	/**
	 * Joins two path parts with exactly one separator at the seam. With "/" as the separator,
	 * "a/"+"/b", "a/"+"b", "a"+"/b" and "a"+"b" all give "a/b".
	 */
	public static String concatFilePaths(String p1, String p2) {
		
		String result;
		
		if (p1.endsWith(File.separator)) {
			if (p2.startsWith(File.separator)) {
				result = p1 + p2.substring(1);
			} else {
				result = p1 + p2;
			}
		} else {
	    	if (p2.startsWith(File.separator)) {
	    		result = p1 + p2;
	    	} else {
	    		result = p1 + File.separator + p2;
	    	}			
		}
		return result;
	}
	
	/**
	 * Returns the host address of the first non-loopback address in enumeration order, which may
	 * be IPv4 or IPv6, or null when there is none or listing fails.
	 */
	public static String getLocalIpAddress() {
        
		try {
	    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	        NetworkInterface intf = en.nextElement();
	        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	            InetAddress inetAddress = enumIpAddr.nextElement();
	            if (!inetAddress.isLoopbackAddress()) {
	            	return inetAddress.getHostAddress();
	            }
        }
	    }
		} catch (SocketException ex) {
			LogError("Error trying to get local IP address", ex);
		}
		
		return null;
	}

	/**
	 * Returns the last path segment, or the input unchanged if File throws.
	 */
	public static String getFileName(String filePath) {
	
		String result = filePath;

		try {
			File file = new File(filePath);
			result = file.getName();
		} catch(Exception ex) {
			Utils.LogError("Unable to get file name from " + filePath, ex);
		}

		return result;
	}
	
	/**
	 * Passes -1 as the excluded id, so every template whose id is not -1 is compared.
	 */
	public static Boolean templateNameExists(Context context, String templateName) {
		return templateNameExists(context, templateName, -1);
	}
	
	/**
	 * Returns false when there is no connectivity service or no active network; otherwise it
	 * reflects whether that network is connected.
	 */
	public static Boolean hasDataConnection(Context context) {	
	       Boolean result;
	       
	       NetworkInfo netInfo;
	       
	       ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	       if (cm == null) {
	    	   result = false;
	       } else {
		       netInfo = cm.getActiveNetworkInfo();
		       if (netInfo == null) {
		           result = false;
		       } else {
		    	   result = netInfo.isConnected();
		       }
	       }
	       
	       return result;
	    }
	
	public static String toEmptyIfNull(String value) {
		String result;
		
		if (value == null) {
			result = "";
		} else {
			result = value;
		}
		
		return result;
	}
	
	/**
	 * Treats only a zero-length string as empty; a null value throws.
	 */
	public static String getNiceEmptyString(String value, String emptyString) {
		String result;
		
		if (value.length() == 0) {
			result = emptyString;
		} else {
			result = value;
		}
		
		return result;
	}

	/**
	 * Compares names without regard to case by upper-casing both. Skipping excludeTemplateId lets
	 * a template keep its own name when it is edited.
	 */
	public static Boolean templateNameExists(Context context, String templateName, int excludeTemplateId) {
		
		Boolean result = false;		
		
		DataHelper dh = new DataHelper(context);
		List<Template> templates = dh.getTemplates();		
				
		for (int i=0;i<templates.size();i++) {
			Template template = templates.get(i);
			if (template.getId() != excludeTemplateId && template.getName().toUpperCase().equals(templateName.toUpperCase())) {
				result = true;
				break;
			}
		}
		 		
		dh.closeDatabase();
		
		return result;
	}
	
	public static Boolean smtpNameExists(Context context, String smtpName, int excludeSmtpId) {
		
		Boolean result = false;		
		
		DataHelper dh = new DataHelper(context);
		List<SmtpConnection> smtps = dh.getSmtps();		
				
		for (int i=0;i<smtps.size();i++) {
			SmtpConnection smtp = smtps.get(i);
			if (smtp.getId() != excludeSmtpId && smtp.getName().toUpperCase().equals(smtpName.toUpperCase())) {
				result = true;
				break;
			}
		}
		 		
		dh.closeDatabase();
		
		return result;
		
	}
	
	/**
	 * Loads the template list once and closes the database before searching. On a clash it tries
	 * baseName with " 1", " 2" and so on: with "Report" and "report 1" taken, "Report 1" clashes
	 * regardless of case and "Report 2" is returned.
	 */
	public static String getUniqueTemplateName(Context context, String baseName) {
		
		String name = baseName;
		Boolean found = false;
		
		DataHelper dh = new DataHelper(context);
		List<Template> templates = dh.getTemplates();		
		dh.closeDatabase();
		
		for (int i=0;i<templates.size();i++) {
			Template template = templates.get(i);

			if (template.getName().toUpperCase().equals(name.toUpperCase())) {
				found = true;
				break;
			}
		}
		
		if (found) {
			int count = 0;
			do {
				found = false;
				
				count++;			
				name = baseName + " " + Integer.toString(count);
				
				LogInfo("Count is " + count + " - Name is " + name);
				
				for (int i=0;i<templates.size();i++) {
					Template template = templates.get(i);

					if (template.getName().toUpperCase().equals(name.toUpperCase())) {
						found = true;
						break;
					}
				}
			} while (found);
		}

		return name;
	}
	
	/**
	 * Only the MEDIA_MOUNTED state counts, so a read-only mount returns false.
	 */
	public static Boolean isSdCardAvailable() {
	    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * True only for an existing regular file; a directory or any exception gives false.
	 */
	public static Boolean fileExists(Context context, String value) {
		
		Boolean result;
		
		try {
			File f = new File(value);
			if (f.exists()) {
				result = f.isFile();
			} else {
				result = false;
			}
		} catch(Exception ex) {
			Utils.LogError(ex);
			result = false;
		}		

		return result;
	}
	
	public static String getRealPathFromURI(Activity activity, Uri contentUri) {

		String result = contentUri.getPath();
		
		try {
		    String[] proj = { MediaStore.Images.Media.DATA };

		    Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
		    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    cursor.moveToFirst();
		    result = cursor.getString(column_index);
		    
		} catch(Exception ex) {
			Utils.LogError(ex);
		}
		
		// strip off leading file:// if it exists
		if (result.toLowerCase().startsWith("file://")) {
			result = result.substring(7);
		}
		
		return Uri.decode(result);
	}

	public static void showErrorDialog(Context context, String errorMsg) {
		
		new MaterialDialog.Builder(context)
			.title("Error")
			.content(errorMsg)
			.positiveText("OK")
			.show();
	}
	
	public static void showOkDialog(Context context, String title, String msg) {
		
		new MaterialDialog.Builder(context)
			.title(title)
			.content(msg)
			.positiveText("OK")
			.show();
	}
	
	/**
	 * Any parse failure, including null, gives false.
	 */
	public static boolean isInteger( String input ){
		boolean result = true;
	   try {
	      Integer.parseInt( input );			      
	   } catch( Exception e ) {
		   result = false;
	   }
	   
	   return result;
	}


	/**
	 * Only "Y" in either case is true; a null string throws.
	 */
	public static boolean getBooleanFromString(String stringValue) {
		boolean result = false;

		if (stringValue.equalsIgnoreCase("Y")) {
			result = true;
		}
		
		return result;
	}		
	
	/**
	 * Inverse of getBooleanFromString: true becomes "Y" and false becomes "N".
	 */
	public static String getStringFromBoolean(boolean boolValue) {
		String result = "N";
		
		if (boolValue == true) {
			result = "Y";
		}
		
		return result;
	}

	/**
	 * Returns defaultValue on any parse exception; it behaves the same as parseIntSafe.
	 */
	public static int getSafeInteger(String value, int defaultValue) {
		int result = defaultValue;
		try {
			result = Integer.parseInt(value);
		} catch(Exception ex) {
			// do nothing
		}
		return result;
	}
	
	public static long getSafeLong(String value, long defaultValue) {
		long result = defaultValue;
		
		try {
			result = Long.parseLong(value);
		} catch(Exception ex) {
			// do nothing
		}
		
		return result;
	}

	public static boolean isBlank(String value) {		
		return (value == null || value.trim().length() == 0);		
	}
	
	public static int parseIntSafe(String value, int defaultValue) {
		
		int result = defaultValue;
		
		try {
			result = Integer.parseInt(value);
		} catch (Exception e) {			
		}
		
		return result;
	}
	
	/**
	 * An index outside the resource array throws ArrayIndexOutOfBoundsException.
	 */
	public static String getArrayValue(Context context, int resourceId, int index) {
		return context.getResources().getStringArray(resourceId)[index];
	}
	
	public static Boolean arrayContains(String[] stringArray, String value) {
		Boolean result = false;
		
		for (String s: stringArray) {
			if (s.equals(value)) {
				result = true;
				break;
			}
		}

		return result;
	}
	
	/**
	 * Returns "" when times is zero or negative.
	 */
	static public String replicate(String str, int times) {
		String result = "";
		for(int i = 0; i < times; i++) {
			result += str;
		}
		return result;
	}
	
	/**
	 * Repeats padStr once per missing character, so padLeft("7","0",3) gives "007", but a
	 * two-character padStr such as "ab" gives "abab7".
	 */
	static public String padLeft(String str, String padStr, int length) {
		String result = str;
		int padCount = length-str.length();
		if (padCount > 0) {
			result = Utils.replicate(padStr, padCount) + str;
		}
		return result;
	}

	/**
	 * Appends padStr once per missing character, so padRight("ab","-",4) gives "ab--"; a string
	 * already long enough is returned as is.
	 */
	static public String padRight(String str, String padStr, int length) {
		String result = str;
		for (int i = 0; i < length-str.length(); i++ ) {
			result += padStr;
		}
		return result;
	}
	
	/**
	 * Logs only when Constants.isDebug() is true; LogError logs every time.
	 */
	public static void LogInfo(String value) {
		if (Constants.isDebug()) {
			android.util.Log.i(Constants.APP_NAME, value);
		}
	}
	
	public static void LogError(String value) {
		android.util.Log.e(Constants.APP_NAME, value);
	}
	
	public static void LogError(Throwable tr) {
		android.util.Log.e(Constants.APP_NAME, "Error: " + tr.getMessage(), tr);
	}
	
	public static void LogError(String error, Throwable tr) {
		
		android.util.Log.e(Constants.APP_NAME, "Error: " + error, tr);
	}

	public static boolean isNullOrEmpty(String value) {
		return (value == null || value.length() == 0);
	}
	
	public static Boolean packageExists(Context context, String target) {
		
		Boolean result;
		
		try {
    		context.getPackageManager().getPackageInfo(target, 0);
			result = true;
		} catch (Exception e) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Prints the full stack trace into a string buffer and returns that text.
	 */
	public static String getStackTrace(final Throwable aThrowable) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		aThrowable.printStackTrace(printWriter);
		return result.toString();
	}

	/**
	 * Returns "" when the device has no Google account.
	 */
	public static String getPhoneEmail(Context context) {
		AccountManager accountManager = AccountManager.get(context); 
		Account account = getPhoneAccount(accountManager);
		return (account == null) ? "" : account.name;
	}

	/**
	 * Takes the first account of type "com.google", or null when there is none.
	 */
	public static Account getPhoneAccount(AccountManager accountManager) {
		Account account;
		
		Account[] accounts = accountManager.getAccountsByType("com.google");
		if (accounts.length > 0)
			account = accounts[0];
		else 
			account = null;
		
		return account;
	}

}
