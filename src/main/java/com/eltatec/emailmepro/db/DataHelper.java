/*
 * Stores email templates, their attachments, sent-mail log entries, their attachments and SMTP
 * connection settings in one SQLite database. The constructor opens that database once through the
 * nested OpenHelper, which creates the five tables on first use and rebuilds each one through
 * upgradeTable whenever the schema version changes. Saving a template or log writes the parent row
 * first and then reconciles its child attachment rows against the list passed in. Dates are kept
 * as text and compared as text. SMTP passwords pass through SimpleCrypto on every write and read,
 * and closeDatabase ends the use of this helper.
 */
package com.eltatec.emailmepro.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.eltatec.emailmepro.LogAttachment;
import com.eltatec.emailmepro.LogItem;
import com.eltatec.emailmepro.SmtpConnection;
import com.eltatec.emailmepro.Template;
import com.eltatec.emailmepro.TemplateAttachment;
import com.eltatec.emailmepro.common.Constants;
import com.eltatec.emailmepro.common.DateUtils;
import com.eltatec.emailmepro.common.SimpleCrypto;
import com.eltatec.emailmepro.common.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DataHelper {

	private static final String DATABASE_NAME = "email.db";
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the database file and calls
	 * onUpgrade when the stored one is lower. Raising it is what makes existing installs pick up
	 * changes to the UPGRADE_ table definitions below.
	 */
	private static final int DATABASE_VERSION = 28;

	private static final String TABLE_TEMPLATE = "template";
	private static final String TABLE_TEMPLATE_ATTACHMENT = "template_attachment";
	private static final String TABLE_LOG = "log";
	private static final String TABLE_LOG_ATTACHMENT = "log_attachment";
	private static final String TABLE_SMTP = "smtp";

	private static final String COLUMN_ID = "id";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_ADDRESS = "address";
	private static final String COLUMN_CC = "cc";
	private static final String COLUMN_BCC = "bcc";
	private static final String COLUMN_SUBJECT = "subject";
	private static final String COLUMN_SUBJECT_ACTION = "subject_action";
	private static final String COLUMN_BODY = "body";
	private static final String COLUMN_BODY_ACTION = "body_action";
	private static final String COLUMN_BODY_EXCLUDE_TEXT = "body_exclude_text";
	private static final String COLUMN_SCHEDULE = "schedule";
	private static final String COLUMN_SCHEDULE_START_DATE = "schedule_start_date";
	private static final String COLUMN_SCHEDULE_NEXT_DATE = "schedule_next_date";
	private static final String COLUMN_IS_DEFAULT = "is_default";
	private static final String COLUMN_IS_MULTIPART = "is_multipart";
	private static final String COLUMN_PRIORITY = "priority";
	private static final String COLUMN_IS_TASKER = "is_tasker";

	private static final String COLUMN_TEMPLATE_ID = "template_id";
	private static final String COLUMN_ATTACHMENT_NAME = "attachment_name";
	private static final String COLUMN_ATTACHMENT_PATH = "attachment_path";
	private static final String COLUMN_SEND_DATE = "send_date";
	private static final String COLUMN_SEND_RESULT = "send_result";
	private static final String COLUMN_TRY_COUNT = "try_count";
	private static final String COLUMN_LOG_ID = "log_id";
	private static final String COLUMN_SMTP_ID = "smtp_id";

	private static final String COLUMN_HOST = "host";
	private static final String COLUMN_PORT = "port";
	private static final String COLUMN_USE_TLS = "useTls";
	private static final String COLUMN_USE_SSL = "useSsl";
	private static final String COLUMN_TRUST_ALL_CERTS = "trustAllCerts";
	private static final String COLUMN_EMAIL_ADDRESS = "emailAddress";
	private static final String COLUMN_USER_NAME = "userName";
	private static final String COLUMN_PASSWORD = "password";
	private static final String COLUMN_IS_OAUTH = "isOAuth";

	/**
	 * Holds only the table name and column list, without the leading CREATE TABLE. This lets
	 * onCreate prefix it with "CREATE TABLE" and upgradeTable prefix it with "CREATE TABLE IF NOT
	 * EXISTS", so a column added here reaches both new and upgraded databases. The same holds for
	 * the four definitions that follow.
	 */
	private static final String UPGRADE_TEMPLATE = TABLE_TEMPLATE + " (" 
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_NAME + " TEXT, "
			+ COLUMN_ADDRESS + " TEXT, "
			+ COLUMN_CC + " TEXT, "
			+ COLUMN_BCC + " TEXT, "
			+ COLUMN_SUBJECT + " TEXT, "
			+ COLUMN_SUBJECT_ACTION + " TEXT, "
			+ COLUMN_BODY + " TEXT, "
			+ COLUMN_BODY_ACTION + " TEXT, "
			+ COLUMN_BODY_EXCLUDE_TEXT + " TEXT, "
			+ COLUMN_SCHEDULE + " TEXT, "
			+ COLUMN_SCHEDULE_START_DATE + " TEXT, "
			+ COLUMN_SCHEDULE_NEXT_DATE + " TEXT, "
			+ COLUMN_IS_DEFAULT + " TEXT, "
			+ COLUMN_IS_MULTIPART + " TEXT, "
			+ COLUMN_PRIORITY + " TEXT, "
			+ COLUMN_SMTP_ID + " INTEGER, "
			+ COLUMN_IS_TASKER + " TEXT)";

	private static final String UPGRADE_TEMPLATE_ATTACHMENT = TABLE_TEMPLATE_ATTACHMENT + " (" 
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_TEMPLATE_ID + " INTEGER, "
			+ COLUMN_ATTACHMENT_NAME + " TEXT, "
			+ COLUMN_ATTACHMENT_PATH + " TEXT)";

	private static final String UPGRADE_LOG = TABLE_LOG + " (" 
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_ADDRESS + " TEXT, "
			+ COLUMN_CC + " TEXT, "
			+ COLUMN_BCC + " TEXT, "
			+ COLUMN_SUBJECT + " TEXT, "
			+ COLUMN_BODY + " TEXT, "
			+ COLUMN_IS_MULTIPART + " TEXT, "
			+ COLUMN_PRIORITY + " TEXT, "
			+ COLUMN_SEND_DATE + " TEXT, "
			+ COLUMN_SEND_RESULT + " TEXT, "
			+ COLUMN_TRY_COUNT + " INTEGER, "
			+ COLUMN_SMTP_ID + " INTEGER)";

	private static final String UPGRADE_LOG_ATTACHMENT = TABLE_LOG_ATTACHMENT + " (" 
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_LOG_ID + " INTEGER, "
			+ COLUMN_ATTACHMENT_NAME + " TEXT, "
			+ COLUMN_ATTACHMENT_PATH + " TEXT)";

	private static final String UPGRADE_SMTP = TABLE_SMTP + " (" 
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_NAME + " TEXT, "
			+ COLUMN_HOST + " TEXT, "
			+ COLUMN_PORT + " INTEGER, "
			+ COLUMN_USE_TLS + " TEXT, "
			+ COLUMN_USE_SSL + " TEXT, "
			+ COLUMN_TRUST_ALL_CERTS + " TEXT, "
			+ COLUMN_EMAIL_ADDRESS + " TEXT, "
			+ COLUMN_USER_NAME + " TEXT, "
			+ COLUMN_PASSWORD + " TEXT, "
			+ COLUMN_IS_OAUTH + " TEXT)";

	/**
	 * Passed into every Template and LogItem this helper builds from a row.
	 */
	private final Context context;    

	/**
	 * Opened once in the constructor and shared by every method. It is never reopened, so
	 * closeDatabase ends all use of this instance.
	 */
	private final SQLiteDatabase db;

	/**
	 * Creates the schema on first open and rebuilds it on a version change. Both callbacks run
	 * inside getWritableDatabase in the constructor.
	 */
	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db){
			// Runs only when the database file has no schema yet, so each table is created
			// straight from its current definition.
			db.execSQL("CREATE TABLE " + UPGRADE_TEMPLATE);
			db.execSQL("CREATE TABLE " + UPGRADE_TEMPLATE_ATTACHMENT);
			db.execSQL("CREATE TABLE " + UPGRADE_LOG);
			db.execSQL("CREATE TABLE " + UPGRADE_LOG_ATTACHMENT);
			db.execSQL("CREATE TABLE " + UPGRADE_SMTP);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The old and new version numbers are only logged. Every table is rebuilt from its
			// current definition however many versions were skipped, and each table gets its own
			// transaction, so one failing table is rolled back while the rest still upgrade.
			Utils.LogInfo("Upgrading database from version " + oldVersion + " to " + newVersion); 
			upgradeTable(db, UPGRADE_TEMPLATE, TABLE_TEMPLATE);
			upgradeTable(db, UPGRADE_TEMPLATE_ATTACHMENT, TABLE_TEMPLATE_ATTACHMENT);
			upgradeTable(db, UPGRADE_LOG, TABLE_LOG);
			upgradeTable(db, UPGRADE_LOG_ATTACHMENT, TABLE_LOG_ATTACHMENT);
			upgradeTable(db, UPGRADE_SMTP, TABLE_SMTP);
		}

	}
	/**
	 * Constructing this helper is what opens the database and, on first use or a version change,
	 * runs onCreate or onUpgrade.
	 */
	public DataHelper(Context context) {
		this.context = context;        
		OpenHelper openHelper = new OpenHelper(this.context);
		this.db = openHelper.getWritableDatabase();
	}

	/**
	 * Unpacks the template field by field; its attachment list becomes the wanted set of child
	 * rows for the new id.
	 */
	public int insertTemplate(Template template) {
		return insertTemplate(template.getName(), template.getAddress(), template.getCC(), template.getBCC(), 
				template.getSubject(), template.getSubjectAction(), 
				template.getBody(), template.getBodyAction(), template.getBodyExcludeText(), 
				template.getSchedule(), template.getScheduleStartDate(), template.getScheduleNextDate(), 
				template.getIsDefault(), template.getIsMultipart(), template.getPriority(), 
				template.getAttachments(), template.getSmtpId(), template.getIsTasker());
	}

	/**
	 * Same unpacking as the insert, plus the row id that selects which template row is
	 * overwritten.
	 */
	public void updateTemplate(Template template) {
		updateTemplate(template.getId(), template.getName(), template.getAddress(), template.getCC(), template.getBCC(), 
				template.getSubject(), template.getSubjectAction(), 
				template.getBody(), template.getBodyAction(), template.getBodyExcludeText(), 
				template.getSchedule(), template.getScheduleStartDate(), template.getScheduleNextDate(), 
				template.getIsDefault(), template.getIsMultipart(), template.getPriority(),
				template.getAttachments(), template.getSmtpId(), template.getIsTasker());
	}

	/**
	 * Android's bindString rejects null, so every String argument must be non-null. The
	 * attachments list must also be non-null because syncAttachments iterates it.
	 */
	public int insertTemplate(String name, String address, String cc, String bcc, 
			String subject, String subject_action, 
			String body, String body_action, String body_exclude_text,
			String schedule, String schedule_start_date, String schedule_next_date, 
			String is_default, String is_multipart, String priority, List<TemplateAttachment> attachments, int smtpId,
			String isTasker) {
		String sql = "INSERT INTO " + TABLE_TEMPLATE + "(" 
				+ COLUMN_NAME + ", "
				+ COLUMN_ADDRESS + ", "
				+ COLUMN_CC + ", "
				+ COLUMN_BCC + ", "
				+ COLUMN_SUBJECT + ", "
				+ COLUMN_SUBJECT_ACTION + ", "
				+ COLUMN_BODY + ", "
				+ COLUMN_BODY_ACTION + ", "
				+ COLUMN_BODY_EXCLUDE_TEXT + ", "
				+ COLUMN_SCHEDULE + ", "
				+ COLUMN_SCHEDULE_START_DATE + ", "
				+ COLUMN_SCHEDULE_NEXT_DATE + ", "
				+ COLUMN_IS_DEFAULT + ", "
				+ COLUMN_IS_MULTIPART + ", "
				+ COLUMN_PRIORITY + ", "
				+ COLUMN_SMTP_ID + ", "
				+ COLUMN_IS_TASKER + ") "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// Placeholder positions 1 to 17 follow the column order of the INSERT list above, so a
		// column added to the list needs a bind at the same position.
		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.bindString(1, name);            
		stmt.bindString(2, address);
		stmt.bindString(3, cc);
		stmt.bindString(4, bcc);
		stmt.bindString(5, subject);
		stmt.bindString(6, subject_action);
		stmt.bindString(7, body);
		stmt.bindString(8, body_action);
		stmt.bindString(9, body_exclude_text);
		stmt.bindString(10, schedule);
		stmt.bindString(11, schedule_start_date);
		stmt.bindString(12, schedule_next_date);
		stmt.bindString(13, is_default);
		stmt.bindString(14, is_multipart);
		stmt.bindString(15, priority);
		stmt.bindLong(16, smtpId);
		stmt.bindString(17, isTasker);
		// executeInsert returns the new row's rowid; it is narrowed to int and becomes the
		// template_id for the attachment rows.
		int newId = (int) stmt.executeInsert();
		stmt.close();

		// A fresh template normally has no stored attachments, so each attachment with a negative
		// id or carrying another template's id is inserted under newId. For example, saving a copy
		// of template 3 as new id 9 inserts new rows for its attachments and leaves those of
		// template 3 untouched.
		syncAttachments(newId, attachments);

		return newId;
	}

	/**
	 * Overwrites every column of the row with this id and then reconciles its attachments. The
	 * non-null rule of the insert applies here as well.
	 */
	public void updateTemplate(int id, String name, String address, String cc, String bcc, 
			String subject, String subject_action, 
			String body, String body_action, String body_exclude_text,
			String schedule, String schedule_start_date, String schedule_next_date, 
			String is_default, String is_multipart, String priority, List<TemplateAttachment> attachments, int smtpId,
			String isTasker) {
		String sql = "UPDATE " + TABLE_TEMPLATE + " SET " 
				+ COLUMN_NAME + " = ?, "
				+ COLUMN_ADDRESS + " = ?, "
				+ COLUMN_CC + " = ?, "
				+ COLUMN_BCC + " = ?, "
				+ COLUMN_SUBJECT + " = ?, "
				+ COLUMN_SUBJECT_ACTION + " = ?, "
				+ COLUMN_BODY + " = ?, "
				+ COLUMN_BODY_ACTION + " = ?, "
				+ COLUMN_BODY_EXCLUDE_TEXT + " = ?, "
				+ COLUMN_SCHEDULE + " = ?, "
				+ COLUMN_SCHEDULE_START_DATE + " = ?, "
				+ COLUMN_SCHEDULE_NEXT_DATE + " = ?, "
				+ COLUMN_IS_DEFAULT + " = ?, "
				+ COLUMN_IS_MULTIPART + " = ?, "
				+ COLUMN_PRIORITY + " = ?, "
				+ COLUMN_SMTP_ID + " = ?, "
				+ COLUMN_IS_TASKER + " = ? "
				+ "WHERE " + COLUMN_ID + " = ?";
		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.bindString(1, name);            
		stmt.bindString(2, address);
		stmt.bindString(3, cc);
		stmt.bindString(4, bcc);
		stmt.bindString(5, subject);
		stmt.bindString(6, subject_action);
		stmt.bindString(7, body);
		stmt.bindString(8, body_action);
		stmt.bindString(9, body_exclude_text);
		stmt.bindString(10, schedule);
		stmt.bindString(11, schedule_start_date);
		stmt.bindString(12, schedule_next_date);
		stmt.bindString(13, is_default);
		stmt.bindString(14, is_multipart);
		stmt.bindString(15, priority);
		stmt.bindLong(16, smtpId);
		stmt.bindString(17, isTasker);
		// The row id takes the eighteenth placeholder, the one in the WHERE clause, after the
		// seventeen column values.
		stmt.bindLong(18, id);
		stmt.execute();
		stmt.close();

		syncAttachments(id, attachments);
	}

	/**
	 * No WHERE clause, so every template row, including rows marked is_tasker, gets this SMTP id.
	 */
	public void setAllTemplateSmtp(int smtpId) {
		String sql = "UPDATE " + TABLE_TEMPLATE + " SET " 
				+ COLUMN_SMTP_ID + " = ?";
		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.bindLong(1, smtpId);
		stmt.execute();
		stmt.close();
	}

	/**
	 * Ids below zero mark attachments not yet stored, and these are inserted, as are those stored
	 * for another template (a copy's). Other ids are
	 * updated and struck off the list of stored ids. Any stored ids still left were missing from
	 * the given list and are deleted, so an empty list deletes every stored attachment of the
	 * template.
	 */
	private void syncAttachments(int templateId, List<TemplateAttachment> attachments) {
		// Ids of the attachment rows stored now for this template; whatever is left in this list
		// after the loop gets deleted.
		List<Integer> dbIds = new ArrayList<Integer>();

		for (TemplateAttachment attach : getTemplateAttachments(templateId)) {
			dbIds.add(attach.getId());
		}

		for (TemplateAttachment attach : attachments) {
			// Example for template 2 with stored ids [4, 7] and a list holding {id -1} and {id 4,
			// template 2}: the first is inserted, 4 is updated and struck off, and 7 is deleted
			// after the loop.
			if (attach.getId() < 0 || attach.getTemplateId() != templateId) {
				insertTemplateAttachment(templateId, attach.getName(), attach.getPath());
			} else {
				updateTemplateAttachment(attach.getId(), templateId, attach.getName(), attach.getPath());
				// dbIds.remove is given an index from indexOf because passing the id itself would
				// pick the remove(int index) overload and drop the element at that position. The
				// contains check skips ids that are not among this template's stored rows.
				if (dbIds.contains(attach.getId())) {
					dbIds.remove(dbIds.indexOf(attach.getId()));
				}
			}
		}

		// Deletes run only after the whole list has been matched, so an id struck off by a later
		// list item is never removed by mistake.
		for (int id : dbIds) {
			deleteTemplateAttachment(id);
		}
	}

	/**
	 * The table definitions declare no foreign keys, so the attachment rows are removed here by
	 * template_id after the template row.
	 */
	public void deleteTemplate(int id) {
		String sql = "DELETE FROM " + TABLE_TEMPLATE + " WHERE " + COLUMN_ID + " = ?";
		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.bindLong(1, id);
		stmt.execute();
		stmt.close();

		// Deletes every attachment row whose template_id equals the deleted template's id.
		sql = "DELETE FROM " + TABLE_TEMPLATE_ATTACHMENT + " WHERE " + COLUMN_TEMPLATE_ID + " = ?";
		SQLiteStatement stmtChildren = db.compileStatement(sql);
		stmtChildren.bindLong(1, id);
		stmtChildren.execute();
		stmtChildren.close();
	}

	/**
	 * Returns the new attachment row id narrowed to int. name and path must be non-null for
	 * bindString.
	 */
	public int insertTemplateAttachment(int templateId, String name, String path) {
		String sql = "INSERT INTO " + TABLE_TEMPLATE_ATTACHMENT + "(" 
				+ COLUMN_TEMPLATE_ID + ", "
				+ COLUMN_ATTACHMENT_NAME + ", "
				+ COLUMN_ATTACHMENT_PATH + ") "
				+ "VALUES (?, ?, ?)";
		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.bindLong(1, templateId);            
		stmt.bindString(2, name);
		stmt.bindString(3, path);
		int newId = (int) stmt.executeInsert();
		stmt.close();
		return newId;
	}

	/**
	 * Also rewrites template_id, so the row is moved to whichever template id the caller passes.
	 */
	public void updateTemplateAttachment(int id, int templateId, String name, String path) {
		String sql = "UPDATE " + TABLE_TEMPLATE_ATTACHMENT + " SET " 
				+ COLUMN_TEMPLATE_ID + " = ?, "
				+ COLUMN_ATTACHMENT_NAME + " = ?, "
				+ COLUMN_ATTACHMENT_PATH + " = ? "
				+ "WHERE " + COLUMN_ID + " = ?";
		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.bindLong(1, templateId);            
		stmt.bindString(2, name);
		stmt.bindString(3, path);
		stmt.bindLong(4, id);
		stmt.execute();
		stmt.close();
	}

	public void deleteTemplateAttachment(int id) {
		String sql = "DELETE FROM " + TABLE_TEMPLATE_ATTACHMENT + " WHERE " + COLUMN_ID + " = ?";
		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.bindLong(1, id);
		stmt.execute();
		stmt.close();
	}

	/**
	 * Clears every 'Y' before setting one, so at most one template carries is_default 'Y'. If no
	 * row has this id, no default is left at all.
	 */
	public void setDefaultTemplate(int id) {
		String sql = "UPDATE " + TABLE_TEMPLATE + " SET " 
				+ COLUMN_IS_DEFAULT + " = 'N' "
				+ "WHERE " + COLUMN_IS_DEFAULT + " = 'Y'";
		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.execute();
		stmt.close();

		sql = "UPDATE " + TABLE_TEMPLATE + " SET " 
				+ COLUMN_IS_DEFAULT + " = 'Y' "
				+ "WHERE " + COLUMN_ID + " = ?";
		stmt = db.compileStatement(sql);
		stmt.bindLong(1, id);
		stmt.execute();
		stmt.close();
	}

	/**
	 * When no row matches, the bare Template(context) built first is returned instead of null.
	 * Projection indexes 0 to 17 feed the Template constructor in order, with the id at index 0
	 * and smtp_id at index 16 read as ints.
	 */
	public Template getTemplate(int id) {
		Template template = new Template(context);
		Cursor cursor = db.query(TABLE_TEMPLATE, 
				new String[]{COLUMN_ID, COLUMN_NAME, COLUMN_ADDRESS, COLUMN_CC, COLUMN_BCC, 
				COLUMN_SUBJECT, COLUMN_SUBJECT_ACTION, COLUMN_BODY, COLUMN_BODY_ACTION, 
				COLUMN_BODY_EXCLUDE_TEXT, COLUMN_SCHEDULE, COLUMN_SCHEDULE_START_DATE, 
				COLUMN_SCHEDULE_NEXT_DATE, COLUMN_IS_DEFAULT, COLUMN_IS_MULTIPART, COLUMN_PRIORITY, COLUMN_SMTP_ID, COLUMN_IS_TASKER}, 
				COLUMN_ID + " = " + id, 
				null, null, null, null);
		if (cursor.moveToFirst()) {
			template = new Template(context, cursor.getInt(0), cursor.getString(1), 
					cursor.getString(2), cursor.getString(3), cursor.getString(4),
					cursor.getString(5), cursor.getString(6), cursor.getString(7),
					cursor.getString(8), cursor.getString(9), cursor.getString(10),
					cursor.getString(11), cursor.getString(12), cursor.getString(13),
					cursor.getString(14), cursor.getString(15), cursor.getInt(16),
					cursor.getString(17));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return template;
	}

	/**
	 * Returns only rows whose is_tasker is 'N', ordered by name. Attachment rows are not part of
	 * this query.
	 */
	public List<Template> getTemplates() {
		List<Template> list = new ArrayList<Template>();        
		Cursor cursor = db.query(TABLE_TEMPLATE, 
				new String[]{COLUMN_ID, COLUMN_NAME, COLUMN_ADDRESS, COLUMN_CC, COLUMN_BCC, 
				COLUMN_SUBJECT, COLUMN_SUBJECT_ACTION, COLUMN_BODY, COLUMN_BODY_ACTION, 
				COLUMN_BODY_EXCLUDE_TEXT, COLUMN_SCHEDULE, COLUMN_SCHEDULE_START_DATE, 
				COLUMN_SCHEDULE_NEXT_DATE, COLUMN_IS_DEFAULT, COLUMN_IS_MULTIPART, COLUMN_PRIORITY, COLUMN_SMTP_ID, COLUMN_IS_TASKER}, 
				COLUMN_IS_TASKER + " = 'N'", 
				null, null, null, COLUMN_NAME);
		if (cursor.moveToFirst()) {
	        do {
				list.add(new Template(context, cursor.getInt(0), cursor.getString(1), 
						cursor.getString(2), cursor.getString(3), cursor.getString(4),
						cursor.getString(5), cursor.getString(6), cursor.getString(7),
						cursor.getString(8), cursor.getString(9), cursor.getString(10),
						cursor.getString(11), cursor.getString(12), cursor.getString(13),
						cursor.getString(14), cursor.getString(15), cursor.getInt(16),
						cursor.getString(17)));
	        } while (cursor.moveToNext());           
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	/**
	 * The id is concatenated into the selection. Rows come back in whatever order SQLite returns
	 * them, since no ordering is given.
	 */
	public List<TemplateAttachment> getTemplateAttachments(int templateId) {
		List<TemplateAttachment> list = new ArrayList<TemplateAttachment>();        
		Cursor cursor = db.query(TABLE_TEMPLATE_ATTACHMENT, 
				new String[]{COLUMN_ID, COLUMN_TEMPLATE_ID, COLUMN_ATTACHMENT_NAME, COLUMN_ATTACHMENT_PATH}, 
				COLUMN_TEMPLATE_ID + " = " + templateId, 
				null, null, null, null);
		if (cursor.moveToFirst()) {
	        do {
				list.add(new TemplateAttachment(cursor.getInt(0), cursor.getInt(1), 
						cursor.getString(2), cursor.getString(3)));
	        } while (cursor.moveToNext());           
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	/**
	 * Matches scheduled, non-tasker templates whose schedule_next_date is at or before now. The
	 * comparison is on text, so stored dates must share the fixed-width layout of
	 * DateUtils.getLocalNowString() for text order to follow time order. An empty next date sorts
	 * before any non-empty string and therefore matches.
	 */
	public List<Template> getPastScheduledTemplates() {
		List<Template> list = new ArrayList<Template>();        
		Cursor cursor = db.query(TABLE_TEMPLATE, 
				new String[]{COLUMN_ID, COLUMN_NAME, COLUMN_ADDRESS, COLUMN_CC, COLUMN_BCC, 
				COLUMN_SUBJECT, COLUMN_SUBJECT_ACTION, COLUMN_BODY, COLUMN_BODY_ACTION, 
				COLUMN_BODY_EXCLUDE_TEXT, COLUMN_SCHEDULE, COLUMN_SCHEDULE_START_DATE, 
				COLUMN_SCHEDULE_NEXT_DATE, COLUMN_IS_DEFAULT, COLUMN_IS_MULTIPART, COLUMN_PRIORITY, COLUMN_SMTP_ID, COLUMN_IS_TASKER}, 
				COLUMN_SCHEDULE + " != 'None' AND " + COLUMN_SCHEDULE_NEXT_DATE + " <= '" + DateUtils.getLocalNowString() + "' AND " + COLUMN_IS_TASKER + " = 'N'", 
				null, null, null, COLUMN_NAME);
		if (cursor.moveToFirst()) {
	        do {
				list.add(new Template(context, cursor.getInt(0), cursor.getString(1), 
						cursor.getString(2), cursor.getString(3), cursor.getString(4),
						cursor.getString(5), cursor.getString(6), cursor.getString(7),
						cursor.getString(8), cursor.getString(9), cursor.getString(10),
						cursor.getString(11), cursor.getString(12), cursor.getString(13),
						cursor.getString(14), cursor.getString(15), cursor.getInt(16),
						cursor.getString(17)));
	        } while (cursor.moveToNext());           
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	/**
	 * Ascending text order on schedule_next_date makes the first row the earliest scheduled time.
	 * Unlike getPastScheduledTemplates there is no is_tasker filter here. The result is "" when no
	 * template has a schedule other than 'None'.
	 */
	public String getNextScheduleTime() {
		String nextTime = "";
		Cursor cursor = db.query(TABLE_TEMPLATE, 
				new String[]{COLUMN_SCHEDULE_NEXT_DATE}, 
				COLUMN_SCHEDULE + " != 'None'", 
				null, null, null, COLUMN_SCHEDULE_NEXT_DATE);
		if (cursor.moveToFirst()) {
	        nextTime = cursor.getString(0);
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return nextTime;
	}

	/**
	 * The name is bound as an argument rather than concatenated. String.valueOf turns a null name
	 * into the text "null", which is what then gets searched for.
	 */
	public Boolean templateNameExists(String name) {
		Boolean exists = false;		
		Cursor cursor = db.query(TABLE_TEMPLATE, 
				new String[]{COLUMN_NAME}, 
				COLUMN_NAME + " = ?",
				new String[]{String.valueOf(name)}, null, null, null);
		if (cursor.moveToFirst()) {
			exists = true;
	    }
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return exists;
	}

	/**
	 * Runs only when the garbage collector reclaims this object, and the timing of that is not
	 * guaranteed, so callers should still call closeDatabase themselves.
	 */
	@Override
    protected void finalize() throws Throwable {
        closeDatabase();
        super.finalize();
    }

    /**
     * The isOpen check makes repeated calls harmless. Android's SQLiteDatabase throws
     * IllegalStateException on use after close, so this helper cannot be used again afterwards.
     */
    public void closeDatabase() {
    	if (db.isOpen()) {
    		db.close();
    	}
    }

    /**
     * Rebuilds one table so that it matches upgradeSql while keeping the data in every column the
     * old and new shapes share. The steps run as create-if-missing, read old columns, rename,
     * create new, copy shared columns, fill defaults and drop the old copy, all in one
     * transaction.
     */
    private static void upgradeTable(SQLiteDatabase db, String upgradeSql, String tableName) {

        db.beginTransaction();
    	try {

	    	// Guarantees there is a table to read columns from and to rename, so a table new in
	    	// this version is created empty and then goes through the same steps.
	    	db.execSQL("CREATE TABLE IF NOT EXISTS " + upgradeSql);
	
			// Column names of the table as it stands before the rename.
			List<String> columns = GetColumns(db, tableName);
			
			// Moves the old rows aside under temp_<name> so that the plain table name is free for
			// the new definition.
			db.execSQL("ALTER TABLE " + tableName + " RENAME TO 'temp_"+ tableName + "'");
			
			// create table
			db.execSQL("CREATE TABLE " + upgradeSql);
	
			// get list of columns in new table
			columns.retainAll(GetColumns(db, tableName));
			
			// By this point the old column list has been cut down to names the new table also has,
			// so the copy skips dropped columns. For example, old columns id,name,address copied
			// into a table that adds cc give the list "id,name,address", and cc stays null until
			// the defaults below fill it.
			String cols = join(columns, ",");
			
			// copy data from old table into the new table
			db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", 
					tableName, cols, cols, tableName));
	
			// fill in defaults for columns left null by the copy
	    	if (tableName.equals(TABLE_TEMPLATE) || tableName.equals(TABLE_LOG)) {
	    		// Columns that are new to a table come out of the copy as null, and these
	    		// statements give them non-null values. This matters because the insert and update
	    		// methods bind with bindString, which takes no nulls.
	    		if (tableName.equals(TABLE_TEMPLATE)) {
	    			db.execSQL(String.format("UPDATE %s SET " + COLUMN_CC + " = '' WHERE " + COLUMN_CC + " IS NULL", tableName));
	    			db.execSQL(String.format("UPDATE %s SET " + COLUMN_BCC + " = '' WHERE " + COLUMN_BCC + " IS NULL", tableName));
	    			db.execSQL(String.format("UPDATE %s SET " + COLUMN_SCHEDULE + " = 'None' WHERE " + COLUMN_SCHEDULE + " IS NULL", tableName));
	    			db.execSQL(String.format("UPDATE %s SET " + COLUMN_SCHEDULE_START_DATE + " = '' WHERE " + COLUMN_SCHEDULE_START_DATE + " IS NULL", tableName));
	    			db.execSQL(String.format("UPDATE %s SET " + COLUMN_SCHEDULE_NEXT_DATE + " = '' WHERE " + COLUMN_SCHEDULE_NEXT_DATE + " IS NULL", tableName));
	    			db.execSQL(String.format("UPDATE %s SET " + COLUMN_BODY_EXCLUDE_TEXT + " = '' WHERE " + COLUMN_BODY_EXCLUDE_TEXT + " IS NULL", tableName));
	    			db.execSQL(String.format("UPDATE %s SET " + COLUMN_IS_MULTIPART + " = 'Y' WHERE " + COLUMN_IS_MULTIPART + " IS NULL", tableName));
	    			db.execSQL(String.format("UPDATE %s SET " + COLUMN_PRIORITY + " = '3' WHERE " + COLUMN_PRIORITY + " IS NULL", tableName));
	    			db.execSQL(String.format("UPDATE %s SET " + COLUMN_SMTP_ID + " = 0 WHERE " + COLUMN_SMTP_ID + " IS NULL", tableName));
	    			db.execSQL(String.format("UPDATE %s SET " + COLUMN_IS_TASKER + " = 'N' WHERE " + COLUMN_IS_TASKER + " IS NULL", tableName));
				} else {
	    			db.execSQL(String.format("UPDATE %s SET " + COLUMN_CC + " = '' WHERE " + COLUMN_CC + " IS NULL", tableName));
	    			db.execSQL(String.format("UPDATE %s SET " + COLUMN_BCC + " = '' WHERE " + COLUMN_BCC + " IS NULL", tableName));
	    			db.execSQL(String.format("UPDATE %s SET " + COLUMN_IS_MULTIPART + " = 'Y' WHERE " + COLUMN_IS_MULTIPART + " IS NULL", tableName));
	    			db.execSQL(String.format("UPDATE %s SET " + COLUMN_PRIORITY + " = '3' WHERE " + COLUMN_PRIORITY + " IS NULL", tableName));
	    			db.execSQL(String.format("UPDATE %s SET " + COLUMN_SMTP_ID + " = 0 WHERE " + COLUMN_SMTP_ID + " IS NULL", tableName));
				}
	    	} else if (tableName.equals(TABLE_TEMPLATE_ATTACHMENT) || tableName.equals(TABLE_LOG_ATTACHMENT)) {
				// For attachment rows copied without a name, the stored path doubles as the name.
				db.execSQL(String.format("UPDATE %s SET " + COLUMN_ATTACHMENT_NAME + " = " + COLUMN_ATTACHMENT_PATH + " WHERE " + COLUMN_ATTACHMENT_NAME + " IS NULL", tableName));
	    	}   	
	    	
			db.execSQL("DROP table 'temp_"+ tableName + "'");
	
			// Only a run that reaches this point is committed. Any exception is logged and the
			// transaction rolls back, which also undoes the rename, so the old table stays in
			// place under its own name.
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Utils.LogError(ex);
		} finally {
			db.endTransaction();
		}
		    
    }
    
	/**
	 * Reads column names from the cursor's metadata, so this works even on an empty table; LIMIT 1
	 * keeps the query small. The result is wrapped in an ArrayList because the fixed-size list
	 * from Arrays.asList would reject the removals made by retainAll. Returns null if the query
	 * throws.
	 */
	public static List<String> GetColumns(SQLiteDatabase db, String tableName) {
	    List<String> ar = null;
	    Cursor c = null;
	    try {
	        c = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
	        if (c != null) {
	            ar = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
	        }
	    } catch (Exception e) {
	       Utils.LogError("Failed to get columns for " + tableName, e);
	       e.printStackTrace();
	    } finally {
	        if (c != null)
	        c.close();
	    }
	    return ar;
	}
	
	/**
	 * Example: ["id","name"] joined with "," gives "id,name"; an empty list gives "".
	 */
	public static String join(List<String> list, String delim) {
	    StringBuilder buf = new StringBuilder();
	    int num = list.size();
	    for (int i = 0; i < num; i++) {
	      if (i != 0)
	        buf.append(delim);
	      buf.append(list.get(i));
	    }
	    return buf.toString();
	} 

	/**
	 * Unpacks a LogItem; its attachment list becomes the wanted set of log attachment rows.
	 */
	public int insertLog(LogItem log) {
		return insertLog(log.getAddress(), log.getCC(), log.getBCC(),        	
				log.getSubject(), log.getBody(), log.getIsMultipart(), log.getPriority(), 
				log.getSendDate(), log.getSendResult(), log.getTryCount(), log.getAttachments(), log.getSmtpId());
	}

	public void updateLog(LogItem log) {
		updateLog(log.getId(), log.getAddress(), log.getCC(), log.getBCC(), 
				log.getSubject(), log.getBody(), log.getIsMultipart(), log.getPriority(), 
				log.getSendDate(), log.getSendResult(), log.getTryCount(), log.getAttachments(), log.getSmtpId());
	}

	/**
	 * Every String argument must be non-null for bindString, and attachments must be non-null
	 * because syncLogAttachments iterates it.
	 */
	public int insertLog(String address, String cc, String bcc, 
			String subject, String body, String isMultipart, String priority, String sendDate, String sendResult, 
			int tryCount, List<LogAttachment> attachments, int smtpId) {
		String sql = "INSERT INTO " + TABLE_LOG + "(" 
				+ COLUMN_ADDRESS + ", "
				+ COLUMN_CC + ", "
				+ COLUMN_BCC + ", "
				+ COLUMN_SUBJECT + ", "
				+ COLUMN_BODY + ", "
				+ COLUMN_IS_MULTIPART + ", "
				+ COLUMN_PRIORITY + ", "
				+ COLUMN_SEND_DATE + ", "
				+ COLUMN_SEND_RESULT + ", "
				+ COLUMN_TRY_COUNT + ", "
				+ COLUMN_SMTP_ID + ") "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.bindString(1, address);
		stmt.bindString(2, cc);
		stmt.bindString(3, bcc);
		stmt.bindString(4, subject);
		stmt.bindString(5, body);
		stmt.bindString(6, isMultipart);
		stmt.bindString(7, priority);
		stmt.bindString(8, sendDate);
		stmt.bindString(9, sendResult);
		stmt.bindLong(10, tryCount);
		stmt.bindLong(11, smtpId);
		// The new rowid, narrowed to int, becomes the log_id of the attachment rows written next.
		int newId = (int) stmt.executeInsert();
		stmt.close();

		syncLogAttachments(newId, attachments);
		
		return newId;
	}

	public void updateLog(int id, String address, String cc, String bcc, 
			String subject, String body, String isMultipart, String priority, String sendDate, String sendResult, 
			int tryCount, List<LogAttachment> attachments, int smtpId) {
		String sql = "UPDATE " + TABLE_LOG + " SET " 
				+ COLUMN_ADDRESS + " = ?, "
				+ COLUMN_CC + " = ?, "
				+ COLUMN_BCC + " = ?, "
				+ COLUMN_SUBJECT + " = ?, "
				+ COLUMN_BODY + " = ?, "
				+ COLUMN_IS_MULTIPART + " = ?, "
				+ COLUMN_PRIORITY + " = ?, "
				+ COLUMN_SEND_DATE + " = ?, "
				+ COLUMN_SEND_RESULT + " = ?, "
				+ COLUMN_TRY_COUNT + " = ?, "
				+ COLUMN_SMTP_ID + " = ? "
				+ "WHERE " + COLUMN_ID + " = ?";
		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.bindString(1, address);
		stmt.bindString(2, cc);
		stmt.bindString(3, bcc);
		stmt.bindString(4, subject);
		stmt.bindString(5, body);
		stmt.bindString(6, isMultipart);
		stmt.bindString(7, priority);
		stmt.bindString(8, sendDate);
		stmt.bindString(9, sendResult);
		stmt.bindLong(10, tryCount);
		stmt.bindLong(11, smtpId);
		stmt.bindLong(12, id);
		stmt.execute();
		stmt.close();

		syncLogAttachments(id, attachments);
	}

	/**
	 * Changes only try_count and leaves send_result and the other columns as they are.
	 */
	public void updateLogTryCount(int id, int tryCount) {
		String sql = "UPDATE " + TABLE_LOG + " SET " 
				+ COLUMN_TRY_COUNT + " = ? "
				+ "WHERE " + COLUMN_ID + " = ?";
		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.bindLong(1, tryCount);
		stmt.bindLong(2, id);
		stmt.execute();
		stmt.close();
	}

	/**
	 * Sets the same try_count on every log whose send_result is exactly "Failed" or "Waiting to
	 * Retry", so these literals must match the status text that callers store.
	 */
	public void resetFailedAndWaitingTryCount(int tryCount) {
		String sql = "UPDATE " + TABLE_LOG + " SET " 
				+ COLUMN_TRY_COUNT + " = ? "
				+ "WHERE " + COLUMN_SEND_RESULT + " = ? OR " + COLUMN_SEND_RESULT + " = ?";
		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.bindLong(1, tryCount);
		stmt.bindString(2, "Failed");
		stmt.bindString(3, "Waiting to Retry");
		stmt.execute();
		stmt.close();
	}

	/**
	 * Writes the status and the count together in one statement, unlike calling updateLogStatus
	 * and updateLogTryCount one after the other.
	 */
	public void updateLogStatusAndTryCount(int id, String sendResult, int tryCount) {
		String sql = "UPDATE " + TABLE_LOG + " SET " 
				+ COLUMN_SEND_RESULT + " = ?, "
				+ COLUMN_TRY_COUNT + " = ? "
				+ "WHERE " + COLUMN_ID + " = ?";
		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.bindString(1, sendResult);
		stmt.bindLong(2, tryCount);
		stmt.bindLong(3, id);
		stmt.execute();
		stmt.close();
	}

	public void updateLogStatus(int id, String sendResult) {
		String sql = "UPDATE " + TABLE_LOG + " SET " 
				+ COLUMN_SEND_RESULT + " = ? "
				+ "WHERE " + COLUMN_ID + " = ?";
		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.bindString(1, sendResult);
		stmt.bindLong(2, id);
		stmt.execute();
		stmt.close();
	}

	/**
	 * Same reconcile as syncAttachments, except that only a negative id leads to an insert. A
	 * non-negative id is updated with log_id set to logId, so a row from another log is moved to
	 * this log rather than copied.
	 */
	private void syncLogAttachments(int logId, List<LogAttachment> attachments) {
		List<Integer> dbIds = new ArrayList<Integer>();

		for (LogAttachment attach : getLogAttachments(logId)) {
			dbIds.add(attach.getId());
		}

		for (LogAttachment attach : attachments) {
			if (attach.getId() < 0) {
				insertLogAttachment(logId, attach.getName(), attach.getPath());
			} else {
				updateLogAttachment(attach.getId(), logId, attach.getName(), attach.getPath());
				if (dbIds.contains(attach.getId())) {
					dbIds.remove(dbIds.indexOf(attach.getId()));
				}
			}
		}

		for (int id : dbIds) {
			deleteLogAttachment(id);
		}
	}

	/**
	 * Removes the log row, then its attachment rows by log_id, since no foreign keys are declared.
	 */
	public void deleteLog(int id) {
		String sql = "DELETE FROM " + TABLE_LOG + " WHERE " + COLUMN_ID + " = ?";
		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.bindLong(1, id);
		stmt.execute();
		stmt.close();

		sql = "DELETE FROM " + TABLE_LOG_ATTACHMENT + " WHERE " + COLUMN_LOG_ID + " = ?";
		SQLiteStatement stmtChildren = db.compileStatement(sql);
		stmtChildren.bindLong(1, id);
		stmtChildren.execute();
		stmtChildren.close();
	}

	/**
	 * Returns the new row id narrowed to int. name and path must be non-null.
	 */
	public int insertLogAttachment(int logId, String name, String path) {
		String sql = "INSERT INTO " + TABLE_LOG_ATTACHMENT + "(" 
				+ COLUMN_LOG_ID + ", "
				+ COLUMN_ATTACHMENT_NAME + ", "
				+ COLUMN_ATTACHMENT_PATH + ") "
				+ "VALUES (?, ?, ?)";
		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.bindLong(1, logId);            
		stmt.bindString(2, name);
		stmt.bindString(3, path);
		int newId = (int) stmt.executeInsert();
		stmt.close();
		return newId;
	}

	public void updateLogAttachment(int id, int logId, String name, String path) {
		String sql = "UPDATE " + TABLE_LOG_ATTACHMENT + " SET " 
				+ COLUMN_LOG_ID + " = ?, "
				+ COLUMN_ATTACHMENT_NAME + " = ?, "
				+ COLUMN_ATTACHMENT_PATH + " = ? "
				+ "WHERE " + COLUMN_ID + " = ?";
		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.bindLong(1, logId);            
		stmt.bindString(2, name);
		stmt.bindString(3, path);
		stmt.bindLong(4, id);
		stmt.execute();
		stmt.close();
	}

	public void deleteLogAttachment(int id) {
		String sql = "DELETE FROM " + TABLE_LOG_ATTACHMENT + " WHERE " + COLUMN_ID + " = ?";
		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.bindLong(1, id);
		stmt.execute();
		stmt.close();
	}

	/**
	 * Unlike getTemplate, this returns null when no row has this id. getLogs never returns null,
	 * so the size check is what decides.
	 */
	public LogItem getLog(int id) {
		List<LogItem> logs = getLogs(COLUMN_ID + " = " + id);		
		return logs != null && logs.size() > 0 ? logs.get(0) : null;
	}

	/**
	 * A null selection makes getLogs return every log row, newest send date first.
	 */
	public List<LogItem> getLogs() {
		return getLogs(null);
	}
 
	/**
	 * Also picks up rows still marked 'Sending' whose send_date is below the string from
	 * DateUtils.getUtcNowString(-5), so a send left unfinished past that cutoff is returned along
	 * with the retry rows. The comparison is on text.
	 */
	public List<LogItem> getWaitingToRetryLogs() {
		return getLogs(COLUMN_SEND_RESULT + " = 'Waiting to Retry' OR (" + COLUMN_SEND_RESULT 
				+ " = 'Sending' AND " + COLUMN_SEND_DATE 
				+ " < '" + DateUtils.getUtcNowString(-5) + "')");
	}
	       
	/**
	 * Same cutoff rule as getWaitingToRetryLogs, but paired with 'Failed' instead of 'Waiting to
	 * Retry'.
	 */
	public List<LogItem> getFailedLogs() {
		return getLogs(COLUMN_SEND_RESULT + " = 'Failed' OR (" + COLUMN_SEND_RESULT 
				+ " = 'Sending' AND " + COLUMN_SEND_DATE 
				+ " < '" + DateUtils.getUtcNowString(-5) + "')");
	}
	       
	/**
	 * The union of the two queries above in a single statement.
	 */
	public List<LogItem> getFailedAndWaitingLogs() {
		return getLogs(COLUMN_SEND_RESULT + " IN ('Failed','Waiting to Retry') " 
				+ "OR (" + COLUMN_SEND_RESULT + " = 'Sending' AND " + COLUMN_SEND_DATE 
				+ " < '" + DateUtils.getUtcNowString(-5) + "')");
	}
	       
	/**
	 * whereString is used as raw SQL, and null selects all rows. Ordering by send_date descending
	 * on text puts the newest first only while dates share one fixed-width layout. Attachment rows
	 * are not read here.
	 */
	public List<LogItem> getLogs(String whereString) {
	       List<LogItem> list = new ArrayList<LogItem>();        
	       Cursor cursor = db.query(TABLE_LOG, 
	               new String[]{COLUMN_ID, COLUMN_ADDRESS, COLUMN_CC, COLUMN_BCC,
	                       COLUMN_SUBJECT, COLUMN_BODY, COLUMN_IS_MULTIPART, COLUMN_PRIORITY, 
	                       COLUMN_SEND_DATE, COLUMN_SEND_RESULT, COLUMN_TRY_COUNT, COLUMN_SMTP_ID}, 
	               whereString, 
	               null, null, null, COLUMN_SEND_DATE + " DESC");
	       if (cursor.moveToFirst()) {
	        do {
	               list.add(new LogItem(context, cursor.getInt(0), cursor.getString(1), 
	                       cursor.getString(2), cursor.getString(3), cursor.getString(4),
	                       cursor.getString(5), cursor.getString(6), cursor.getString(7),
	                       cursor.getString(8), cursor.getString(9), cursor.getInt(10),
	                       cursor.getInt(11)));
	        } while (cursor.moveToNext());           
	       }
	       if (cursor != null && !cursor.isClosed()) {
	               cursor.close();
	       }
	       return list;
	}

	/**
	 * Returns the attachment rows stored for one log, in no particular order; syncLogAttachments
	 * uses them as its list of stored ids.
	 */
	public List<LogAttachment> getLogAttachments(int logId) {
		List<LogAttachment> list = new ArrayList<LogAttachment>();        
		Cursor cursor = db.query(TABLE_LOG_ATTACHMENT, 
				new String[]{COLUMN_ID, COLUMN_LOG_ID, COLUMN_ATTACHMENT_NAME, COLUMN_ATTACHMENT_PATH}, 
				COLUMN_LOG_ID + " = " + logId, 
				null, null, null, null);
		if (cursor.moveToFirst()) {
	        do {
	               list.add(new LogAttachment(cursor.getInt(0), cursor.getInt(1),
	                     cursor.getString(2), cursor.getString(3)));
			} while (cursor.moveToNext());           
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;		
	}

	/**
	 * The cutoff is compared as text against send_date.
	 */
	public void purgeLogs(String purgeDate) {
		Utils.LogInfo("Clearing all log items older than " + purgeDate);
        String sql = "DELETE FROM " + TABLE_LOG + " WHERE " + COLUMN_SEND_DATE + " < ?";
        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindString(1, purgeDate);
        stmt.execute();
        stmt.close();

        // Rather than tracking which logs were just deleted, this removes every log attachment
        // whose log_id matches no remaining log, which also clears any orphans left earlier.
        sql = "DELETE FROM " + TABLE_LOG_ATTACHMENT + " WHERE " + COLUMN_LOG_ID + " NOT IN (SELECT " + COLUMN_ID + " FROM " + TABLE_LOG + ")";
        SQLiteStatement stmtChildren = db.compileStatement(sql);
        stmtChildren.execute();
        stmtChildren.close();
	}

	public void purgeAllLogs() {
		// Passes a value in the fourteen-digit yyyyMMddHHmmss layout that sorts above ordinary
		// send dates written in that layout, so those logs are all purged.
		purgeLogs("29991231235959");
	}

	/**
	 * The cutoff is the current local time moved back Constants.LOG_PURGE_DAYS calendar days and
	 * formatted as yyyyMMddHHmmss. For example, a value of 7 keeps the logs sent in the last seven
	 * days.
	 */
	public void purgeLogs() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.DATE, -Constants.LOG_PURGE_DAYS);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		final String purgeDate = dateFormat.format(cal.getTime());
		purgeLogs(purgeDate);
	}

	/**
	 * Booleans are stored as whatever text Utils.getStringFromBoolean produces, and the password
	 * is stored only after SimpleCrypto.encrypt. getSmtp and getSmtps reverse both conversions.
	 * Returns the new row id narrowed to int.
	 */
	public int insertSmtp(SmtpConnection smtp) {
		String sql = "INSERT INTO " + TABLE_SMTP + "(" 
				+ COLUMN_NAME + ", "
				+ COLUMN_HOST + ", "
				+ COLUMN_PORT + ", "
				+ COLUMN_USE_TLS + ", "
				+ COLUMN_USE_SSL + ", "
				+ COLUMN_TRUST_ALL_CERTS + ", "
				+ COLUMN_EMAIL_ADDRESS + ", "
				+ COLUMN_USER_NAME + ", "
				+ COLUMN_PASSWORD + ", "
				+ COLUMN_IS_OAUTH + ") "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.bindString(1, smtp.getName());
		stmt.bindString(2, smtp.getHost());
		stmt.bindLong(3, smtp.getPort());
		stmt.bindString(4, Utils.getStringFromBoolean(smtp.getUseTls()));
		stmt.bindString(5, Utils.getStringFromBoolean(smtp.getUseSsl()));
		stmt.bindString(6, Utils.getStringFromBoolean(smtp.getTrustAllCerts()));
		stmt.bindString(7, smtp.getEmailAddress());
		stmt.bindString(8, smtp.getUserName());
		stmt.bindString(9, SimpleCrypto.encrypt(smtp.getPassword()));
		stmt.bindString(10, Utils.getStringFromBoolean(smtp.getIsOAuth()));
		int newId = (int) stmt.executeInsert();
		stmt.close();

		return newId;
	}

	/**
	 * Rewrites every column of the row with smtp.getId(), including the password, which is
	 * encrypted again from the plain value held in the object.
	 */
	public void updateSmtp(SmtpConnection smtp) {
		String sql = "UPDATE " + TABLE_SMTP + " SET " 
				+ COLUMN_NAME + " = ?, "
				+ COLUMN_HOST + " = ?, " 
				+ COLUMN_PORT + " = ?, " 
				+ COLUMN_USE_TLS + " = ?, " 
				+ COLUMN_USE_SSL + " = ?, " 
				+ COLUMN_TRUST_ALL_CERTS + " = ?, " 
				+ COLUMN_EMAIL_ADDRESS + " = ?, " 
				+ COLUMN_USER_NAME + " = ?, " 
				+ COLUMN_PASSWORD + " = ?, " 
				+ COLUMN_IS_OAUTH + " = ? "
				+ "WHERE " + COLUMN_ID + " = ?";
		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.bindString(1, smtp.getName());
		stmt.bindString(2, smtp.getHost());            
		stmt.bindLong(3, smtp.getPort());
		stmt.bindString(4, Utils.getStringFromBoolean(smtp.getUseTls()));
		stmt.bindString(5, Utils.getStringFromBoolean(smtp.getUseSsl()));
		stmt.bindString(6, Utils.getStringFromBoolean(smtp.getTrustAllCerts()));
		stmt.bindString(7, smtp.getEmailAddress());
		stmt.bindString(8, smtp.getUserName());
		stmt.bindString(9, SimpleCrypto.encrypt(smtp.getPassword()));
		stmt.bindString(10, Utils.getStringFromBoolean(smtp.getIsOAuth()));
		stmt.bindLong(11, smtp.getId());
		stmt.execute();
		stmt.close();
	}

	/**
	 * When no row matches, the empty SmtpConnection built first is returned instead of null. The
	 * password column is decrypted on the way out.
	 */
	public SmtpConnection getSmtp(int id) {
		SmtpConnection smtp = new SmtpConnection();
		Cursor cursor = db.query(TABLE_SMTP, 
				new String[]{COLUMN_ID, COLUMN_NAME, COLUMN_HOST, COLUMN_PORT, 
				COLUMN_USE_TLS, COLUMN_USE_SSL, COLUMN_TRUST_ALL_CERTS, 
				COLUMN_EMAIL_ADDRESS, COLUMN_USER_NAME, COLUMN_PASSWORD, COLUMN_IS_OAUTH}, 
				COLUMN_ID + " = " + id, 
				null, null, null, null);
		if (cursor.moveToFirst()) {
			smtp = new SmtpConnection(cursor.getInt(0), cursor.getString(1), 
					cursor.getString(2), cursor.getInt(3), Utils.getBooleanFromString(cursor.getString(4)),
					Utils.getBooleanFromString(cursor.getString(5)), Utils.getBooleanFromString(cursor.getString(6)),
					cursor.getString(7), cursor.getString(8), 
					SimpleCrypto.decrypt(cursor.getString(9)), Utils.getBooleanFromString(cursor.getString(10)));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return smtp;
	}

	/**
	 * All connections ordered by name, with the same conversions as getSmtp.
	 */
	public List<SmtpConnection> getSmtps() {
		List<SmtpConnection> list = new ArrayList<SmtpConnection>();        
		Cursor cursor = db.query(TABLE_SMTP, 
				new String[]{COLUMN_ID, COLUMN_NAME, COLUMN_HOST, COLUMN_PORT, 
				COLUMN_USE_TLS, COLUMN_USE_SSL, COLUMN_TRUST_ALL_CERTS, 
				COLUMN_EMAIL_ADDRESS, COLUMN_USER_NAME, COLUMN_PASSWORD, COLUMN_IS_OAUTH}, 
				null, 
				null, null, null, COLUMN_NAME);
		if (cursor.moveToFirst()) {
			do {
				list.add(new SmtpConnection(cursor.getInt(0), cursor.getString(1), 
						cursor.getString(2), cursor.getInt(3), Utils.getBooleanFromString(cursor.getString(4)),
						Utils.getBooleanFromString(cursor.getString(5)), Utils.getBooleanFromString(cursor.getString(6)),
						cursor.getString(7), cursor.getString(8), 
						SimpleCrypto.decrypt(cursor.getString(9)), Utils.getBooleanFromString(cursor.getString(10))));
			} while (cursor.moveToNext());           
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	/**
	 * After the delete, templates that referenced this connection are set back to smtp_id 0, the
	 * same value upgradeTable gives templates that lack one.
	 */
	public void deleteSmtp(int id) {
		String sql = "DELETE FROM " + TABLE_SMTP + " WHERE " + COLUMN_ID + " = ?";
		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.bindLong(1, id);
		stmt.execute();
		stmt.close();

        sql = "UPDATE " + TABLE_TEMPLATE + " SET " + COLUMN_SMTP_ID + " = 0 WHERE " + COLUMN_SMTP_ID + " = ?";
        SQLiteStatement updateStmt = db.compileStatement(sql);
        updateStmt.bindLong(1, id);
        updateStmt.execute();
        updateStmt.close();
	}

	/**
	 * Same lookup as templateNameExists but on the smtp table; a null name is searched for as the
	 * text "null".
	 */
	public Boolean smtpNameExists(String name) {
		Boolean exists = false;		
		Cursor cursor = db.query(TABLE_SMTP, 
				new String[]{COLUMN_NAME}, 
				COLUMN_NAME + " = ?",
				new String[]{String.valueOf(name)}, null, null, null);
		if (cursor.moveToFirst()) {
			exists = true;
	    }
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return exists;
	}
	
}
