/*
 * Reads the device call log through the ContentResolver and turns it into display rows for a
 * call-log list. getCallLogBaseInfo queries newest-first, strips dialing prefixes with
 * removePrefix, and passes the rows to groupCallLog. groupCallLog folds runs of adjacent entries
 * into one row and fills in name, pinyin, initials, contact ID and photo ID from
 * CrashApplication's static maps. It also attaches notepads from
 * CrashApplication.mListNotepadData, so those maps and that list must be filled before grouping.
 * getCallLogsByPhone returns ungrouped rows with durations, and deleteCallLogs removes rows by ID.
 */
package com.belletor.dialer.ui.mcalllogs;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.Log;

import com.belletor.dialer.CrashApplication;
import com.belletor.dialer.ui.m.ItemDataCallLogs;
import com.belletor.dialer.util.PinyinUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import junit.framework.Assert;

public class CallLogInfoFromDB extends ContextWrapper{
	private ContentResolver contentResolver;
	private static String TAG = "db_log";
	//需要过滤掉的前缀,通讯录里不包含前缀
	private static List<String> STATIC_PREFIX = new ArrayList<String>();
	static {
		STATIC_PREFIX.add("17951");
		STATIC_PREFIX.add("17909");
		STATIC_PREFIX.add("17911");
		STATIC_PREFIX.add("10193");
		STATIC_PREFIX.add("12593");
	}
	
	/**
	 * Entries are regular expressions passed to replaceFirst, so the plus sign is escaped.
	 */
	static List<String> REG_STATIC_PREFIX = new ArrayList<String>();
	static {
		REG_STATIC_PREFIX.add("\\+86");
	}
	public CallLogInfoFromDB(Context base) {
		super(base);
		// The resolver comes from the wrapped base context and is shared by both query methods.
		contentResolver = this.getContentResolver();
	
	}
	
