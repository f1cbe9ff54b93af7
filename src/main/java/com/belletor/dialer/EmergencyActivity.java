package com.belletor.dialer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * 紧急呼叫界面: what the dial pad's memory key opens. Each button calls its number (110, 119, 120)
 * as the mobile call button calls, and the screen closes.
 */
public class EmergencyActivity extends Activity implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emergency_call);
		findViewById(R.id.emergency_110).setOnClickListener(this);
		findViewById(R.id.emergency_119).setOnClickListener(this);
		findViewById(R.id.emergency_120).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + v.getTag())));
		finish();
	}
}
