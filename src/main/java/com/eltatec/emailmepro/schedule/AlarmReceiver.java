/*
 * On each broadcast, re-arms the next template alarm and brings the fail-retry alarm in line with
 * waiting logs, keeping one already set.
 */
package com.eltatec.emailmepro.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ScheduleService.startScheduleService(context);
		FailRetryService.startFailRetryService(context, false);
	}
}
