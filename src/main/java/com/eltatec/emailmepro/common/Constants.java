/*
 * Holds app-wide constants: the preference file name, the timestamp pattern, log status labels and
 * broadcast action names.
 */
package com.eltatec.emailmepro.common;

public final class Constants {

	public static final String APP_NAME = "Email Me";
	
	public static final String PREFERENCE_COMMON = "common";
	
	/**
	 * Fourteen digits from year down to second, so strings in this pattern sort in time order.
	 */
	public static final String DATE_PATTERN = "yyyyMMddHHmmss";
	
	public static final int LOG_PURGE_DAYS = 7;

	public static final String LOG_RESULT_SENDING = "Sending";
	public static final String LOG_RESULT_FAIL = "Failed";
	public static final String LOG_RESULT_SUCCESS = "Successful";
	public static final String LOG_RESULT_WAITING_TO_RETRY = "Waiting to Retry";

	public static final String BROADCAST_SMTP_RESPONSE = "com.eltatec.emailmepro.SmtpResponse";
	public static final String BROADCAST_LOG_CHANGE = "com.eltatec.emailmepro.LogChange";
	public static final String BROADCAST_BACK_PRESSED = "com.eltatec.emailmepro.BackPressed";	
	
	/**
	 * Returns true unconditionally, so Utils.LogInfo always writes.
	 */
	public static boolean isDebug() {
		
		return true;
	}
}
