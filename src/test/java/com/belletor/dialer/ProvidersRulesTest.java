/*
 * Calls the app's loader classes directly against Robolectric's providers, with no activity, to
 * pin down how call-log, contact and SMS rows are normalised, merged and grouped. setUp clears
 * CrashApplication's number maps. The tests that expect contact names run
 * ContactInfoFromDB.getContactBaseInfo first, and the second test shows that this call fills
 * numToNameMap and numToContactIdMap. call() inserts a raw call-log row with its type written as
 * text, so both numeric and word types reach the loader in the same stored form.
 */
package com.belletor.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.belletor.dialer.ui.m.ItemDataCallLogs;
import com.belletor.dialer.ui.m.ItemDataContacts;
import com.belletor.dialer.ui.m.ItemDataSms;
import com.belletor.dialer.ui.mcalllogs.CallLogInfoFromDB;
import com.belletor.dialer.ui.mcontacts.ContactInfoFromDB;
import com.belletor.dialer.ui.msms.DBQuerySms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.GregorianCalendar;
import java.util.List;

/** The rules by which the app's loaders read the phone's call log, contacts and messages. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersRulesTest {
	/**
	 * The application context from AppHost.prepare, used for every provider read and write in
	 * these tests.
	 */
	private Context phone;

	@Before
	public void setUp() throws Exception {
		phone = AppHost.prepare();
		CrashApplication.numToNameMap.clear();
		CrashApplication.numToContactIdMap.clear();
		CrashApplication.mListNotepadData.clear();
	}

	/**
	 * type.toString() stores the type as text, so 2 is stored as "2" and "in" as "in". Returns the
	 * new row's id, parsed from the inserted uri, which the tests compare with getCallLogIds.
	 */
	private long call(String number, Object type, long date) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.TYPE, type.toString());
		values.put(CallLog.Calls.DATE, date);
		values.put(CallLog.Calls.DURATION, 30);
		return ContentUris.parseId(phone.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values));
	}

	@Test
	public void callLogStripsPrefixesMapsTextTypesAndMergesNeighbours() throws Exception {
		AppHost.addContact(phone, "张三", "13800138000");
		new ContactInfoFromDB(phone).getContactBaseInfo();
		// Calendar months count from 0, so month 2 is March. A fixed time keeps the rows' dates
		// from depending on the clock.
		long noon = new GregorianCalendar(2024, 2, 5, 12, 0).getTimeInMillis();
		// a and b are 13800138000 with two different prefixes, one second apart. The loader strips
		// the prefixes and merges these neighbours into one group with count 2, ids "a,b" and the
		// contact's name.
		long a = call("1795113800138000", "in", noon + 5000);
		long b = call("+8613800138000", "in", noon + 4000);
		// c has the same number but type 2, and it becomes a group of its own.
		long c = call("13800138000", 2, noon + 3000);
		// The spaces are removed to give 13912345678. With no contact for it, the name falls back
		// to the number and the alpha is "1".
		call("139 1234 5678", "not", noon + 2000);
		call(null, 1, noon + 1000);
		call("13800138000", 2, noon);
		CallLogInfoFromDB db = new CallLogInfoFromDB(phone);
		List<ItemDataCallLogs> groups = db.getCallLogBaseInfo();
		// Six rows give four groups: {a,b}, {c}, {13912345678}, and the noon call. The null-number
		// row makes no group. The noon call does not join c because the 139 row lies between them.
		assertEquals(4, groups.size());
		ItemDataCallLogs first = groups.get(0);
		assertEquals("13800138000", first.getPhoneNumber());
		assertEquals(5, first.getCallLogType());
		assertEquals(2, first.getCount());
		assertEquals(a + "," + b, first.getCallLogIds());
		assertEquals("张三", first.getName());
		assertEquals(String.valueOf(c), groups.get(1).getCallLogIds());
		assertEquals("13912345678", groups.get(2).getName());
		assertEquals(7, groups.get(2).getCallLogType());
		assertEquals("1", groups.get(2).getContactNameAlpha());
		assertEquals(2, groups.get(3).getCallLogType());
		// The detail page's history matches the stored numbers exactly.
		assertEquals(2, db.getCallLogsByPhone(new String[] { "13800138000", "13912345678" }).size());
		// Removing both ids of the merged group leaves three groups.
		db.deleteCallLogs(a + "," + b);
		assertEquals(3, db.getCallLogBaseInfo().size());
	}

	@Test
	public void contactsKeyNumbersWithoutPrefixAndSortByPinyin() throws Exception {
		// Stored with +86 and spaces. The checks below show the maps key it as 13800138000.
		long zhang = AppHost.addContact(phone, "张三", "+86 138 0013 8000");
		ContentValues blank = new ContentValues();
		// Adds a second phone row of only spaces to the same raw contact. The count of 2 below
		// shows that such a blank number is not listed.
		blank.put(ContactsContract.Data.RAW_CONTACT_ID, zhang);
		blank.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		blank.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "   ");
		phone.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, blank);
		AppHost.addContact(phone, "李四", "02012345678");
		ContactInfoFromDB db = new ContactInfoFromDB(phone);
		List<ItemDataContacts> numbers = db.getContactBaseInfo();
		assertEquals(2, numbers.size());
		assertEquals("张三", CrashApplication.numToNameMap.get("13800138000"));
		assertEquals(Long.valueOf(zhang), CrashApplication.numToContactIdMap.get("13800138000"));
		// getContactInfo is ordered by sort key: 李四 (L) before 张三 (Z).
		List<ItemDataContacts> all = db.getContactInfo();
		assertEquals("李四", all.get(0).getName());
		assertEquals("张三", all.get(1).getName());
		assertTrue(all.get(1).getSortKey(), all.get(1).getSortKey().startsWith("Z"));
		List<ItemDataContacts> detail = db.getPhoneNumber2(zhang);
		assertEquals("张三", detail.get(0).getName());
		// The detail drops the spaces but keeps the +86.
		assertEquals("+8613800138000", detail.get(0).getPhoneNumber());
		// A number is found only as it is stored.
		assertEquals(zhang, db.getContactId(phone, "+86 138 0013 8000"));
		assertEquals(0, db.getContactId(phone, "13800138000"));
		db.deleteContact(zhang);
		// Only 李四's number remains.
		assertEquals(1, db.getContactBaseInfo().size());
		// Looking up a deleted id still yields one entry, with an empty name, rather than an empty
		// list.
		List<ItemDataContacts> gone = db.getPhoneNumber(zhang);
		assertEquals(1, gone.size());
		assertEquals("", gone.get(0).getName());
	}

	@Test
	public void conversationsGroupByNumberAndTrackUnread() throws Exception {
		AppHost.addContact(phone, "张三", "13800138000");
		// Loads contacts first so the conversation can carry 张三's name.
		new ContactInfoFromDB(phone).getContactBaseInfo();
		long t = System.currentTimeMillis() - 60000L;
		// Two messages under two forms of one number, plus one from 10086. The last argument is 0
		// here and 1 for the other two.
		AppHost.addSms(phone, "+8613800138000", "早", 1, t, 0);
		AppHost.addSms(phone, "13800138000", "好的", 2, t + 1000, 1);
		AppHost.addSms(phone, "10086", "余额", 1, t + 2000, 1);
		CrashApplication.InitSmsData(phone);
		List<ItemDataSms> list = CrashApplication.smsLogList;
		// The two forms of 13800138000 make one conversation, so three messages give two rows.
		assertEquals(2, list.size());
		// The newest conversation comes first: 10086 at t + 2000.
		assertEquals("10086", list.get(0).getPhoneNumber());
		assertEquals(1, list.get(0).getRead());
		ItemDataSms zhang = list.get(1);
		// The name shows the message count, and the text is the newest message. The read value is
		// 0 although that newest message was added with 1, because the older one was added with 0.
		assertEquals("张三 (2)", zhang.getName());
		assertEquals("好的", zhang.getSmsLogText());
		assertEquals(0, zhang.getRead());
		assertEquals(1, zhang.getId());
		DBQuerySms db = new DBQuerySms(phone);
		// With the flag true, one row matches the LIKE pattern before the update and none after
		// it.
		assertEquals(1, db.getSmsLogBaseInfo("%13800138000%", true).size());
		db.updateSmsLogIsRead("%13800138000%");
		assertEquals(0, db.getSmsLogBaseInfo("%13800138000%", true).size());
		// With 10086 deleted only 张三's conversation is left, and it now reads 1 because of the
		// update above.
		db.delSmsByPhoneNumber("10086");
		CrashApplication.InitSmsData(phone);
		assertEquals(1, CrashApplication.smsLogList.size());
		assertEquals(1, CrashApplication.smsLogList.get(0).getRead());
	}
}
