// Stand-in for Google Play services sign-in (not rebuilt here): the members this app calls, no more.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
