package com.eltatec.emailmepro.email;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;

import com.eltatec.emailmepro.LogAttachment;
import com.eltatec.emailmepro.LogItem;
import com.eltatec.emailmepro.SmtpConnection;
import com.eltatec.emailmepro.common.Constants;
import com.eltatec.emailmepro.common.DateUtils;
import com.eltatec.emailmepro.common.Utils;
import com.eltatec.emailmepro.db.DataHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends one email through an SMTP connection with JavaMail, in the calling thread. A real send is
 * logged: the row is "Sending" while the server is contacted and then "Successful", "Waiting to
 * Retry" or "Failed". Every log change is broadcast as LogChange, and the outcome as SmtpResponse
 * with msg, isSuccess and the startId given to the constructor.
 */
public class EmailSender {
	private final Context _context;
	private final SmtpConnection _smtp;
	private final int _startId;
	private List<String> _to = new ArrayList<String>();
	private List<String> _cc = new ArrayList<String>();
	private List<String> _bcc = new ArrayList<String>();
	private boolean _isMultipart = true;
	private String _priority = "3";
	private String _subject = "";
	private String _body = "";
	// Parallel lists: the path or URI as given, its display name and its data.
	private final List<String> _attachmentPaths = new ArrayList<String>();
	private final List<String> _attachmentNames = new ArrayList<String>();
	private final List<DataSource> _attachmentSources = new ArrayList<DataSource>();

	public EmailSender(Context context, SmtpConnection smtp, int startId) {
		_context = context;
		_smtp = smtp;
		_startId = startId;
	}

	public void setTo(String[] addresses) {
		_to = getNonBlank(addresses);
	}

	public void setCC(String[] addresses) {
		_cc = getNonBlank(addresses);
	}

	public void setBCC(String[] addresses) {
		_bcc = getNonBlank(addresses);
	}

	public void setIsMultipart(boolean isMultipart) {
		_isMultipart = isMultipart;
	}

	/**
	 * The X-Priority value, "1" (highest) to "5" (lowest). Empty sends no header.
	 */
	public void setPriority(String priority) {
		_priority = Utils.toEmptyIfNull(priority);
	}

	public void setSubject(String subject) {
		_subject = Utils.toEmptyIfNull(subject);
	}

	public void setBody(String body) {
		_body = Utils.toEmptyIfNull(body);
	}

	/**
	 * Takes a file path, a file:// URI or a content:// URI. Throws when the file does not exist or
	 * the URI cannot be opened, so the caller can skip it. Attachments go out only with multipart.
	 */
	public void addAttachment(Context context, String pathOrUri) throws Exception {
		String name;
		DataSource source;

		if (pathOrUri.startsWith("content:")) {
			Uri uri = Uri.parse(pathOrUri);
			ContentResolver resolver = context.getContentResolver();
			// Opened once here so that an unreadable URI fails now rather than at send time.
			InputStream in = resolver.openInputStream(uri);
			if (in == null) {
				throw new FileNotFoundException("Unable to open " + pathOrUri);
			}
			in.close();
			name = getDisplayName(resolver, uri);
			source = new UriDataSource(resolver, uri, name);
		} else {
			String path = pathOrUri;
			if (pathOrUri.startsWith("file:")) {
				path = Uri.parse(pathOrUri).getPath();
			}
			File file = new File(path);
			if (!file.isFile()) {
				throw new FileNotFoundException("Attachment not found: " + path);
			}
			name = file.getName();
			source = new FileDataSource(file);
		}

		_attachmentPaths.add(pathOrUri);
		_attachmentNames.add(name);
		_attachmentSources.add(source);
	}

