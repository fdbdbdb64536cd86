// Stand-in for Google Play services (not rebuilt here): the members this app calls, no more.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
