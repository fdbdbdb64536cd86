/*
 * Holds one email log attachment: its id, owning log id, file name and path, all fixed at
 * construction. getCopy builds a new instance with the same four values. equals(LogAttachment)
 * matches only when every field is equal.
 */
package com.eltatec.emailmepro;

public class LogAttachment {
    private final int _id;
    private final int _logId;
    private final String _name;
    private final String _path;

    public int getId() {
        return _id;
    }

    public int getLogId() {
        return _logId;
    }

    public String getName() {
        return _name;
    }

    public String getPath() {
        return _path;
    }

    public LogAttachment getCopy() {
        return new LogAttachment(_id, _logId, _name, _path);
    }

    /**
     * Overloads equals for a LogAttachment argument. It needs a non-null argument and non-null
     * names and paths.
     */
    public Boolean equals(LogAttachment attachment) {
        if (attachment.getId() != _id) return false;
        if (attachment.getLogId() != _logId) return false;
        if (!attachment.getName().equals(_name)) return false;
        if (!attachment.getPath().equals(_path)) return false;

        return true;
    }

    public LogAttachment(int id, int logId, String name, String path) {
        _id = id;
        _logId = logId;
        _name = name;
        _path = path;
    }
}
