/*
 * Base activity for SMS screens that answers ChatAdapter's edit-user requests by opening
 * NewContactActivity with the phone number and an operator flag of "new" or "update", keeping the
 * last requested number in phoneNum for subclasses.
 */
package com.belletor.dialer.ui.msms;

import android.app.Activity;
import android.content.Intent;

import com.belletor.dialer.ui.mcontacts.NewContactActivity;

public class BaseSmsActivity extends Activity implements ChatAdapter.OnEditUserListener {

	protected String phoneNum = "";

	public void addUser(String phoneNum, String flag) {
		Intent myIntent = new Intent(this, NewContactActivity.class);
		myIntent.putExtra("phone", phoneNum);
		myIntent.putExtra("operator", flag);
		startActivity(myIntent);
	}

	@Override
	public void onEditUser(String phoneNumber, boolean isNew) {
		phoneNum = phoneNumber;
		if (isNew) {
			addUser(phoneNumber, "new");
		} else {
			addUser(phoneNumber, "update");
		}
	}

}