	/**
	 * 获取通话记录的基本信息
	 * @return
	 */
	public List<ItemDataCallLogs> getCallLogBaseInfo(){
		List<ItemDataCallLogs> list_ShowData= new ArrayList<ItemDataCallLogs>();
		Cursor cursor = null;
		// On API 14 and later IS_READ sits at column 3, which pushes _ID to column 4; the id reads
		// below depend on this order.
		String[] projection;
		//当前系统版本号,14和14以前的版本字段不一样.
		int currentapiVersion = Build.VERSION.SDK_INT;
		if(currentapiVersion<Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			projection= new String[] { CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE ,CallLog.Calls._ID,};
		}else {
			projection= new String[] { CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE , CallLog.Calls.IS_READ ,CallLog.Calls._ID,};
		}
		
		try {
			// Sorting newest-first lets groupCallLog merge adjacent rows of the same number.
			cursor = contentResolver.query( CallLog.Calls.CONTENT_URI,projection,null,null, "date DESC");
			if(cursor != null) {
				int count = 0;
				// moveToNext runs before the count test, and count only grows for rows with a
				// number, so at most 500 numbered rows are kept.
				while(cursor.moveToNext() && (count< 500) ) {
					ItemDataCallLogs itemData = new ItemDataCallLogs();
					String phone = cursor.getString(0);
					int type = cursor.getInt(1);
					long date = cursor.getLong(2);
					// When the numeric type reads as 0, the column is read as text: "out" gives 6,
					// "in" gives 5, "not" gives 7, and any other text leaves 0.
					if(type == 0) {
						String typeString = cursor.getString(1);
						if(typeString.equals("out")) {
							type = 6;
						}else if(typeString.equals("in")) {
							type = 5;
						}else if(typeString.equals("not")) {
							type = 7;
						}
					}
					if (phone != null) {
						// Prefix removal runs before whitespace removal, so a prefix is only
						// matched at the raw start of the string.
						phone = removePrefix(phone).replaceAll("\\s+", "");
					}
					if(currentapiVersion <Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						int id = cursor.getInt(3);
						itemData.setCallDate(date);
						itemData.setCallLogType(type);
						itemData.setPhoneNumber(phone);
						itemData.setIsRead(1);
						itemData.setId(id);
					}else {
						int id = cursor.getInt(4);
						itemData.setCallDate(date);
						itemData.setCallLogType(type);
						itemData.setPhoneNumber(phone);
						itemData.setIsRead(1);
						itemData.setId(id);
					}
					// Rows without a number are built but dropped, and they do not count toward
					// the 500 limit.
					if(phone != null){
						list_ShowData.add(itemData);
						count++;
					}
				}
			}
			// 断言，查看list_ShowData是否为空
			Assert.assertNotNull(list_ShowData);
			
			// 合并相同类型的通话记录
			list_ShowData = groupCallLog(list_ShowData);
			
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return list_ShowData;
	}

	/**
	 * 删除手机号码前缀(常量前缀只删其一,否则删除+86),不含前缀的手机号码返回原号码
	 * @param phoneNumber
	 * @return
	 */
	public static String removePrefix(String phoneNumber){
		// Only the first matching constant prefix is removed, and the method returns at once, so
		// "+86" is not also stripped; for example "17951" followed by "123" returns "123".
		for(String prefix : STATIC_PREFIX){
			if (phoneNumber.startsWith(prefix)){
				phoneNumber = phoneNumber.replaceFirst(prefix,"");
				return phoneNumber;
			}
		}
		for(String regPrefix : REG_STATIC_PREFIX) {
			// With no constant prefix matched, the first "+86" found in the string is removed, and
			// the rest of the string is kept.
			phoneNumber = phoneNumber.replaceFirst(regPrefix,"");
		}
		return phoneNumber;
	}
	  
	//合并同一类通话记录(连续的同一号码、同一类型、同一日期的记录合并成一条)
	public List<ItemDataCallLogs> groupCallLog(List<ItemDataCallLogs> list){
		if(list.size() == 0){
			return list;//出错处理
		}
		List<ItemDataCallLogs> groups = new ArrayList<ItemDataCallLogs>();//记录合并后的数据
		// The starting group has no phone number, so the first item never merges and always opens
		// a new group.
		ItemDataCallLogs group = new ItemDataCallLogs();//用于记录相同类型日志的最后一个
		/*遍历list,将list中属性值相同的数据合并到groups中*/
		for(ItemDataCallLogs item: list){
			boolean isSameDate = false;
			//因为通话记录同一号码的属性是连续的,相邻的数据如果属性相同，就将两条数据合并到groups中
			boolean isSamePeople,isSameType;
			String itemPhone,groupPhone;
			itemPhone = item.getPhoneNumber();
			groupPhone = group.getPhoneNumber();
			if(itemPhone == null || groupPhone == null){
				isSamePeople = false;
			}else{
				isSamePeople = itemPhone.equals(groupPhone) ? true : false;
			}
			isSameType    = item.getCallLogType() == group.getCallLogType() ? true : false;
			if(isSameType == true){
				// The day is compared with its year, so the same day of another month or year differs.
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(item.getCallDate());//传进来的毫秒数
				// Day-of-year is at most 366, so year*1000 plus that day gives each calendar day a
				// distinct key; day 45 of year Y becomes Y*1000+45.
				int nowDay = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);

				calendar.setTimeInMillis(group.getCallDate());
				int preDay = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);

				isSameDate = nowDay == preDay ? true : false;
			}

			//如果与前一条日志为同一日期、同一人、同一类型，合并两条
			if((isSameType == true) && (isSameDate == true) && (isSamePeople  == true)){
				/*如果相同,增加这一类通话记录的数量*/
				group.setCount(group.getCount()+1);
				group.setCallLogType(item.getCallLogType());

				String ids = group.getCallLogIds();
				// IDs build up as a comma list, for example "12" then item 9 gives "12,9", which
				// is the form deleteCallLogs accepts.
				ids += "," + item.getId();
				group.setCallLogIds(ids);
			}else{
				group = new ItemDataCallLogs();
				group.setCount(1);
				group.setCallDate(item.getCallDate());
				group.setPhoneNumber(item.getPhoneNumber());//电话号码
				group.setCallLogType(item.getCallLogType());//电话类型
				group.setCallLogIds(String.valueOf(item.getId()));

				String phoneNumber = group.getPhoneNumber();
				//号码已经在通讯录中存在
				if(CrashApplication.numToNameMap.containsKey(phoneNumber) == true){
					String name = CrashApplication.numToNameMap.get(phoneNumber);
					//联系人名
					group.setName(name);
					//联系人姓名拼音
					String pinyin = PinyinUtil.getPingYin(name);
					String[] headChars = PinyinUtil.getPinYinHeadChar(name);
					group.setPinYin(pinyin);//全拼全小写
					// Both the first head character and its converted number are stored; a second
					// pair is set only when the name yields more than one head character.
					group.setContactNameAlpha(headChars[0]);//设置联系人首字母
					group.setAlphaNumber(CrashApplication.alpha2Number(headChars[0]));
					
					if(headChars.length > 1){
						group.setContactNameAlpha2(headChars[1]);
						group.setAlphaNumber2(CrashApplication.alpha2Number(headChars[1]));
					}
					
					//从Application中的HashMap中做拼音查询
					group.setPinYin(CrashApplication.nameToPinyinMap.get(name));
					group.setContactId(CrashApplication.numToContactIdMap.get(phoneNumber).longValue());
					if(CrashApplication.phoneToPhotoIdMap.containsKey(phoneNumber) == true){
						group.setPhotoId(CrashApplication.phoneToPhotoIdMap.get(phoneNumber).longValue());
					}else{
						group.setPhotoId(0L);
					}
				}else{
					// Numbers not in the contact map show the number itself as name and pinyin,
					// with its first character as the initial, or "#" when it is empty.
					group.setName(phoneNumber);
					if(TextUtils.isEmpty(phoneNumber) || phoneNumber.length() <= 0){
						group.setContactNameAlpha("#");
					}else{
						group.setContactNameAlpha(phoneNumber.substring(0, 1));
					}
					group.setAlphaNumber("");
					group.setPinYin(phoneNumber);
				}
				//计算通话类型按钮设置
				group.setCallTypeFilterStatus(calcCallTypeFilterStatus(group));
				groups.add(group);
			}
		}
		
