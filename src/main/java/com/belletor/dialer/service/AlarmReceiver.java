package com.belletor.dialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the memo alarm that MainActivity.startSomeAlarm sets (MainActivity.ALARM_ACTION) and
 * hands its "msg" on to NotificationService, which shows it.
 */
public class AlarmReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, NotificationService.class);
		service.putExtra("msg", intent.getStringExtra("msg"));
		context.startService(service);
	}

}
