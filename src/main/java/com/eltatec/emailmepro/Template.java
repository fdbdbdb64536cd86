/*
 * Holds one email template's fields in memory, records in _hasChanged whether any change was made,
 * and reads and writes the template through DataHelper. Attachments come from the database on the
 * first getAttachments call unless a constructor supplied them, and getCopy, equals,
 * getAttachmentString and getAttachmentParcelables all go through that call. setNextScheduleDate
 * works out the next send time from the schedule and start date and stores it through its setter,
 * so it also marks the template changed. save inserts when _id is 0 and keeps the id it gets back,
 * so later saves update that row.
 */
package com.eltatec.emailmepro;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.eltatec.emailmepro.common.DateUtils;
import com.eltatec.emailmepro.common.Utils;
import com.eltatec.emailmepro.db.DataHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Template {

    private final Context    _context;
    /**
     * Starts false in every constructor and is set true by a setter whose new value differs from
     * the old one, by setAttachments and by addAttachment; nothing in this class clears it.
     */
    private boolean          _hasChanged;
    /**
     * 0 marks a template not yet stored; save replaces it with the id returned by insertTemplate.
     */
    private int              _id;
    private String           _name;
    private int              _smtpId;
    private String           _address;
    private String           _cc;
    private String           _bcc;
    private String           _subject;
    private String           _subjectAction;
    private String           _body;
    private String           _bodyAction;
    private String           _bodyExcludeText;
    /**
     * setNextScheduleDate recognises "None", "Once", "Hour", "Day", "Week", "Month", "3 Months",
     * "Year" and "Test"; the no-argument constructor starts it at "None".
     */
    private String           _sched;
    private String           _schedStartDate;
    /**
     * Written by setNextScheduleDate as yyyyMMddHHmmss with seconds 00, as a copy of the start
     * date for "Once", or as an empty string when there is no schedule.
     */
    private String           _schedNextDate;
    /**
     * These three flags and the priority are kept as strings; the no-argument constructor sets
     * them to "N", "Y", "3" and "N".
     */
    private String           _isDefault;
    private String           _isMultipart;
    private String           _priority;
    private String           _isTasker;
    /**
     * Null until a constructor, setAttachments or getAttachments fills it; a list passed in is
     * held as given, not copied.
     */
    private List<TemplateAttachment> _attachments;

    public int getId()          { return _id; }
    public String getName()     { return _name; }
    /**
     * Each setter compares with equals before assigning, so setting the same text again leaves
     * _hasChanged as it was; the current value must be non-null for that comparison to run.
     */
    public void setName(String value) { if (!_name.equals(value)) _hasChanged = true; _name = value; }
    public int getSmtpId()     { return _smtpId; }
    public void setSmtpId(int value) { if (_smtpId != value) _hasChanged = true; _smtpId = value; }
    public String getAddress()  { return _address; }
    public void setAddress(String value) { if (!_address.equals(value)) _hasChanged = true; _address = value; }
    public String getCC()       { return _cc; }
    public void setCC(String value) { if (!_cc.equals(value)) _hasChanged = true; _cc = value; }
    public String getBCC()      { return _bcc; }
    public void setBCC(String value) { if (!_bcc.equals(value)) _hasChanged = true; _bcc = value; }
    public String getSubject()  { return _subject; }
    public void setSubject(String value) { if (!_subject.equals(value)) _hasChanged = true; _subject = value; }
    public String getSubjectAction()  { return _subjectAction; }
    public void setSubjectAction(String value) { if (!_subjectAction.equals(value)) _hasChanged = true; _subjectAction = value; }
    public String getBody()     { return _body; }
    public void setBody(String value) { if (!_body.equals(value)) _hasChanged = true; _body = value; }
    public String getBodyAction()  { return _bodyAction; }
    public void setBodyAction(String value) { if (!_bodyAction.equals(value)) _hasChanged = true; _bodyAction = value; }
    public String getBodyExcludeText() { return _bodyExcludeText; }
    public void setBodyExcludeText(String value) { if (!_bodyExcludeText.equals(value)) _hasChanged = true; _bodyExcludeText = value; }
    public String getSchedule()         { return _sched; }
    public void setSchedule(String value) { if (!_sched.equals(value)) _hasChanged = true;  _sched = value; }
    public String getScheduleStartDate()         { return _schedStartDate; }
    public void setScheduleStartDate(String value) { if (!_schedStartDate.equals(value)) _hasChanged = true;  _schedStartDate = value; }
    public String getScheduleNextDate()         { return _schedNextDate; }
    public void setScheduleNextDate(String value) { if (!_schedNextDate.equals(value)) _hasChanged = true;  _schedNextDate = value; }
    public String getIsDefault()         { return _isDefault; }
    public void setIsDefault(String value) { if (!_isDefault.equals(value)) _hasChanged = true;  _isDefault = value; }
    public String getIsMultipart()         { return _isMultipart; }
    public void setIsMultipart(String value) { if (!_isMultipart.equals(value)) _hasChanged = true;  _isMultipart = value; }
    public String getPriority()         { return _priority; }
    public void setPriority(String value) { if (!_priority.equals(value)) _hasChanged = true;  _priority = value; }
    public String getIsTasker()         { return _isTasker; }
    public void setIsTasker(String value) { if (!_isTasker.equals(value)) _hasChanged = true;  _isTasker = value; }
    public List<TemplateAttachment> getAttachments()
    {
        // Loads only once; later calls return the same cached list, so additions from
        // addAttachment or by a caller show up here and the database is not read again.
        if( _attachments == null ) {
            Utils.LogInfo("_attachments is NULL. Getting attachments for " + _id );
            DataHelper dh = new DataHelper(_context);
            _attachments = dh.getTemplateAttachments(_id);
            dh.closeDatabase();
        }

        Utils.LogInfo("Returning " + _attachments.size() + " attachment(s)");
        return _attachments;
    }
    /**
     * Joins the paths with ";" between them and none at the end: paths /a.jpg and /b.pdf give
     * "/a.jpg;/b.pdf", and no attachments give an empty string.
     */
    public String getAttachmentString()
    {
        List<TemplateAttachment> attachments = getAttachments();
        Utils.LogInfo("attachments.size()=" + attachments.size());
        StringBuilder sb = new StringBuilder();
        // This second getAttachments call returns the list cached by the first, so the database is
        // read at most once.
        for( TemplateAttachment a : getAttachments()) {
            if( sb.length() > 0 )
                sb.append(";");
            sb.append(a.getPath());
            Utils.LogInfo("Appended " + a.getPath());
        }
        return sb.toString();
    }
    /**
     * Turns each stored path into a file Uri in list order; the File is built from the path
     * without checking that it exists.
     */
    public List<Uri> getAttachmentParcelables()
    {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for( TemplateAttachment a : getAttachments() ) {
            File fileIn = new File(a.getPath());
            Uri u = Uri.fromFile(fileIn);
            uris.add(u);
        }
        return uris;
    }
    public void setAttachments(List<TemplateAttachment> value)
    {
        // List.equals matches elements with Object.equals, which the equals(TemplateAttachment)
        // overload does not take part in, so lists count as equal only when they hold the same
        // objects in the same order. When no list is loaded yet, the value is taken and marked as
        // a change.
        if(_attachments == null || !_attachments.equals(value)) {
            _hasChanged = true;
            _attachments = value;
        }
    }
    /**
     * Uses _attachments directly rather than getAttachments, so a list must already be loaded or
     * supplied before calling.
     */
    public void addAttachment( String name, String path )
    {
        // New attachments get negative ids below any existing one
        int id = -1;
        // Each pass keeps id below the attachment just seen: with ids 5, -1 and -3, id stays -1
        // after 5, becomes -2 after -1 and -4 after -3, so the new attachment gets -4; with no
        // attachments it gets -1.
        for( TemplateAttachment attach : _attachments ) {
            if( id >= attach.getId() )
                id = attach.getId() - 1;
        }
        _attachments.add( new TemplateAttachment(id, _id, name, path) );
        _hasChanged = true;
    }

    public Boolean hasChanged()
    {
        return _hasChanged;
    }

    /**
     * Lists the non-empty fields in the order To, CC, BCC, Subject, Body with ", " between them,
     * checking whether result is still empty to decide between starting and appending: address a@x
     * and subject Hi give "To: a@x, Subject: Hi".
     */
    public String getDetailText()
    {
        String result = "";
        if( !_address.equals("") ) result = "To: " + _address;
        if( !_cc.equals("") )
            if     ( result.equals("") ) result = "CC: " + _cc;
            else                         result += ", CC: " + _cc;
        if( !_bcc.equals("") )
            if     ( result.equals("") ) result = "BCC: " + _bcc;
            else                         result += ", BCC: " + _bcc;
        if( !_subject.equals("") )
            if     ( result.equals("") ) result = "Subject: " + _subject;
            else                         result += ", Subject: " + _subject;
        if( !_body.equals("") )
            if     ( result.equals("") ) result = "Body: " + _body;
            else                         result += ", Body: " + _body;
        if( result.equals("") ) result = "Blank email";

        return result;
    }

    /**
     * The copy gets its own list of the same attachments, so one added later to this object is not
     * in the copy, and it starts with _hasChanged false.
     */
    public Template getCopy()
    {
        // getAttachments may load the list from the database first; in this constructor smtpId
        // comes after the attachment list.
        return new Template(_context, _id, _name, _address, _cc, _bcc, _subject, _subjectAction, _body, _bodyAction, _bodyExcludeText, _sched, _schedStartDate, _schedNextDate, _isDefault, _isMultipart, _priority, new ArrayList<TemplateAttachment>(getAttachments()), _smtpId, _isTasker);
    }

    /**
     * An overload taking a Template and returning Boolean, so collections and Object.equals
     * callers never use it. Fields are compared in turn and the first difference returns false;
     * other's getters must return non-null strings.
     */
    public Boolean equals(Template other)
    {
        if( other.getId() != _id )
            return false;
        if(!other.getName().equals(_name) )
            return false;
        if( other.getSmtpId() != _smtpId )
            return false;
        if(!other.getAddress().equals(_address) )
            return false;
        if(!other.getCC().equals(_cc) )
            return false;
        if(!other.getBCC().equals(_bcc) )
            return false;
        if(!other.getSubject().equals(_subject) )
            return false;
        if(!other.getSubjectAction().equals(_subjectAction) )
            return false;
        if(!other.getBody().equals(_body) )
            return false;
        if(!other.getBodyAction().equals(_bodyAction) )
            return false;
        if(!other.getBodyExcludeText().equals(_bodyExcludeText) )
            return false;
        if(!other.getSchedule().equals(_sched) )
            return false;
        if(!other.getScheduleStartDate().equals(_schedStartDate) )
            return false;
        if(!other.getScheduleNextDate().equals(_schedNextDate) )
            return false;
        if(!other.getIsDefault().equals(_isDefault) )
            return false;
        if(!other.getIsMultipart().equals(_isMultipart) )
            return false;
        if(!other.getPriority().equals(_priority) )
            return false;
        if(!other.getIsTasker().equals(_isTasker) )
            return false;
        // Calling other.getAttachments() may load that object's list from the database.
        if( other.getAttachments().size() != getAttachments().size() )
            return false;
        // Each of other's attachments must match one here by id, template id and path; names are
        // not compared, one attachment here can match several of other's, and TextUtils.equals
        // lets two null paths match.
        for( TemplateAttachment currAttach : other.getAttachments() ) {
            boolean found = false;
            for( TemplateAttachment oldAttach : getAttachments() ) {
                if( currAttach.getId() == oldAttach.getId() &&
                        currAttach.getTemplateId() == oldAttach.getTemplateId() &&
                        TextUtils.equals(currAttach.getPath(), oldAttach.getPath()) ) {
                    found = true;
                }
            }
            if( !found )
                return false;
        }

        return true;
    }

    /**
     * Reads the stored row as a temporary Template from getTemplate and copies its fields, loading
     * the attachments in the same DataHelper session before it is closed; _hasChanged starts
     * false.
     */
    public Template( Context context, int id )
    {
        DataHelper dh = new DataHelper(context);
        Template t = dh.getTemplate(id);
        _attachments = dh.getTemplateAttachments(id);
        dh.closeDatabase();

        _context = context;
        _id = t.getId();
        _name = t.getName();
        _smtpId = t.getSmtpId();
        _address = t.getAddress();
        _cc = t.getCC();
        _bcc = t.getBCC();
        _subject = t.getSubject();
        _subjectAction = t.getSubjectAction();
        _body = t.getBody();
        _bodyAction = t.getBodyAction();
        _bodyExcludeText = t.getBodyExcludeText();
        _sched = t.getSchedule();
        _schedStartDate = t.getScheduleStartDate();
        _schedNextDate = t.getScheduleNextDate();
        _isDefault = t.getIsDefault();
        _isMultipart = t.getIsMultipart();
        _priority = t.getPriority();
        _isTasker = t.getIsTasker();
    }

    /**
     * Keeps the given list itself, so addAttachment on this object also adds to the caller's list.
     */
    public Template( Context context, int id, String name, String address, String cc, String bcc, String subject, String subjectAction, String body, String bodyAction, String bodyExcludeText, String sched, String schedStartDate, String schedNextDate, String isDefault, String isMultipart, String priority, List<TemplateAttachment> attachments, int smtpId, String isTasker )
    {
        _context = context;
        _id = id;
        _name = name;
        _smtpId = smtpId;
        _address = address;
        _cc = cc;
        _bcc = bcc;
        _subject = subject;
        _subjectAction = subjectAction;
        _body = body;
        _bodyAction = bodyAction;
        _bodyExcludeText = bodyExcludeText;
        _sched = sched;
        _schedStartDate = schedStartDate;
        _schedNextDate = schedNextDate;
        _isDefault = isDefault;
        _isMultipart = isMultipart;
        _priority = priority;
        _isTasker = isTasker;
        _attachments = attachments;
    }

    /**
     * Leaves _attachments null, so the first getAttachments loads them for id from the database.
     */
    public Template( Context context, int id, String name, String address, String cc, String bcc, String subject, String subjectAction, String body, String bodyAction, String bodyExcludeText, String sched, String schedStartDate, String schedNextDate, String isDefault, String isMultipart, String priority, int smtpId, String isTasker )
    {
        _context = context;
        _id = id;
        _name = name;
        _smtpId = smtpId;
        _address = address;
        _cc = cc;
        _bcc = bcc;
        _subject = subject;
        _subjectAction = subjectAction;
        _body = body;
        _bodyAction = bodyAction;
        _bodyExcludeText = bodyExcludeText;
        _sched = sched;
        _schedStartDate = schedStartDate;
        _schedNextDate = schedNextDate;
        _isDefault = isDefault;
        _isMultipart = isMultipart;
        _priority = priority;
        _isTasker = isTasker;
    }

    /**
     * Defaults for a new template: id 0 so save inserts it, empty texts, schedule "None", and
     * _attachments null so the first getAttachments looks up attachments under id 0.
     */
    public Template( Context context )
    {
        _context = context;
        _id = 0;
        _name = "";
        _smtpId = 0;
        _address = "";
        _cc = "";
        _bcc = "";
        _subject = "";
        _subjectAction = "UseWhenBlank";
        _body = "";
        _bodyAction = "UseWhenBlank";
        _bodyExcludeText = "";
        _sched = "None";
        _schedStartDate = "";
        _schedNextDate = "";
        _isDefault = "N";
        _isMultipart = "Y";
        _priority = "3";
        _isTasker = "N";
    }

    public void setNextScheduleDate()
    {
        Utils.LogInfo("Setting next schedule date for template " + getId());
        // No start date or schedule "None" clears the next date, and "Once" copies the start date
        // unchanged; every other schedule parses the start date and computes from it.
        if( getScheduleStartDate().equals("") || getSchedule().equals("None") ) {
            setScheduleNextDate("");
        } else if( getSchedule().equals("Once") ) {
            setScheduleNextDate(getScheduleStartDate());
        } else {
            // The start date is stored first so it can be read back and parsed; the formatted
            // result overwrites it at the end.
            setScheduleNextDate(getScheduleStartDate());

            Date now = new Date();
            Calendar calNow = Calendar.getInstance();
            calNow.setTime(now);
            // Both calendars drop seconds and milliseconds, but checks below compare against now
            // with its seconds, so a time in the current minute counts as past: at 10:47:30 an
            // Hour schedule at minute 47 gives 11:47.
            calNow.set(Calendar.SECOND, 0);
            calNow.set(Calendar.MILLISECOND, 0);

            Date nextDate = DateUtils.convertDateStringToDate(getScheduleNextDate());
            Calendar cal = Calendar.getInstance();
            cal.setTime(nextDate);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // The start's day of month, kept so monthly schedules can return to it after a shorter
            // month.
            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

            // A start date still ahead of the current minute is used as it stands, whatever the
            // schedule.
            if( cal.after(calNow) ) {
                calNow.setTime(cal.getTime());
            } else {
                if( getSchedule().equals("Hour") ) {
                    // Keeps the current hour with the start's minute and moves one hour on if that
                    // has passed: at 10:40 with start minute 15, 10:15 has passed, giving 11:15.
                    calNow.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                    if( calNow.getTime().before(now) )
                        calNow.add(Calendar.HOUR, 1);
                } else if( getSchedule().equals("Day") ) {
                    // HOUR is the 12-hour field, so AM_PM is set with it to copy the start's time
                    // of day.
                    calNow.set(Calendar.HOUR, cal.get(Calendar.HOUR));
                    calNow.set(Calendar.AM_PM, cal.get(Calendar.AM_PM));
                    calNow.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                    if( calNow.getTime().before(now) )
                        calNow.add(Calendar.DAY_OF_MONTH, 1);
                } else if( getSchedule().equals("Week") ) {
                    // Setting DAY_OF_WEEK moves within the calendar's current week, which can land
                    // before now; then seven days are added.
                    calNow.set(Calendar.DAY_OF_WEEK, cal.get(Calendar.DAY_OF_WEEK));
                    calNow.set(Calendar.HOUR, cal.get(Calendar.HOUR));
                    calNow.set(Calendar.AM_PM, cal.get(Calendar.AM_PM));
                    calNow.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                    if( calNow.getTime().before(now) )
                        calNow.add(Calendar.DAY_OF_MONTH, 7);
                } else if( getSchedule().equals("Month")
                        || getSchedule().equals("3 Months")
                        || getSchedule().equals("Year") ) {
                    // If this month has fewer days than the scheduled day, use its last day
                    if( calNow.getActualMaximum(Calendar.DAY_OF_MONTH) < dayOfMonth )
                        calNow.set(Calendar.DAY_OF_MONTH, calNow.getActualMaximum(Calendar.DAY_OF_MONTH));
                    else
                        calNow.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    // With the day chosen, the start's time of day is copied: a start of 31 Jan
                    // 09:00 with now 15 Apr gives 30 Apr 09:00 because April has 30 days, and with
                    // now 5 May gives 31 May 09:00.
                    calNow.set(Calendar.HOUR, cal.get(Calendar.HOUR));
                    calNow.set(Calendar.AM_PM, cal.get(Calendar.AM_PM));
                    calNow.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));

                    // If the current time is past the scheduled time
                    if( calNow.getTime().before(now) ) {
                        // Calendar.add keeps the day where the next month allows it and otherwise
                        // moves it to that month's last day.
                        calNow.add(Calendar.MONTH, 1);
                    }

                    // For 3 month or yearly schedules, advance to a month in step with the start
                    int months = getSchedule().equals("3 Months") ? 3 : getSchedule().equals("Year") ? 12 : 1;
                    // Counts whole months from the start month and steps one month at a time until
                    // the count is a multiple of 3 or 12 (any count for 1): start 10 Jan 08:00 on
                    // "3 Months" with now 20 Feb gives 10 Feb, past, so 10 Mar, then 10 Apr.
                    while( (calNow.get(Calendar.YEAR) * 12 + calNow.get(Calendar.MONTH)
                            - cal.get(Calendar.YEAR) * 12 - cal.get(Calendar.MONTH)) % months != 0 ) {
                        calNow.add(Calendar.MONTH, 1);
                    }

                    // Make sure the day matches the start day
                    if( calNow.get(Calendar.DAY_OF_MONTH) < dayOfMonth ) {
                        // Restores a day cut short by an earlier month: start 31 Jan on "3 Months"
                        // with now 5 Feb in a leap year gives 29 Feb, then 29 Mar and 29 Apr, and
                        // April's 30 days lift it to 30 Apr.
                        if( calNow.getActualMaximum(Calendar.DAY_OF_MONTH) < dayOfMonth )
                            calNow.set(Calendar.DAY_OF_MONTH, calNow.getActualMaximum(Calendar.DAY_OF_MONTH));
                        else
                            calNow.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    }
                } else if( getSchedule().equals("Test") ) {
                    // One minute after the current minute; an unrecognised schedule leaves the
                    // current minute with seconds dropped.
                    calNow.add(Calendar.MINUTE, 1);
                }
            }

            // HH is the 24-hour hour, and seconds are always 00 because both calendars dropped
            // them.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            setScheduleNextDate(dateFormat.format(calNow.getTime()));
        }
        Utils.LogInfo("Next schedule date is " + getScheduleNextDate());
    }

    /**
     * Each call opens and closes its own DataHelper; any id other than 0 updates the existing row.
     */
    public void save()
    {
        DataHelper dh = new DataHelper(_context);
        if( _id == 0 ) {
            _id = dh.insertTemplate(this);
        } else {
            dh.updateTemplate(this);
        }
        dh.closeDatabase();
    }
}
