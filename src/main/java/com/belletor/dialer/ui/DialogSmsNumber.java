/*
 * Full-width dialog pinned to the bottom of the screen that shows the dialog_sms_number layout.
 * getNumberTextView exposes its txtNumber view so callers can set the number text.
 */
package com.belletor.dialer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import com.belletor.dialer.R;

public class DialogSmsNumber extends AlertDialog {
	private Window window;

	public DialogSmsNumber(Context context) {
        super(context, R.style.dialogLoading);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_sms_number);
		window = getWindow();
		// getNumberTextView needs onCreate to have run first.
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.BOTTOM);
	}
	
	public TextView getNumberTextView(){
		return (TextView) window.findViewById(R.id.txtNumber);
	}

}