	/**
	 * A test send stores no log. Otherwise a new log row is stored before sending. Returns true
	 * when the server accepted the email.
	 */
	public boolean send(boolean isTest) {
		int logId = 0;

		if (!isTest) {
			try {
				List<LogAttachment> attachments = new ArrayList<LogAttachment>();
				// Only a multipart email carries the attachments.
				for (int i = 0; _isMultipart && i < _attachmentPaths.size(); i++) {
					// Negative ids make insertLog add them as new rows.
					attachments.add(new LogAttachment(-1 - i, 0, _attachmentNames.get(i),
							_attachmentPaths.get(i)));
				}

				DataHelper db = new DataHelper(_context);
				logId = db.insertLog(join(_to), join(_cc), join(_bcc), _subject, _body,
						Utils.getStringFromBoolean(_isMultipart), _priority,
						DateUtils.getUtcNowString(), Constants.LOG_RESULT_SENDING, 0,
						attachments, _smtp.getId());
				db.closeDatabase();

				broadcastLogChange();
			} catch (Exception ex) {
				Utils.LogError("Unable to log email", ex);
			}
		}

		return send(logId, 0);
	}

	/**
	 * Sends again for a stored log: the row becomes "Sending" with a new send date, and its try
	 * count carries on from the stored one. Returns true when the server accepted the email.
	 */
	public boolean send(LogItem log) {
		try {
			log.setSendResult(Constants.LOG_RESULT_SENDING);
			log.setSendDate(DateUtils.getUtcNowString());

			DataHelper db = new DataHelper(_context);
			db.updateLog(log);
			db.closeDatabase();

			broadcastLogChange();
		} catch (Exception ex) {
			Utils.LogError("Unable to update log " + log.getId(), ex);
		}

		return send(log.getId(), log.getTryCount());
	}

	/**
	 * Sends, then marks log logId (none when 0) with the result and broadcasts SmtpResponse.
	 */
	private boolean send(int logId, int tryCount) {
		String error = null;

		try {
			sendMessage();
			Utils.LogInfo("Email sent");
		} catch (Exception ex) {
			Utils.LogError("Error sending email", ex);
			error = ex.getMessage() != null ? ex.getMessage().trim() : ex.toString();
		}

		if (logId > 0) {
			try {
				DataHelper db = new DataHelper(_context);
				if (error == null) {
					db.updateLogStatus(logId, Constants.LOG_RESULT_SUCCESS);
				} else {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
					boolean enableFailRetry = prefs.getBoolean("prefEnableFailRetry", true);
					int failRetryMax = Utils.parseIntSafe(prefs.getString("prefFailRetryMax", "10"), 10);

					// With the default 10, the first failure and nine retries wait; the tenth
					// retry that fails is final.
					if (enableFailRetry && tryCount < failRetryMax) {
						db.updateLogStatusAndTryCount(logId, Constants.LOG_RESULT_WAITING_TO_RETRY,
								tryCount + 1);
					} else {
						db.updateLogStatus(logId, Constants.LOG_RESULT_FAIL);
					}
				}
				db.closeDatabase();

				broadcastLogChange();
			} catch (Exception ex) {
				Utils.LogError("Unable to update log " + logId, ex);
			}
		}

		Intent i = new Intent(Constants.BROADCAST_SMTP_RESPONSE);
		i.putExtra("msg", error == null ? "Email sent successfully" : "Error sending email: " + error);
		i.putExtra("isSuccess", error == null);
		i.putExtra("startId", _startId);
		_context.sendBroadcast(i);

		return error == null;
	}

