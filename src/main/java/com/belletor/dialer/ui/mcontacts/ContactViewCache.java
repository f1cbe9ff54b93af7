/*
 * Caches the child views of one contact row, finding each view on its first getter call and
 * returning the stored reference after that. This avoids repeated findViewById calls when the same
 * row view is rebound.
 */
package com.belletor.dialer.ui.mcontacts;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belletor.dialer.R;
import com.belletor.dialer.ui.RoundImageView;

public class ContactViewCache {

	/**
	 * All lookups run against this row view, so a cache instance belongs to exactly one inflated
	 * row.
	 */
	private View baseView;
	private TextView name;
	private TextView number;
	private TextView alpha;
	private RoundImageView user_photo;
	private CheckBox cBox;
	private Button btnContactDel;
	private Button btnContactSend;
	private LinearLayout mainItem;
	private View frontView;
	private ImageView audioBtn;
	
	public ContactViewCache(View baseView) {
		this.baseView = baseView;
	}

	public TextView getNameTV() {
		// The lookup runs only while the field is null. If the layout lacks the id, the field
		// stays null and the search is repeated on the next call.
		if (name == null) {
			name = (TextView) baseView.findViewById(R.id.contact_name);
		}
		return name;
	}
	
	public TextView getNumberTV() {
		if (number == null) {
			number = (TextView) baseView.findViewById(R.id.contact_number);
		}
		return number;
	}
	public TextView getAlphaTV() {
		if (alpha == null) {
			alpha = (TextView) baseView.findViewById(R.id.alpha);
		}
		return alpha;
	}
	public RoundImageView getUserPhotoIV() {
		if (user_photo == null) {
			user_photo = (RoundImageView) baseView.findViewById(R.id.user_photo);
		}
		return user_photo;
	}
	
	public CheckBox getcBox() {
		if (cBox == null) {
			cBox = (CheckBox) baseView.findViewById(R.id.sms_contact_cb);
		}
		return cBox;
	}
	
	public Button getBtnContactDel() {
		if (btnContactDel == null) {
			btnContactDel = (Button) baseView.findViewById(R.id.btn_contact_del);
		}
		return btnContactDel;
	}
	
	public Button getBtnContactSend() {
		if (btnContactSend == null) {
			btnContactSend = (Button) baseView.findViewById(R.id.btn_contact_send);
		}
		return btnContactSend;
	}
	
	public LinearLayout getMainItemLayout(){
		if(mainItem == null){
			mainItem = (LinearLayout) baseView.findViewById(R.id.main_item);
		}
		return mainItem;
	}
	
	public View getFrontView(){
		if(frontView == null){
			frontView = baseView.findViewById(R.id.swipelist_frontview);
		}
		return frontView;
	}
}
