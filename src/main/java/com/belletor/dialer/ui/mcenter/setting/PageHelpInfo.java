/*
 * Shows only the page_help_info layout, on top of what BaseActivity sets up in onCreate.
 */
package com.belletor.dialer.ui.mcenter.setting;

import android.os.Bundle;

import com.belletor.dialer.BaseActivity;
import com.belletor.dialer.R;

public class PageHelpInfo extends BaseActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_help_info);
	}

}