	private void sendMessage() throws Exception {
		boolean useAuth = _smtp.getIsOAuth() || !Utils.isBlank(_smtp.getUserName());

		Properties props = new Properties();
		props.put("mail.smtp.host", _smtp.getHost());
		props.put("mail.smtp.port", String.valueOf(_smtp.getPort()));
		props.put("mail.smtp.auth", String.valueOf(useAuth));
		if (_smtp.getUseSsl()) {
			props.put("mail.smtp.ssl.enable", "true");
		}
		// OAuth connections are Gmail's port 587 with TLS left off, and Gmail takes no login
		// before STARTTLS.
		if (_smtp.getUseTls() || _smtp.getIsOAuth()) {
			props.put("mail.smtp.starttls.enable", "true");
		}
		if (_smtp.getTrustAllCerts()) {
			props.put("mail.smtp.ssl.trust", "*");
		}
		// The OAuth token is stored as the password.
		if (_smtp.getIsOAuth()) {
			props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
		}

		Session session = Session.getInstance(props);

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(_smtp.getEmailAddress()));
		message.setRecipients(Message.RecipientType.TO, getAddresses(_to));
		message.setRecipients(Message.RecipientType.CC, getAddresses(_cc));
		message.setRecipients(Message.RecipientType.BCC, getAddresses(_bcc));
		message.setSubject(_subject, "UTF-8");
		message.setSentDate(new Date());
		if (_priority.length() > 0) {
			message.setHeader("X-Priority", _priority);
		}

		if (_isMultipart) {
			Multipart multipart = new MimeMultipart();

			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText(_body, "UTF-8");
			multipart.addBodyPart(textPart);

			for (int i = 0; i < _attachmentSources.size(); i++) {
				MimeBodyPart attachmentPart = new MimeBodyPart();
				attachmentPart.setDataHandler(new DataHandler(_attachmentSources.get(i)));
				attachmentPart.setFileName(_attachmentNames.get(i));
				multipart.addBodyPart(attachmentPart);
			}

			message.setContent(multipart);
		} else {
			message.setText(_body, "UTF-8");
		}

		Transport transport = session.getTransport("smtp");
		try {
			if (useAuth) {
				transport.connect(_smtp.getHost(), _smtp.getPort(), _smtp.getUserName(),
						_smtp.getPassword());
			} else {
				transport.connect(_smtp.getHost(), _smtp.getPort(), null, null);
			}
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			transport.close();
		}
	}

	private void broadcastLogChange() {
		_context.sendBroadcast(new Intent(Constants.BROADCAST_LOG_CHANGE));
	}

	/**
	 * Trims each entry and drops the blank ones. A null array gives an empty list.
	 */
	private static List<String> getNonBlank(String[] values) {
		List<String> result = new ArrayList<String>();
		if (values != null) {
			for (String value : values) {
				if (!Utils.isBlank(value)) {
					result.add(value.trim());
				}
			}
		}
		return result;
	}

	private static InternetAddress[] getAddresses(List<String> values) throws Exception {
		InternetAddress[] result = new InternetAddress[values.size()];
		for (int i = 0; i < values.size(); i++) {
			result[i] = new InternetAddress(values.get(i));
		}
		return result;
	}

	/**
	 * Comma separated, the way the log stores addresses for FailRetryService to split.
	 */
	private static String join(List<String> values) {
		return DataHelper.join(values, ",");
	}

	private static String getDisplayName(ContentResolver resolver, Uri uri) {
		String name = null;
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
		} catch (Exception ex) {
			Utils.LogError(ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (Utils.isNullOrEmpty(name)) {
			name = uri.getLastPathSegment();
		}
		return name;
	}

	/**
	 * Reads a content URI through the ContentResolver each time JavaMail asks for the data.
	 */
	private static class UriDataSource implements DataSource {
		private final ContentResolver _resolver;
		private final Uri _uri;
		private final String _name;

		UriDataSource(ContentResolver resolver, Uri uri, String name) {
			_resolver = resolver;
			_uri = uri;
			_name = name;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			InputStream in = _resolver.openInputStream(_uri);
			if (in == null) {
				throw new FileNotFoundException("Unable to open " + _uri);
			}
			return in;
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			throw new IOException("Read only: " + _uri);
		}

		@Override
		public String getContentType() {
			String type = _resolver.getType(_uri);
			return type != null ? type : "application/octet-stream";
		}

		@Override
		public String getName() {
			return _name;
		}
	}
}
