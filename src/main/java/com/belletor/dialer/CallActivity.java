/*
 * Shows a call screen for the number passed in the "phone" extra, with the contact's name and
 * photo when a contact matches and the "unknown number" string otherwise, plus the number's
 * attribution text. A Handler closes the screen 15 seconds after the views are set up unless the
 * hang-up or close button finishes it first; both buttons cancel that timer and ask the Bluetooth
 * service to hang up. When the activity is destroyed, one call log row is written from the start
 * time recorded in onCreate.
 */
package com.belletor.dialer;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belletor.dialer.manager.ManagerDebug;
import com.belletor.dialer.service.BlueToothService;
import com.belletor.dialer.ui.m.ItemDataContacts;
import com.belletor.dialer.ui.mcontacts.ContactInfoFromDB;

import java.io.InputStream;

public class CallActivity extends Activity implements OnClickListener{ 
	
	View hungup;
	ImageView headImage;
	TextView nameTv,phoneTv,guishudiTv;
	View close;
    /**
     * Wall-clock milliseconds at onCreate; it is both the call log DATE and the base for the
     * logged duration.
     */
    private long callTime;
    private String phone;
    /**
     * Set only after the "phone" extra passes its checks, so an activity that finishes early keeps
     * it null and onDestroy writes no call log.
     */
    private String rpPhone;
    Handler UIHandler;
	static final int EXIT = 10;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before the extra checks, so it is always set by the time onDestroy reads it.
        callTime = System.currentTimeMillis();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.call_layout);
        Intent it = getIntent();
    	if(it == null)
    	{
    		// Finishing here leaves rpPhone null, which makes onDestroy skip the call log insert.
    		finish();
    		return;
    	}
    	phone = it.getStringExtra("phone");
    	if(TextUtils.isEmpty(phone))
    	{
    		finish();
    		return;
    	}
    	
        // Runs before the text fields are filled, because nameTv, phoneTv and guishudiTv stay null
        // until initView finds them.
        initView();
        rpPhone = phone;
        
		ContactInfoFromDB db = new ContactInfoFromDB(this);
    	ItemDataContacts dd = db.getContactInfo(rpPhone);
    	if(dd == null){//联系人不存在的情况处理
    		nameTv.setText(getResources().getString(R.string.moshenghaoma));
    	}else{
    		nameTv.setText(dd.getName());
    		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, dd.getContactId());
    		InputStream input = Contacts.openContactPhotoInputStream(getContentResolver(),
    				uri);
    		Drawable img = Drawable.createFromStream(input, String.valueOf(dd.getContactId()));
    		// The layout's default head image stays whenever no Drawable could be built from the
    		// contact's photo stream.
    		if(img != null)
    			headImage.setImageDrawable(img);
    	}
    	phoneTv.setText(phone);
    	
    	// Uses the cached attribution when phoneToGs has the number and a fresh lookup otherwise.
    	guishudiTv.setText(CrashApplication.getGuishudiFromDb(this, rpPhone));
    }
    private void initView()
    {
    	hungup = this.findViewById(R.id.hungup);

		headImage = (ImageView)this.findViewById(R.id.headImage);
		nameTv = (TextView)this.findViewById(R.id.nameTv);
		phoneTv = (TextView) this.findViewById(R.id.phoneTv);
		close = this.findViewById(R.id.btClose);
		guishudiTv = (TextView) this.findViewById(R.id.guishudiTv);
		
		UIHandler = new Handler(){
    		public void handleMessage(Message msg){
    			switch (msg.what) {
				case EXIT:
					finish();
					break;
				}
    		}
    	};
    	// Auto-closes after 15000 ms: with no button press, finish runs 15 seconds after the
    	// screen is set up.
    	UIHandler.sendEmptyMessageDelayed(EXIT, 15000);
    	
    	hungup.setOnClickListener(this);
    	close.setOnClickListener(this);
    }
    
    @Override
    protected void onDestroy() {
    	// Integer division drops the remainder, so 15999 ms are logged as 15 seconds.
    	long timespan = (System.currentTimeMillis()-callTime)/1000;
    	if (rpPhone != null)
    		insertCallLog(rpPhone, timespan, 6);
    	ManagerDebug.debug_for_wh("插入通话记录：6");
        super.onDestroy();
    }
    
	/**
	 * The first insert stores TYPE as the given numeric type. If the provider throws, the insert
	 * is retried with NEW set to 0. A second failure is swallowed, so this call
	 * never throws out of onDestroy.
	 */
	private void insertCallLog(String number, long time, int type){
		ContentValues values = new ContentValues();
		values.put(Calls.NUMBER, number);
		// DATE is the screen's start time, not the time of the insert.
		values.put(Calls.DATE, callTime);
		values.put(Calls.DURATION, time);
		values.put(Calls.TYPE, type);
		try{
			getContentResolver().insert(Calls.CONTENT_URI, values);
		}catch(Exception e){
			try{
				values.put(Calls.TYPE, type);
				// NEW = 0 marks the retried row as already seen.
				values.put(Calls.NEW, 0);
				getContentResolver().insert(Calls.CONTENT_URI, values);
			}catch(Exception e1){}
		}
	}

	@Override
	public void onClick(View arg0) {
	   switch (arg0.getId()) {
	   case R.id.hungup:
	   // Both buttons fall through to the same hang-up handling.
	   case R.id.btClose:
	       // Cancels the pending auto-close so the delayed EXIT message is not delivered after
	       // this finish.
	       UIHandler.removeMessages(EXIT);
		   BlueToothService.current.OnBtOperateHangUp();
		   this.finish();
		   break;
	}
        
	}
}