		//把便签挂到包含其通话记录ID的分组上
		for(NotepadDataEx notepadData : CrashApplication.mListNotepadData) {
			// Each notepad is attached to the first group whose ID list it matches and no later
			// one; a later notepad matching the same group replaces the earlier one.
			for( int i = 0 ; i < groups.size(); i++) {
				if(notepadData.isOnCallLogs(groups.get(i).getCallLogIds())) {
					groups.get(i).setNotepad(notepadData);
					break;
				}
			}
		}
		
		return groups;
	}
	
	//计算通话类型按钮
	private List<Integer> calcCallTypeFilterStatus(ItemDataCallLogs showData){
        // Builds a list of filter codes: 4 when the number is not a contact, 1 for unread
        // incoming, 2 for outgoing, 5 for type 6, 3 for incoming, and 0 always last; for example,
        // a non-contact incoming call that is read gives [4, 3, 0].
        boolean inContacts = CrashApplication.numToNameMap.containsKey(showData.getPhoneNumber());
        List<Integer> callTypeStatus = new ArrayList<Integer>();
        //非通讯录联系人
        if(inContacts == false){
                callTypeStatus.add(4);
        }
        
        int callLogType = showData.getCallLogType();
        //如果是呼入且未读
        if((callLogType == CallLog.Calls.INCOMING_TYPE || callLogType == 5) && showData.getIsRead() == 0){
                callTypeStatus.add(1);
        }

        if(callLogType == CallLog.Calls.OUTGOING_TYPE){
                callTypeStatus.add(2);
        }
        if(callLogType == 6){
                callTypeStatus.add(5);
        }
        
        if(callLogType == CallLog.Calls.INCOMING_TYPE || callLogType == 5){
                callTypeStatus.add(3);
        }
        callTypeStatus.add(0);
        return callTypeStatus;
}
	public List<ItemDataCallLogs> getCallLogsByPhone(String[] phone) 
	{
		Cursor cursor = null;
		String[] projection = new String[] { CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE ,CallLog.Calls.DURATION,};
		String where = CallLog.Calls.NUMBER;
		List<ItemDataCallLogs> callLogs = new ArrayList<ItemDataCallLogs>();
		String[] selectionArgs;
		if(phone == null || phone.length == 0)
		{
			return callLogs;
		}
		else{
			selectionArgs = new String[phone.length];
			// Numbers are bound as selection arguments exactly as given, with no prefix removal,
			// so they must match the stored form.
			for(int i = 0; i < phone.length; i++)
			{
				selectionArgs[i] = String.valueOf(phone[i]);
			}
			if(phone.length ==1)
			{
				where += " = ? ";
			}
			else{
				// Builds one placeholder per number; three numbers give " in (?,?,?) ".
				StringBuilder placeholders = new StringBuilder();
				for(int i = 0; i < phone.length; i++)
				{
					if(i > 0)
					{
						placeholders.append(",");
					}
					placeholders.append("?");
				}
				where += " in (" + placeholders + ") "; 
			}
		}
		
		try {
			cursor = contentResolver.query( CallLog.Calls.CONTENT_URI,projection,where,selectionArgs, "date DESC");
			while ( (cursor!= null) && (cursor.moveToNext()) )
			{
				ItemDataCallLogs itemData = new ItemDataCallLogs();
				// These rows keep the raw type, are not grouped, and carry the call duration.
				itemData.setPhoneNumber(cursor.getString(0));
				itemData.setCallLogType(cursor.getInt(1));
				itemData.setCallDate(cursor.getLong(2));
				itemData.setDuration(cursor.getInt(3));
				callLogs.add(itemData);
			}
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
		return callLogs;
	}
	
	public  void addCallLog( String phone ) {
	}

	/**
	 *  删除通话记录
	 * @param ids 通话记录ID 多个用逗号分隔
	 */
	public void deleteCallLogs(String ids) {
		// ids is placed directly into the clause, so it must be a comma-separated list of numeric
		// IDs such as a group's ID list; empty or null ids leaves the where clause empty.
		String where ="" ;
		if(!TextUtils.isEmpty(ids)){
			where = String.format(" %s in(%s)", CallLog.Calls._ID,ids);
		}
		Log.d(TAG,where);
		getContentResolver().delete(
				CallLog.Calls.CONTENT_URI, where, null);
	}
}
