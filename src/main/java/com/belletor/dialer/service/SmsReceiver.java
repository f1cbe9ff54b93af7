/*
 * Content observer that reacts to SMS changes in one of two ways, chosen by the type given at
 * construction. Type 1 reloads the app-wide SMS data. Type 2 rebuilds the chat list in the given
 * activity for one phone number. Any other type only forwards to the superclass.
 */
package com.belletor.dialer.service;

import android.app.Activity;
import android.database.ContentObserver;
import android.os.Handler;
import android.widget.ListView;

import com.belletor.dialer.CrashApplication;
import com.belletor.dialer.Helper;
import com.belletor.dialer.R;
import com.belletor.dialer.ui.m.ChatEntity;
import com.belletor.dialer.ui.m.ItemDataSms;
import com.belletor.dialer.ui.msms.ChatAdapter;
import com.belletor.dialer.ui.msms.DBQuerySms;
import com.fortysevendeg.android.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SmsReceiver extends ContentObserver{
	private Activity activity;
	private final Integer type;
	private String phoneNum;
	public SmsReceiver(Handler handler,Activity a,Integer t,String num){
		super(handler);
		activity = a;
		type = t;
		phoneNum = num;
	}
	@Override
	public void onChange(boolean selfChange) {
		switch(type.intValue()){
			case 1:
			try{
				CrashApplication.InitSmsData(activity);
			}catch(Exception e){
				
			}
			break;
			case 2:
			// Case 2 touches views directly, so the Handler passed in must deliver on the UI
			// thread. The activity must also hold lv_chat and implement
			// ChatAdapter.OnEditUserListener, or the cast below fails.
			ListView chatListView = (ListView) activity.findViewById(R.id.lv_chat);
			DBQuerySms dBQuerySms = new DBQuerySms(activity);
			List<ItemDataSms> smsLogList = dBQuerySms.getSmsLogBaseInfo("%" + phoneNum + "%", false);
			List<ChatEntity> chatList = new ArrayList<ChatEntity>();
			Iterator<ItemDataSms> itemDataForSms = smsLogList.iterator();
			while(itemDataForSms.hasNext()){
				ItemDataSms data = itemDataForSms.next();
				// Entries of log type 1 go on the left side of the chat, and every other type goes
				// on the right.
				Boolean isLeft = data.getSmsLogType() == 1 ? true : false;
				chatList.add(new ChatEntity(0, data.getSmsLogText(), Helper.getStrDate(data.getSmsLogDate(), null), isLeft));
	        }
			ChatAdapter chatAdapter = new ChatAdapter(activity,chatList);
			chatAdapter.setOnEditUserListener((ChatAdapter.OnEditUserListener) activity);
			chatListView.setAdapter(chatAdapter);
			// Scrolls the list to its final entry.
			chatListView.setSelection(chatListView.getAdapter().getCount()-1);
			break;
			default:
		}
		super.onChange(selfChange);
	}
}
