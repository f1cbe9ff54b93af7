/*
 * Keeps app-wide static caches of contacts, call logs, grouped SMS conversations, search indexes
 * and per-number attribution text, and fills them. onCreate loads the vibration and voice flags
 * from the "enowitSetting" preferences and publishes the instance in current. dataInitThread
 * builds the contact base list and pinyin index on the caller's thread, then starts three threads
 * that reload the contact list, call logs and SMS groups; once all three reach a three-party
 * CyclicBarrier, the attribution cache is filled and message 10310 goes to the caller's handler.
 * LoadData does the contact and call-log loads in sequence on the calling thread. Attribution text
 * is read through phoneToGs, which setGuishudi fills.
 */
package com.belletor.dialer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.belletor.dialer.manager.ManagerDebug;
import com.belletor.dialer.ui.m.ItemDataCallLogs;
import com.belletor.dialer.ui.m.ItemDataContacts;
import com.belletor.dialer.ui.m.ItemDataSms;
import com.belletor.dialer.ui.mcalllogs.CallLogInfoFromDB;
import com.belletor.dialer.ui.mcalllogs.NotepadDataEx;
import com.belletor.dialer.ui.mcenter.PageCloudMain;
import com.belletor.dialer.ui.mcontacts.ContactInfoFromDB;
import com.belletor.dialer.ui.msms.DBQuerySms;
import com.belletor.dialer.util.NumberAttributionUtil;
import com.belletor.dialer.util.PinyinUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class CrashApplication extends Application {
	/**
	 * Null until onCreate runs.
	 */
	public static CrashApplication current = null;
	public static Map<Long, List<ItemDataContacts>> mDataContactsGroups;
	public static List<ItemDataContacts> contactNameList = new ArrayList<ItemDataContacts>();
	static public boolean isFirstUse = false;
	static public boolean IS_VOICE = false;
	static public boolean IS_SHAKE = true;
	static public boolean IS_IP_OPEN = false;
	static public boolean IS_MOBILE_LISTEN = false;
	static public boolean IS_INIT_LOCAL_COMPLETE = false;
	/**
	 * LoadData and initData replace this list with a new object rather than clearing it, so code
	 * holding the old reference keeps the previous contents.
	 */
	static public List<ItemDataContacts> mDataContactsAll = new ArrayList<ItemDataContacts>();
	public static String STR_CALL_IP_DATA = "";
	public static String STR_CALL_PREFIX = "";
	public static String STR_CALL_AREACODE = "";
	public static String BT_MAC_ADDRESS = "";
	public static boolean LOGIN_STATUS = false;
	public static boolean LOGIN_AUTO = false;
	public static String LOGIN_ACCOUNT = "";
	public static String USER_ACCOUNT = "";
	public static String USER_PSD = "";
	/**
	 * Attribution cache keyed by the exact phone string; numbers shorter than 4 characters are
	 * never stored by setGuishudi.
	 */
	public static HashMap<String, String> phoneToGs = new HashMap<String, String>();
	public static List<NotepadDataEx> mListNotepadData = new ArrayList<NotepadDataEx>();
	public static List<PageCloudMain.ContactInfo> mContactList = new ArrayList<PageCloudMain.ContactInfo>();
	public static List<ItemDataCallLogs> callLogList = new ArrayList<ItemDataCallLogs>();// 所有的通话记录
	public static List<ItemDataSms> SmsLogListAll = new ArrayList<ItemDataSms>();// 所有的短信
	public static List<ItemDataSms> smsLogList = new ArrayList<ItemDataSms>(); // 短信分好组的
	public static HashMap<String, Long> numToContactIdMap = new HashMap<String, Long>();
	public static HashMap<String, String> numToNameMap = new HashMap<String, String>();
	public static HashMap<String, String> nameToPinyinMap = new HashMap<String, String>();
	public static HashMap<String, String> nameToCapLetterMap = new HashMap<String, String>();
	/**
	 * "#" plus each distinct uppercase A–Z initial of contact names, sorted; rebuilt by
	 * initSearchHashMap.
	 */
	public static ArrayList<String> CONTACT_ALPHA = new ArrayList<String>();
	public static HashMap<String, Long> phoneToPhotoIdMap = new HashMap<String, Long>();
	
    public static final int INIT_CONTACT_DATA = 100022;
    
    /**
     * mLocalTotal becomes the row count of the contacts query and mCurLoadIndex counts rows
     * processed, both updated row by row in loadLocalContact.
     */
    public static int mLocalTotal = 1;
    public static int mCurLoadIndex = 0;
    
	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences share = getSharedPreferences("enowitSetting", MODE_PRIVATE); 
		// Both flags default to true when the key is missing, overriding the field initializer of
		// IS_VOICE.
		IS_SHAKE = share.getBoolean("zhengdong", true);
		IS_VOICE = share.getBoolean("voice", true); 
		current = this;
	}
	
	ExecutorService exec;
	Future<Object> loadGuishudiFuture;
	LoadGuishudi loadGuishudi = null;
	LoadGuishudiRunnable loadGuishudiRunnable = null;
	
	public void dataInitThread(final Context context, final Handler handler){
		// Captured here so the barrier action can log the total time across all three loaders.
		final long start = System.currentTimeMillis();
		// The three parties match the three loader threads started in initData. The action runs
		// on whichever loader arrives last, not on the UI thread. A loader that throws still reaches
		// the barrier (in its finally), so the action runs and 10310 is sent.
		final CyclicBarrier cyclicBarrier = new CyclicBarrier(3, new Runnable() {
			public void run() {
				ManagerDebug.debug_for_wh("初始化数据总时间: "+ (System.currentTimeMillis() - start));
				CrashHandler crashHandler = CrashHandler.getInstance();
				crashHandler.init(CrashApplication.this);
				
				// Runs after the call-log loader has reached the barrier, so callLogList holds the
				// fresh call logs here.
				loadGSD();

				if (handler != null) {
					ManagerDebug.debug_for_wh("更新UI   短信长度len:"+ CrashApplication.callLogList.size());
					handler.obtainMessage(10310).sendToTarget();
				}
			}
		});

		initData(context, cyclicBarrier, true);
	}
	
	/**
	 * Groups SMS by phone number into smsLogList, one representative entry per number. smsMapKeys
	 * keeps numbers in order of first appearance, since the HashMap has no order. Example: three
	 * messages from a number with an empty name give one entry named "<number> (3)".
	 */
	public static void InitSmsData(Context context){
		List<String> smsMapKeys = new ArrayList<String>();
		Map<String, List<ItemDataSms>> map = new HashMap<String, List<ItemDataSms>>();
		Map<String, Integer> readMap = new HashMap<String, Integer>();
		
		List<ItemDataSms> tempSmsLogs = new DBQuerySms(context).getSmsLogBaseInfo();

		ManagerDebug.debug_for_wh("DBQuerySms(context).getSmsLogBaseInfo()的个数",tempSmsLogs.size()+"");
		//按电话号码存放到一个HashMap中
		for (ItemDataSms smsLogShowData : tempSmsLogs) {
			// Only the first run of whitespace goes, so "138 0000 1111" becomes "1380000 1111".
			String phoneNumber = smsLogShowData.getPhoneNumber().replaceFirst("\\s+", "");//去掉第一段空白

			List<ItemDataSms> tempSmsLog = map.get(phoneNumber);
			if (tempSmsLog == null) {
				tempSmsLog = new ArrayList<ItemDataSms>();
				smsMapKeys.add(phoneNumber);
				map.put(phoneNumber, tempSmsLog);
			}
			tempSmsLog.add(smsLogShowData);
			
			// Records the id of the first unread message (read == 0) per number; later unread
			// messages do not replace it.
			if (smsLogShowData.getRead() == 0 && readMap.get(phoneNumber) == null){
				readMap.put(phoneNumber, smsLogShowData.getId());
			}
		}

		smsLogList.clear();
		for (String key : smsMapKeys) {
			List<ItemDataSms> slsds = map.get(key);
			// Every list has at least one element, because a list is only created when a message
			// is added to it.
			ItemDataSms tempSmsLog = slsds.get(0);
			
			if(slsds.size() > 1){
				// An empty name falls back to the phone number before the count is appended.
				if(tempSmsLog.getName().equals("")){
					tempSmsLog.setName(tempSmsLog.getPhoneNumber()+" ("+ slsds.size() +")");
				}else{
					tempSmsLog.setName(tempSmsLog.getName()+" ("+ slsds.size() +")");
				}
			}
			
			Integer smsId = readMap.get(key);
			// A conversation with any unread message is shown as unread and takes that message's
			// id.
			if(smsId != null){
				tempSmsLog.setRead(0);
				tempSmsLog.setId(smsId);
			}
			
			smsLogList.add(tempSmsLog);
		}

		// Code 10104 is posted only after smsLogList has been fully rebuilt.
		Message msg = new Message();
		msg.what = 10104;
		MainActivity.SendMessageUI(msg);
	}
	
	/**
	 * Fills mContactList with contacts that have at least one number. Exceptions are swallowed
	 * and IS_INIT_LOCAL_COMPLETE is set even if the query failed.
	 */
	public void loadLocalContact(Context context) {
	    ManagerDebug.debug_for_wh("+++++++++++++加载本地联系人详情Start");
	    long start = System.currentTimeMillis();
		mContactList.clear();
		Cursor allCur = null;
		try {
			// Sorted by display name with the locale's collation.
			allCur = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "display_name COLLATE LOCALIZED ASC");
			if (allCur != null && allCur.moveToFirst()) {
				mLocalTotal = allCur.getCount();
				mCurLoadIndex = 0;
				do {
					mCurLoadIndex++;
					int indexID = allCur.getColumnIndex(ContactsContract.Contacts._ID);
					int indexName = allCur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

					String _mid = allCur.getString(indexID);
					String _name = allCur.getString(indexName);
					String _phone = "";

					// Only contacts flagged with a phone number trigger the per-contact phone
					// query.
					int phoneCount = allCur.getInt(allCur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					if (phoneCount > 0) { // 有电话
						Cursor phonesCur = null;
						try {
							// One extra query per contact with a number, selecting its Phone rows
							// by CONTACT_ID.
							phonesCur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + _mid, null, null);
							if (phonesCur != null && phonesCur.moveToFirst()) {
								do {
									// 遍历所有的电话号码
									String phoneNumber = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
									// Numbers are joined with ";", e.g. two numbers give
									// "111;222".
									if (_phone.equals(""))
										_phone = phoneNumber;
									else
										_phone += ";" + phoneNumber;
								} while (phonesCur.moveToNext());
							}
						} catch (Exception e) {
						} finally {
							if (phonesCur != null && !phonesCur.isClosed()) {
								phonesCur.close();
							}
						}

						if (!_phone.equals("")) {
							String __name = _name;
							// Names over 15 characters keep only their first 15.
							if (_name.length() > 15) {
								__name = _name.substring(0, 15);
							}
							PageCloudMain.ContactInfo contactinfo = new PageCloudMain.ContactInfo();
							contactinfo._name = __name;
							contactinfo._phone = _phone;
							mContactList.add(contactinfo);
						}
					}
				} while (allCur.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (allCur != null && !allCur.isClosed()) {
				allCur.close();
			}
		}
		long end = System.currentTimeMillis();
		ManagerDebug.debug_for_wh("+++++++++++++加载本地联系人详情End, 加载时间："+(end-start));
		IS_INIT_LOCAL_COMPLETE = true;
	}

	public void LoadData(Context context, boolean refreshGsd) {
		synchronized (this) {
			// Loaded first because initSearchHashMap reads mDataContactsAll.
			mDataContactsAll = new ContactInfoFromDB(context).getContactBaseInfo();
			initSearchHashMap();
			List<ItemDataContacts> temp = new ContactInfoFromDB(context).getContactInfo();
			contactNameList.clear();
			contactNameList.addAll(temp);
			
			List<ItemDataCallLogs> temp2 = new CallLogInfoFromDB(context).getCallLogBaseInfo();
			callLogList.clear();
			callLogList.addAll(temp2);
			
            loadGSD();
		}
	}

	/**
	 * Fills phoneToGs for each call-log number; setGuishudi skips numbers that are empty, already
	 * cached or shorter than 4 characters.
	 */
	private void loadGSD() {
		List<String> phones = new ArrayList<String>();
		for (ItemDataContacts i : mDataContactsAll) {
			phones.add(i.getPhoneNumber());
		}
		for (ItemDataCallLogs i : callLogList) {
			phones.add(i.getPhoneNumber());
			setGuishudi(this, i.getPhoneNumber());
		}
	}
	
	/**
	 * The instance lock covers only the synchronous contact load and thread startup; the three
	 * loaders keep running after it is released. Each loader awaits the barrier in its finally, so
	 * every started loader counts toward the three parties.
	 */
	public void initData(final Context context, final CyclicBarrier cyclicBarrier, boolean refreshGsd) {
		synchronized (this) {
		    ManagerDebug.debug_for_wh("===ThreadName:"+Thread.currentThread().getName());
		    long start = System.currentTimeMillis();
			// Built synchronously, so the contact base list and search indexes are ready when
			// initData returns while the other lists arrive later.
			mDataContactsAll = new ContactInfoFromDB(context).getContactBaseInfo();
			initSearchHashMap();
			ManagerDebug.debug_for_wh("初始化所有联系人时间：" + (System.currentTimeMillis() - start));
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						// The lock on contactNameList is held until the barrier trips, that is,
						// until all three loaders arrive and the barrier action finishes.
						synchronized (contactNameList) {
							try {
							    long start = System.currentTimeMillis();
								List<ItemDataContacts> temp = new ContactInfoFromDB(context).getContactInfo();
								contactNameList.clear();
								contactNameList.addAll(temp);
								ManagerDebug.debug_for_wh("初始化联系人：" + (System.currentTimeMillis() - start));
							} finally {
								cyclicBarrier.await();
							}
						}
					}catch (InterruptedException e) {
						e.printStackTrace();
					} catch (BrokenBarrierException e) {
					    e.printStackTrace();
					}
				}
			}).start();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						// Like the contact loader, this holds the callLogList lock through the
						// barrier wait.
						synchronized (callLogList) {
							try {
							    long start = System.currentTimeMillis();
								List<ItemDataCallLogs> temp = new CallLogInfoFromDB(context).getCallLogBaseInfo();
								callLogList.clear();
								callLogList.addAll(temp);
								ManagerDebug.debug_for_wh("初始化通话记录：" + (System.currentTimeMillis() - start));
							} finally {
								cyclicBarrier.await();
							}
						}
					}catch (InterruptedException e) {
						e.printStackTrace();
					} catch (BrokenBarrierException e) {
					    e.printStackTrace();
					}
				}
			}).start();
			// The SMS loader takes no list lock; InitSmsData rebuilds smsLogList on its own.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						try {
						    long start = System.currentTimeMillis();
						    InitSmsData(context);
						    ManagerDebug.debug_for_wh("初始化短信花费：" + (System.currentTimeMillis() - start));
						} finally {
							cyclicBarrier.await();
						}
					}catch (InterruptedException e) {
						e.printStackTrace();
					} catch (BrokenBarrierException e) {
					    e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	private void initSearchHashMap(){
		// Example: initials "b" and "A" yield ["#", "A", "B"]; sorting keeps "#" first because '#'
		// orders before 'A'.
		CONTACT_ALPHA.clear();
		CONTACT_ALPHA.add("#");
		for (ItemDataContacts showData : mDataContactsAll) {
			initPinyinCapAlpha(showData);
			// Appending "#" makes an empty alpha yield "#", which fails the [A-Z] test and is not
			// added twice.
			String cap = (showData.getContactNameAlpha() + "#").substring(0, 1).toUpperCase();
			if (cap.matches("[A-Z]") && !CONTACT_ALPHA.contains(cap)) CONTACT_ALPHA.add(cap);
		}
		Collections.sort(CONTACT_ALPHA);
	}
	
	/**
	 * Computes full pinyin and head-character strings for one contact and stores them on the item
	 * and in the name-keyed maps. When a second head-character string exists, it replaces the
	 * first in nameToCapLetterMap and fills the second alpha fields. Contacts sharing a name
	 * overwrite each other's map entries.
	 */
	private void initPinyinCapAlpha(ItemDataContacts showData){
		String qp = PinyinUtil.getPingYin(showData.getName());
		String[] jp = PinyinUtil.getPinYinHeadChar(showData.getName());
		
		phoneToPhotoIdMap.put(showData.getPhoneNumber(), showData.getPhotoId());
		nameToCapLetterMap.put(showData.getName(), jp[0]);
		nameToPinyinMap.put(showData.getName(), qp);
		showData.setPinYin(qp);
		showData.setContactNameAlpha(jp[0]);
		showData.setAlphaNumber(alpha2Number(jp[0]));
		if(jp.length > 1){
			nameToCapLetterMap.put(showData.getName(), jp[1]);
			showData.setContactNameAlpha2(jp[1]);
			showData.setAlphaNumber2(alpha2Number(jp[1]));
		}
	}
	
	/**
	 * Keypad layout where the index is the digit: "abc" is 2 and "wxyz" is 9. Since the search
	 * stops at the first match, "+" gives "0", "*" gives "11" and "#" gives "12".
	 */
	static String[] zm = {"+","1","abc","def","ghi","jkl","mno","pqrs","tuv","wxyz","+","*","#"};
	/**
	 * Turns letters into keypad digits, e.g. "zs" gives "97". Characters found in no entry, such
	 * as uppercase letters or digits other than 1, are dropped.
	 */
	public static String alpha2Number(String alpha){
		StringBuilder sb = new StringBuilder();
		for (char i : alpha.toCharArray()) {
			for (int index = 0; index < zm.length; index++) {
				String pos = zm[index];
				if(pos.contains(String.valueOf(i))){
					sb.append(index+"");
					break;
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Looks up and caches a number's attribution only when the number is non-empty, not yet cached
	 * and at least 4 characters long.
	 */
	public static void setGuishudi(Context context, String phone) {
		if (TextUtils.isEmpty(phone))
			return;
		if (!phoneToGs.containsKey(phone)) {
			if ((phone == null) || phone.length() < 4)
				return;
			String gsd = NumberAttributionUtil.getInstance(context).getNumberAttribution(phone);//查询号码归属地
			Log.d("加载地址时间：", "" + System.currentTimeMillis());
			phoneToGs.put(phone, gsd);
		}
	}

	/**
	 * A cache miss triggers a lookup whose result is returned but not stored in phoneToGs.
	 */
	public static String getGuishudiFromDb(Context context, String phone) {
		String gsd;
		if (TextUtils.isEmpty(phone))
			return "";
		if (!phoneToGs.containsKey(phone)) {
			gsd = NumberAttributionUtil.getInstance(context).getNumberAttribution(phone);//查询号码归属地
		}
		else{
			gsd = phoneToGs.get(phone);
		}
		return gsd;
	}

	/**
	 * Reads the cache only and returns "" for numbers not yet loaded, without doing a lookup.
	 */
	public static String getGuishudi(Context context, String phone) {
		if (TextUtils.isEmpty(phone))
			return "";
		if (phoneToGs.containsKey(phone)){
			return phoneToGs.get(phone);
		}else{
			return "";
		}
	}
	
	/**
	 * Callable that fills the attribution cache for each number in its list and returns null.
	 */
	public class LoadGuishudi implements Callable{
		private final List<String> contact;
		
		public LoadGuishudi(List<String> contact){
			this.contact = contact;
		}

		@Override
		public Object call() throws Exception {
			for (String i : contact) {
				setGuishudi(CrashApplication.this, i);
			}
			return null;
		}
	}
	
	/**
	 * Fills the attribution cache for its list, checking bcancel before each number. After cancel,
	 * the number in progress completes and the rest are skipped.
	 */
	public class LoadGuishudiRunnable implements Runnable{
		private boolean bcancel = false;
		List<String> phones = null;
		
		LoadGuishudiRunnable(List<String> phones){
			this.phones = phones;
		}

		@Override
		public void run() {
			for (String i : phones) {
				if (bcancel)
					return;
				setGuishudi(CrashApplication.this, i);
			}
		}
		
		public void cancel(){
			bcancel = true;
		}
		
	}

}
