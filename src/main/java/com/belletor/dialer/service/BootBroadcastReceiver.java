/*
 * Broadcast receiver whose onReceive is empty, so every intent delivered to it is ignored.
 */
package com.belletor.dialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver{

	public BootBroadcastReceiver(){}
	

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
