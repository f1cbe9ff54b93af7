package com.belletor.dialer.guide;

import android.os.Bundle;
import android.view.View;

import com.belletor.dialer.BaseActivity;
import com.belletor.dialer.R;

/**
 * 第一次使用时的欢迎界面
 */
public class Welcome extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_welcome);
		findViewById(R.id.welcome_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
