// Stand-in for Google Play services sign-in (not rebuilt here): the device's accounts decide,
// no Google server is asked. An account the device does not hold is refused; any other gets a
// fresh token.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return "token-" + UUID.randomUUID();
            }
        }
        throw new GoogleAuthException("Unknown account: " + accountName);
    }
}
