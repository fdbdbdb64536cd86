/*
 * Represents one logged email: its recipients, subject, body, multipart flag, priority, send date,
 * result, try count, SMTP id and attachments. Attachments are read from DataHelper by log id on
 * the first getAttachments call when none were supplied, and are cached after that. The formatting
 * methods and equals call getAttachments, so they may open the database. The getTitleText and
 * getDetailText text helpers build display strings from the stored fields.
 */
package com.eltatec.emailmepro;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.eltatec.emailmepro.common.DateUtils;
import com.eltatec.emailmepro.db.DataHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static android.text.format.DateUtils.FORMAT_ABBREV_ALL;
import static android.text.format.DateUtils.FORMAT_SHOW_DATE;
import static android.text.format.DateUtils.FORMAT_SHOW_TIME;
import static android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY;

public class LogItem {
    /**
     * Used to open DataHelper for the attachment load and to format dates in getTitleText.
     */
    private final Context _context;
    private final int _id;
    private String _address;
    private String _cc;
    private String _bcc;
    private int _smtpId;
    private String _subject;
    private String _body;
    private String _isMultipart;
    private String _priority;
    private String _sendDate;
    private String _sendResult;
    private int _tryCount;
    /**
     * Null means not yet loaded; getAttachments fills it on first use.
     */
    private List<LogAttachment> _attachments;

    public int getId() {
        return _id;
    }

    public String getAddress() {
        return _address;
    }

    public String getCC() {
        return _cc;
    }

    public String getBCC() {
        return _bcc;
    }

    public int getSmtpId() {
        return _smtpId;
    }

    public void setSmtpId(int value) {
        _smtpId = value;
    }

    public void setAddress(String value) {
        _address = value;
    }

    public String getSubject() {
        return _subject;
    }

    public void setSubject(String value) {
        _subject = value;
    }

    public String getBody() {
        return _body;
    }

    public void setBody(String value) {
        _body = value;
    }

    public String getIsMultipart() {
        return _isMultipart;
    }

    public void setIsMultipart(String value) {
        _isMultipart = value;
    }

    public String getPriority() {
        return _priority;
    }

    public void setPriority(String value) {
        _priority = value;
    }

    public String getSendDate() {
        return _sendDate;
    }

    public void setSendDate(String value) {
        _sendDate = value;
    }

    public String getSendResult() {
        return _sendResult;
    }

    public void setSendResult(String value) {
        _sendResult = value;
    }

    public int getTryCount() {
        return _tryCount;
    }

    public void setTryCount(int value) {
        _tryCount = value;
    }

    /**
     * Loads from the database only while the field is null. Later calls return the same cached
     * list, including any items added through addAttachment.
     */
    public List<LogAttachment> getAttachments() {
        if (_attachments == null) {
            DataHelper dh = new DataHelper(_context);
            _attachments = dh.getLogAttachments(_id);
            dh.closeDatabase();
        }

        return _attachments;
    }

    /**
     * Collects the path of each attachment in list order; it triggers the lazy load if needed.
     */
    public ArrayList<String> getAttachmentPaths() {
        ArrayList<String> list = new ArrayList<String>();
        for (LogAttachment attachment : getAttachments()) {
            list.add(attachment.getPath());
        }
        return list;
    }

    /**
     * Builds file URIs from the stored paths with Uri.fromFile, keeping attachment order.
     */
    public List<Uri> getAttachmentParcelables() {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (LogAttachment attachment : getAttachments()) {
            File fileIn = new File(attachment.getPath());
            Uri u = Uri.fromFile(fileIn);
            uris.add(u);
        }
        return uris;
    }

    public void setAttachments(List<LogAttachment> value) {
        //If it's different, replace it.
        if (_attachments == null || !_attachments.equals(value)) {
            _attachments = value;
        }
    }

    public void addAttachment(String name, String path) {
        // Gives each new attachment an id below every existing one, so unsaved entries get
        // negative ids. For ids 5, -1 and -3 the loop moves -1 to -2, then -4. With only positive
        // ids the result stays -1. This reads _attachments directly, so the list must already be
        // loaded or set.
        int id = -1;
        //Find the lowest id in attachments.
        for (LogAttachment attach : _attachments) {
            if (id >= attach.getId()) {
                id = attach.getId() - 1;
            }
        }
        //Create the attachment using the lowest id less one.
        _attachments.add(new LogAttachment(id, _id, name, path));
    }

    public String getTitleText() {
        // Both strings come from the same send date converted to milliseconds. They are formatted
        // with abbreviations, one as time only and one as date with weekday.
        String timeDisplay = android.text.format.DateUtils.formatDateTime(_context, DateUtils.convertDateStringToLong(getSendDate()), FORMAT_SHOW_TIME | FORMAT_ABBREV_ALL);
        String dateDisplay = android.text.format.DateUtils.formatDateTime(_context, DateUtils.convertDateStringToLong(getSendDate()), FORMAT_SHOW_DATE | FORMAT_SHOW_WEEKDAY | FORMAT_ABBREV_ALL);
        return dateDisplay + " @ " + timeDisplay;
    }

