// Stand-in for Google Play services sign-in (not rebuilt here): the members this app calls, no more.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    /** The screen that lets the user resolve the problem. */
    public Intent getIntent() {
        return mIntent;
    }
}
