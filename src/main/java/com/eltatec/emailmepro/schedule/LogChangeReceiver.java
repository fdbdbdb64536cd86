/*
 * On each broadcast, sets a retry alarm when logs are waiting and none is set, keeps an existing
 * alarm, and cancels the alarm when no logs wait.
 */
package com.eltatec.emailmepro.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eltatec.emailmepro.common.Utils;

public class LogChangeReceiver extends BroadcastReceiver {
	public LogChangeReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Utils.LogInfo("LogChangeReceiver called");
		
		FailRetryService.startFailRetryService(context, false);
	}
}
