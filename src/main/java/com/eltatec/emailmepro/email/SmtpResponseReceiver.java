/*
 * Handles each received broadcast by reading its msg string extra inside onReceive.
 */
package com.eltatec.emailmepro.email;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmtpResponseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	intent.getStringExtra("msg");
     }
}
