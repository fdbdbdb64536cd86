/*
 * Builds and parses timestamp strings, by default in Constants.DATE_PATTERN, with a new
 * SimpleDateFormat on each call. The UTC methods set the formatter zone to GMT; the local and
 * parse-to-Date methods use the device's default zone.
 */
package com.eltatec.emailmepro.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

	public static Date getLocalDate() {
		Calendar cal = Calendar.getInstance();
		return cal.getTime();
	}
	
	public static Date getUtcNow() {
		return new Date();
	}
	
	public static String getLocalNowString() {
		return getLocalNowString(Constants.DATE_PATTERN);
	}

	public static String getLocalNowString(String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(new Date());
	}
	
	
	/**
	 * Adds addMinutes to the current GMT time before formatting, so -30 gives the GMT time half an
	 * hour ago.
	 */
	public static String getUtcNowString(int addMinutes) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.add(Calendar.MINUTE, addMinutes);

		SimpleDateFormat formatter = new SimpleDateFormat(Constants.DATE_PATTERN);
		formatter.setTimeZone(TimeZone.getTimeZone("gmt"));
		return formatter.format(cal.getTime());
	}
	
	public static String getUtcNowString() {
		return getUtcNowString(0);
	}

	/**
	 * Reads the string as GMT and returns epoch milliseconds, or 0 when it does not parse.
	 */
	public static long convertDateStringToLong (String dateString) {
		SimpleDateFormat df = new SimpleDateFormat(Constants.DATE_PATTERN);
		df.setTimeZone(TimeZone.getTimeZone("gmt"));
		long result = 0L;
		try {
			result = df.parse(dateString).getTime();
		} catch (ParseException ex) {
			Utils.LogError(ex);
		}
		return result;
	}
	
	/**
	 * Falls back to the current time both for an empty string and for a parse failure; a null
	 * string throws from length(). No zone is set, so the string is read in the device zone.
	 */
	public static Date convertDateStringToDate(String dateString, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		Date result = DateUtils.getUtcNow();
		try {
			if (dateString.length() > 0) {
				result = sdf.parse(dateString);
			} else {
				result = DateUtils.getUtcNow();
			}
		} catch(ParseException ex) {
			Utils.LogError(ex);
		}

		return result;
	}

	public static Date convertDateStringToDate(String dateString) {
		return convertDateStringToDate(dateString, Constants.DATE_PATTERN);
	}
	
	/**
	 * Reads dateString in DATE_PATTERN and rewrites it in pattern, so input that does not parse
	 * prints as the current time.
	 */
	public static String formatDateString(String dateString, String pattern) {
		Date d = convertDateStringToDate(dateString, Constants.DATE_PATTERN);
		SimpleDateFormat df = new SimpleDateFormat(pattern);
		return df.format(d);
	}
	
	public static String getDateFormat(Date value, String dateFormat) {
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		return sdf.format(value);
	}
}
