/*
 * Immutable record of one attachment: its id, the id of its template, a name and a file path, with
 * field-by-field copy and comparison.
 */
package com.eltatec.emailmepro;

public class TemplateAttachment {

    private final int     _id;
    private final int     _templateId;
    private final String  _name;
    private final String  _path;

    public int getId()            { return _id; }
    public int getTemplateId()    { return _templateId; }
    public String getName()       { return _name; }
    public String getPath()       { return _path; }

    public TemplateAttachment getCopy()
    {
        return new TemplateAttachment(_id, _templateId, _name, _path);
    }

    /**
     * Compares all four fields, name included, unlike Template.equals, which skips names; as an
     * overload returning Boolean it is not used by List.equals.
     */
    public Boolean equals(TemplateAttachment attachment)
    {
        if( attachment.getId() != _id )
            return false;
        if( attachment.getTemplateId() != _templateId )
            return false;
        if(!attachment.getName().equals(_name) )
            return false;
        if(!attachment.getPath().equals(_path) )
            return false;

        return true;
    }

    public TemplateAttachment( int id, int templateId, String name, String path )
    {
        _id = id;
        _templateId = templateId;
        _name = name;
        _path = path;
    }
}