    /**
     * Returns just the details of the log item (in one string).
     */
    //ListView list view display formatter.
    public String getDetailText() {
        String result = "";

        if (!_address.equals("")) {
            result = "To: " + _address;
        }
        if (!_cc.equals("")) {
            if (result.equals("")) {
                result = "CC: " + _cc;
            } else {
                result = result + ", CC: " + _cc;
            }
        }
        if (!_bcc.equals("")) {
            if (result.equals("")) {
                result = "BCC: " + _bcc;
            } else {
                result = result + ", BCC: " + _bcc;
            }
        }
        if (!_subject.equals("")) {
            if (result.equals("")) {
                result = "Subject: " + _subject;
            } else {
                result = result + ", Subject: " + _subject;
            }
        }
        if (!_body.equals("")) {
            if (result.equals("")) {
                result = "Body: " + _body;
            } else {
                result = result + ", Body: " + _body;
            }
        }
        // One attachment uses the singular "1 attachment"; zero adds nothing.
        if (getAttachments().size() == 1) {
            if (result.equals("")) {
                result = "1 attachment";
            } else {
                result = result + ", " + "1 attachment";
            }
        } else if (getAttachments().size() > 1) {
            if (result.equals("")) {
                result = getAttachments().size() + " attachments";
            } else {
                result = result + ", " + getAttachments().size() + " attachments";
            }
        }

        // Returned only when every field is empty and there are no attachments.
        if (result.equals("")) {
            result = "Blank email";
        }

        return result;
    }

    public LogItem getCopy() {
        return new LogItem(_context, _id, _address, _cc, _bcc, _subject, _body, _isMultipart, _priority, _sendDate, _sendResult, _tryCount, _attachments, _smtpId);
    }

    /**
     * Compares every scalar field first, using String.equals, so the text fields of both items
     * must be non-null. Attachments count as equal when the counts match and each of the other
     * item's attachments has one here with the same id and path. Names are not compared.
     */
    public Boolean equals(LogItem other) {
        if (other.getId() != _id) return false;
        if (other.getSmtpId() != _smtpId) return false;
        if (!other.getAddress().equals(_address)) return false;
        if (!other.getCC().equals(_cc)) return false;
        if (!other.getBCC().equals(_bcc)) return false;
        if (!other.getSubject().equals(_subject)) return false;
        if (!other.getBody().equals(_body)) return false;
        if (!other.getIsMultipart().equals(_isMultipart)) return false;
        if (!other.getPriority().equals(_priority)) return false;
        if (!other.getSendDate().equals(_sendDate)) return false;
        if (!other.getSendResult().equals(_sendResult)) return false;
        if (other.getTryCount() != _tryCount) return false;

        //Compare the attachment counts, then check each attachment has a match.
        if (other.getAttachments().size() == getAttachments().size()) {
            for (LogAttachment attachment : other.getAttachments()) {
                boolean exists = false;
                for (LogAttachment myAttachment : getAttachments()) {
                    if (attachment.getId() == myAttachment.getId() && TextUtils.equals(attachment.getPath(), myAttachment.getPath())) {
                        exists = true;
                    }
                }
                if (!exists) {
                    return false;
                }
            }

        } else {
            return false;
        }

        return true;
    }

    /**
     * Uses the given attachment list as is, so getAttachments never queries the database while it
     * is non-null.
     */
    public LogItem(Context context, int id, String address, String cc, String bcc, String subject, String body, String isMultipart, String priority, String sendDate, String sendResult, int tryCount, List<LogAttachment> attachments, int smtpId) {
        _context = context;
        _id = id;
        _smtpId = smtpId;
        _address = address;
        _cc = cc;
        _bcc = bcc;
        _subject = subject;
        _body = body;
        _isMultipart = isMultipart;
        _priority = priority;
        _sendDate = sendDate;
        _sendResult = sendResult;
        _tryCount = tryCount;
        _attachments = attachments;
    }

    /**
     * Leaves attachments null, so they are loaded by log id on first access.
     */
    public LogItem(Context context, int id, String address, String cc, String bcc, String subject, String body, String isMultipart, String priority, String sendDate, String sendResult, int tryCount, int smtpId) {
        _context = context;
        _id = id;
        _smtpId = smtpId;
        _address = address;
        _cc = cc;
        _bcc = bcc;
        _subject = subject;
        _body = body;
        _isMultipart = isMultipart;
        _priority = priority;
        _sendDate = sendDate;
        _sendResult = sendResult;
        _tryCount = tryCount;
        _attachments = null;
    }

    /**
     * Creates an empty entry with id 0, SMTP id 0, multipart "Y", priority "3" and empty strings,
     * which getDetailText shows as "Blank email".
     */
    public LogItem(Context context) {
        _context = context;
        _id = 0;
        _smtpId = 0;
        _address = "";
        _cc = "";
        _bcc = "";
        _subject = "";
        _body = "";
        _isMultipart = "Y";
        _priority = "3";
        _sendDate = "";
        _sendResult = "";
        _tryCount = 0;
        _attachments = null;
    }
}
