/*
 * Shows a Bluetooth setup guide screen: one view opens the system Bluetooth settings page and the
 * other closes this screen.
 */
package com.belletor.dialer.guide;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;

import com.belletor.dialer.BaseActivity;
import com.belletor.dialer.R;

/**
 * 用于设置蓝牙的引导界面
 */
public class BluetoothGuide extends BaseActivity {

	private View bluetoothSet;
	private View next;
	/**
	 * Holds the most recently created instance of this screen; it is assigned in onCreate so other
	 * code can reach the activity.
	 */
	public static FragmentActivity bluetooth;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_set_bluetooth);
		bluetooth = this;
		bluetoothSet = findViewById(R.id.set_blue_tooth);
		next = findViewById(R.id.set_bluetooth_next);
		bluetoothSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
			}
		});
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}	
	
	// 屏蔽按键，引导界面只能通过按钮离开
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true marks every key as handled without calling the superclass, so Back never
		// reaches the default handling that would finish the activity.
		return true;
	}
}
