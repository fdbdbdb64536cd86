/*
 * Holds one email to send, with recipients, subject, body, attachments, multipart flag, priority
 * and SMTP connection id, and converts it to and from text. The message constructor first reads a
 * pipe-delimited keyword format; if the text also parses as JSON, the JSON keys then override
 * those values. toJson writes the JSON form that the same constructor reads back. Attachments are
 * kept as a list but travel as one semicolon-separated string.
 */
package com.eltatec.emailmepro;

import com.eltatec.emailmepro.common.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskerTemplate {
    /**
     * Defaults for any field absent from a parsed message: empty text, id 0, multipart "Y" and
     * priority "3".
     */
    private int _smtpId = 0;
    private String _address = "";
    private String _cc = "";
    private String _bcc = "";
    private String _subject = "";
    private String _body = "";
    private String _isMultipart = "Y";
    private String _priority = "3";
    /**
     * Starts empty; parseAttachmentString replaces the whole list rather than adding to it.
     */
    private List<String> _attachments = new ArrayList<String>();

    public TaskerTemplate() {

    }

    /**
     * Each keyword field runs from its start keyword to the keyword that follows it in a fixed
     * order: address, subject, body, attachment, cc, bcc, is_multipart, smtp_id. For
     * "address=a|subject=s|body=b", body finds no "|attachment=", so it runs to the end and gives
     * "b".
     */
    public TaskerTemplate(String message) {
        _address = getFieldValue(message, "address=", "|subject=");
        _subject = getFieldValue(message, "|subject=", "|body=");
        _body = getFieldValue(message,"|body=", "|attachment=");
        _cc = getFieldValue(message, "|cc=", "|bcc=");
        _bcc = getFieldValue(message, "|bcc=", "|is_multipart=");
        // Trimmed before splitting so that spaces around the whole string do not end up in the
        // first or last path.
        parseAttachmentString(getFieldValue(message, "|attachment=", "|cc=").trim());
        _isMultipart = getFieldValue(message, "|is_multipart=", "|smtp_id=");
        if (_isMultipart.length() == 0) {
            _isMultipart = "Y";
        }
        // smtp_id has no end keyword, so it reads to the end of the message; 0 is passed to
        // getSafeInteger as the fallback value.
        _smtpId = Utils.getSafeInteger(getFieldValue(message, "|smtp_id=", ""), 0);

        try {
            // Keyword text is not valid JSON, so this throws and the catch keeps the keyword
            // values; JSON input instead overrides each field whose key is present.
            JSONObject jObject = new JSONObject(message);
            if (jObject.has("smtpId")) _smtpId = jObject.getInt("smtpId");
            if (jObject.has("address")) _address = jObject.getString("address");
            if (jObject.has("cc")) _cc = jObject.getString("cc");
            if (jObject.has("bcc")) _bcc = jObject.getString("bcc");
            if (jObject.has("subject")) _subject = jObject.getString("subject");
            if (jObject.has("body")) _body = jObject.getString("body");
            if (jObject.has("isMultipart")) _isMultipart = jObject.getString("isMultipart");
            if (jObject.has("priority")) _priority = jObject.getString("priority");
            // The attachments key holds the joined string that toJson writes.
            if (jObject.has("attachments")) parseAttachmentString(jObject.getString("attachments"));
        }
        catch (JSONException ignore) {}
    }

    public int getSmtpId() { return _smtpId; }
    public void setSmtpId(int value) { _smtpId = value; }
    public String getAddress() { return _address; }
    public void setAddress(String value) { _address = value; }
    public String getCC() { return _cc; }
    public void setCC(String value) { _cc = value; }
    public String getBCC() { return _bcc; }
    public void setBCC(String value) { _bcc = value; }
    public String getSubject() { return _subject; }
    public void setSubject(String value) { _subject = value; }
    public String getBody() { return _body; }
    public void setBody(String value) { _body = value; }
    public String getIsMultipart() { return _isMultipart; }
    public void setIsMultipart(String value) { _isMultipart = value; }
    public String getPriority() { return _priority; }
    public void setPriority(String value) { _priority = value; }

    public List<String> getAttachments() {
        return _attachments;
    }

    /**
     * Commas and semicolons both separate paths, and split drops trailing empty entries, so "a,b;"
     * gives [a, b] while an empty string gives one empty entry; the ArrayList wrapper makes the
     * result resizable.
     */
    public void parseAttachmentString(String attachmentString) {
        _attachments = new ArrayList<String>(Arrays.asList(attachmentString.replace(",", ";").split(";")));
    }

    /**
     * Joins the paths with ";" and no trailing separator, the reverse of parseAttachmentString:
     * [a, b] becomes "a;b".
     */
    public String getAttachmentString() {
        List<String> attachments =  getAttachments();
        Utils.LogInfo("attachments.size()=" + attachments.size());
        StringBuilder sb = new StringBuilder();
        for(String file:getAttachments()) {
            if(sb.length()>0)
                sb.append(";");
            sb.append(file);
            Utils.LogInfo("Appended " + file);
        }
        return sb.toString();

    }

    /**
     * Lists each non-empty field among To, CC, BCC, Subject and Body in that order, separated by
     * ", ", for example "To: a, Subject: s". Attachments are left out, and "Blank email" is
     * returned when all five fields are empty.
     */
    public String getDetailText() {
        String result = "";

        if (!_address.equals(""))
            result = "To: " + _address;
        if (!_cc.equals("")) {
            if (result.equals(""))
                result = "CC: " + _cc;
            else
                result += ", CC: " + _cc;
        }
        if (!_bcc.equals("")) {
            if (result.equals(""))
                result = "BCC: " + _bcc;
            else
                result += ", BCC: " + _bcc;
        }
        if (!_subject.equals("")) {
            if (result.equals(""))
                result = "Subject: " + _subject;
            else
                result += ", Subject: " + _subject;
        }
        if (!_body.equals("")) {
            if (result.equals(""))
                result = "Body: " + _body;
            else
                result += ", Body: " + _body;
        }

        if (result.equals(""))
            result = "Blank email";

        return result;
    }

    /**
     * Writes every field under the keys the message constructor checks, so passing this output to
     * that constructor restores these fields.
     */
    public String toJson() {
        JSONObject jObject  = new JSONObject();
        try {
            jObject.put("smtpId", _smtpId);
            jObject.put("address", _address);
            jObject.put("cc", _cc);
            jObject.put("bcc", _bcc);
            jObject.put("subject", _subject);
            jObject.put("body", _body);
            jObject.put("isMultipart", _isMultipart);
            jObject.put("priority", _priority);
            jObject.put("attachments", getAttachmentString());
        }
        catch (JSONException ex) {
            // A failed put is only logged, and the object built so far is still returned.
            Utils.LogError(ex);
        }
        return jObject.toString();
    }

    /**
     * An empty end keyword reads to the end of the message. A missing start keyword gives an empty
     * field. replace strips every occurrence of the start keyword,
     * not only the leading one.
     */
    private String getFieldValue(String message, String startKeyword, String endKeyword) {
        // -1 stands for a keyword that is empty or not found, and it drives the branch choice
        // below.
        int startPos = Utils.isNullOrEmpty(startKeyword) ? -1 : message.indexOf(startKeyword);
        int endPos = Utils.isNullOrEmpty(endKeyword) ? -1 : message.indexOf(endKeyword);
        String result;
        Utils.LogInfo("startKeyword=" + startKeyword);
        Utils.LogInfo("endKeyword=" + endKeyword);
        Utils.LogInfo("startPos=" + startPos);
        Utils.LogInfo("endPos=" + endPos);

        if(startPos == -1 && endPos == -1)
            result = "";
        else if(startPos == -1)
            result = "";
        else if(endPos == -1)
            result = message.substring(startPos).replace(startKeyword, "");
        else
            result = message.substring(startPos, endPos).replace(startKeyword, "");

        Utils.LogInfo("result=" + result);

        return result;
    }

}
