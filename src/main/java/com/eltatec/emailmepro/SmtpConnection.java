/*
 * Holds the settings of one outgoing mail account: its name, server host and port, TLS, SSL and
 * trust-all-certificates flags, sender address, login name, password and an OAuth flag. An
 * instance is built from explicit values, from empty defaults for a new account, or from a stored
 * row read through DataHelper. The edit screen keeps a getCopy snapshot and compares it with the
 * edited instance through equals to decide whether anything must be written. Because the class is
 * Serializable, an instance can be passed whole as an Intent extra.
 */
package com.eltatec.emailmepro;

import android.content.Context;

import com.eltatec.emailmepro.db.DataHelper;

import java.io.Serializable;

public class SmtpConnection implements Serializable {

    /**
     * Final and set only by the constructors; the edit screen treats 0 as an account not yet
     * stored, which decides between insert and update.
     */
    private final int _id;
    private String _name;
    private String _host;
    private int _port;
    private boolean _useTls;
    private boolean _useSsl;
    private boolean _trustAllCerts;
    private String _emailAddress;
    private String _userName;
    private String _password;
    /**
     * When true, the edit screen hides the server and login controls and stops copying them back
     * from the form.
     */
    private boolean _isOAuth;

    /**
     * Compares the fields in a fixed order and returns false at the first difference, so two
     * instances match only when the id, every string and every flag agree. The string fields call
     * equals on the argument's values, so those must be non-null; the empty constructor sets them
     * to empty strings.
     */
    public Boolean equals(SmtpConnection compareTo) {
        if (compareTo.getId() != _id) {
            return false;
        } else if (!compareTo.getName().equals(_name)) {
            return false;
        } else if (!compareTo.getHost().equals(_host)) {
            return false;
        } else if (compareTo.getPort() != _port) {
            return false;
        } else if (compareTo.getUseTls() != _useTls) {
            return false;
        } else if (compareTo.getUseSsl() != _useSsl) {
            return false;
        } else if (compareTo.getTrustAllCerts() != _trustAllCerts) {
            return false;
        } else if (!compareTo.getEmailAddress().equals(_emailAddress)) {
            return false;
        } else if (!compareTo.getUserName().equals(_userName)) {
            return false;
        } else if (!compareTo.getPassword().equals(_password)) {
            return false;
        } else if (compareTo.getIsOAuth() != _isOAuth) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds a new instance with the same field values; since Strings are immutable, later setter
     * calls on either object leave the other unchanged, which keeps the saved snapshot intact
     * while the form edits the working object.
     */
    public SmtpConnection getCopy() {
        return new SmtpConnection(_id, _name, _host, _port, _useTls, _useSsl, _trustAllCerts, _emailAddress, _userName, _password, _isOAuth);
    }

    public SmtpConnection(int id, String name, String host, int port, boolean useTls, boolean useSsl, boolean trustAllCerts,
                          String emailAddress, String userName, String password, boolean isOAuth) {
        _id = id;
        _name = name;
        _host = host;
        _port = port;
        _useTls = useTls;
        _useSsl = useSsl;
        _trustAllCerts = trustAllCerts;
        _emailAddress = emailAddress;
        _userName = userName;
        _password = password;
        _isOAuth = isOAuth;
    }

    /**
     * Loads a stored account by id: it opens DataHelper, fetches the account, closes the database,
     * and then copies every field from the returned object.
     */
    public SmtpConnection(Context context, int id) {

        DataHelper db = new DataHelper(context);
        SmtpConnection smtp = db.getSmtp(id);
        db.closeDatabase();

        _id = smtp.getId();
        _name = smtp.getName();
        _host = smtp.getHost();
        _port = smtp.getPort();
        _useTls = smtp.getUseTls();
        _useSsl = smtp.getUseSsl();
        _trustAllCerts = smtp.getTrustAllCerts();
        _emailAddress = smtp.getEmailAddress();
        _userName = smtp.getUserName();
        _password = smtp.getPassword();
        _isOAuth = smtp.getIsOAuth();
    }

    /**
     * Starts with id 0, port 0, empty strings and all flags false, so equals and the string
     * getters work before any setter is called.
     */
    public SmtpConnection() {
        _id = 0;
        _name = "";
        _host = "";
        _port = 0;
        _useTls = false;
        _useSsl = false;
        _trustAllCerts = false;
        _emailAddress = "";
        _userName = "";
        _password = "";
        _isOAuth = false;
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getHost() {
        return _host;
    }

    public void setHost(String host) {
        _host = host;
    }

    public int getPort() {
        return _port;
    }

    public void setPort(int port) {
        _port = port;
    }

    public boolean getUseTls() {
        return _useTls;
    }

    public void setUseTls(boolean useTls) {
        _useTls = useTls;
    }

    public boolean getUseSsl() {
        return _useSsl;
    }

    public void setUseSsl(boolean useSsl) {
        _useSsl = useSsl;
    }

    public boolean getTrustAllCerts() {
        return _trustAllCerts;
    }

    public void setTrustAllCerts(boolean trustAllCerts) {
        _trustAllCerts = trustAllCerts;
    }

    public String getEmailAddress() {
        return _emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        _emailAddress = emailAddress;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        _userName = userName;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        _password = password;
    }

    public boolean getIsOAuth() {
        return _isOAuth;
    }

    public void setIsOAuth(boolean isOAuth) {
        _isOAuth = isOAuth;
    }
}
