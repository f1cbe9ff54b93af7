package com.belletor.dialer;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.belletor.dialer.service.BlueToothService;
import com.belletor.dialer.ui.m.ItemDataContacts;
import com.belletor.dialer.ui.mcontacts.ContactInfoFromDB;

import java.io.InputStream;

/**
 * 固话来电界面：BlueToothService 收到盒子的来电（A5 30）后打开，号码在 "phone" 里。
 * 显示联系人名字（或陌生号码）、号码和归属地；挂断按钮让盒子挂机，关闭按钮只关界面。
 * 来电记录由 BlueToothService 写入。
 */
public class TelPhoneActivity extends Activity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.call_layout);

		Intent it = getIntent();
		String phone = it == null ? null : it.getStringExtra("phone");
		if (TextUtils.isEmpty(phone)) {
			finish();
			return;
		}

		ImageView headImage = (ImageView) findViewById(R.id.headImage);
		TextView nameTv = (TextView) findViewById(R.id.nameTv);
		TextView phoneTv = (TextView) findViewById(R.id.phoneTv);
		TextView guishudiTv = (TextView) findViewById(R.id.guishudiTv);
		TextView stateTv = (TextView) findViewById(R.id.callStateTv);
		stateTv.setText(R.string.box_call_incoming);

		ItemDataContacts dd = new ContactInfoFromDB(this).getContactInfo(phone);
		if (dd == null) {
			nameTv.setText(getResources().getString(R.string.moshenghaoma));
		} else {
			nameTv.setText(dd.getName());
			Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, dd.getContactId());
			InputStream input = Contacts.openContactPhotoInputStream(getContentResolver(), uri);
			Drawable img = Drawable.createFromStream(input, String.valueOf(dd.getContactId()));
			if (img != null)
				headImage.setImageDrawable(img);
		}
		phoneTv.setText(phone);
		guishudiTv.setText(CrashApplication.getGuishudiFromDb(this, phone));

		findViewById(R.id.hungup).setOnClickListener(this);
		findViewById(R.id.btClose).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hungup:
			if (BlueToothService.current != null) {
				BlueToothService.current.OnBtOperateHangUp();
			}
			finish();
			break;
		case R.id.btClose:
			finish();
			break;
		}
	}
}
