/*
 * Shows the received-SMS dialog layout with no title bar and the soft keyboard kept hidden;
 * initView and onDestroy add nothing more.
 */
package com.belletor.dialer.ui.msms;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.belletor.dialer.R;

public class ActivityRecvSMS extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(
			     WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		// Must run before setContentView, since Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_recv_sms);
		initView();
	}

	private void initView(){
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
