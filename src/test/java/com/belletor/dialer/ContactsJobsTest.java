package com.belletor.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

import com.belletor.dialer.ui.m.ItemDataContacts;
import com.belletor.dialer.ui.mcontacts.NewContactActivity;
import com.belletor.dialer.ui.mcontacts.PageContactsEdit;
import com.belletor.dialer.ui.msms.ActivityContactsSMS;
import com.belletor.dialer.ui.msms.ActivityNewSms;
import com.belletor.dialer.ui.msms.SMSChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The contacts tab's jobs (issue 7), each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
	static Context context;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		context = AppHost.prepare();
		context.getSharedPreferences("enowitSetting", Context.MODE_PRIVATE).edit().putBoolean("isFirstUse", false).commit();
		MainActivity.mSharePreferences = null;
	}

	/** Launches the app, opens the contacts tab once the start has loaded the contacts, and waits for its list. */
	static MainActivity startOnContacts(int count) throws Exception {
		CrashApplication.contactNameList.clear();
		MainActivity main = AppHost.launch().get();
		assertTrue(AppHost.waitFor(() -> CrashApplication.contactNameList.size() == count, 5000));
		main.findViewById(R.id.tabContact).performClick();
		AppHost.idle();
		final ListView list = (ListView) main.findViewById(R.id.list);
		assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == count && (count == 0 || list.getChildCount() > 0), 5000));
		return main;
	}

	ListView list() {
		return (ListView) main.findViewById(R.id.list);
	}

	static void touch(View target, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		target.dispatchTouchEvent(e);
		e.recycle();
	}

	static void tap(View target, float x, float y) {
		touch(target, MotionEvent.ACTION_DOWN, x, y);
		touch(target, MotionEvent.ACTION_UP, x, y);
		settleAnimations();
	}

	static void settleAnimations() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		AppHost.idle();
	}

	/** The list row showing the name (a contact row, or any row whose text view has that id). */
	static View row(ListView list, int textId, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(textId);
			if (tv != null && text.equals(tv.getText().toString()))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row " + text);
	}

	/** The height in the list of the middle of a contact row's sliding part. */
	static float rowY(View row) {
		View front = row.findViewById(R.id.swipelist_frontview);
		return row.getTop() + ((View) front.getParent()).getTop() + front.getHeight() / 2f;
	}

	/** A finger drag sideways across a contact row. */
	static void swipe(ListView list, View row, float dx) {
		float x = list.getWidth() / 2f, y = rowY(row);
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 5; i++)
			touch(list, MotionEvent.ACTION_MOVE, x + dx * i / 5, y);
		touch(list, MotionEvent.ACTION_UP, x + dx, y);
		settleAnimations();
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((ItemDataContacts) list.getAdapter().getItem(i)).getName());
		return names;
	}

	static List<String> phoneRows(String selection, String... args) {
		List<String> rows = new ArrayList<String>();
		Cursor c = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE }, selection, args, Phone.NUMBER);
		while (c.moveToNext())
			rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getInt(2));
		c.close();
		return rows;
	}

	static void type(View parent, int id, String text) {
		((EditText) parent.findViewById(id)).setText(text);
		AppHost.idle();
	}

	@Test
	public void listSearchAndLetterBar() throws Exception {
		for (int i = 10; i < 20; i++)
			AppHost.addContact(context, "A" + i, "1370000" + i);
		for (String name : new String[] { "李四", "王五", "王六", "张三", "赵一", "赵二" })
			AppHost.addContact(context, name, "13900001111");
		main = startOnContacts(16);
		ListView list = list();
		EditText search = (EditText) main.findViewById(R.id.textSearch);
		assertEquals("16位联系人", search.getHint().toString());
		// Letter headers: one above the first contact of each letter.
		assertEquals("A", ((TextView) list.getChildAt(0).findViewById(R.id.alpha)).getText().toString());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.alpha).getVisibility());

		// The side bar shows "#" and the contacts' initials; touching L jumps to the first L.
		assertEquals("[#, A, L, W, Z]", CrashApplication.CONTACT_ALPHA.toString());
		View bar = main.findViewById(R.id.sidebar);
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() * 2.5f / 5);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, bar.getHeight() * 2.5f / 5);
		AppHost.idle();
		assertEquals(10, list.getFirstVisiblePosition());
		assertEquals("李四", ((ItemDataContacts) list.getItemAtPosition(10)).getName());
		assertEquals("L", ((TextView) main.findViewById(R.id.show_select_letter)).getText().toString());

		// Search by initials, by full pinyin, by Chinese name.
		search.setText("zs");
		assertEquals("[张三]", names(list).toString());
		search.setText("wangwu");
		assertEquals("[王五]", names(list).toString());
		search.setText("赵");
		assertEquals("[赵二, 赵一]", names(list).toString());
		search.setText("");
		assertEquals(16, list.getAdapter().getCount());
		// After a one-letter search and a cleared field, a whole text put in at once looks through all the contacts.
		search.setText("z");
		search.setText("");
		search.setText("ls");
		assertEquals("[李四]", names(list).toString());
	}

	@Test
	public void swipeSendAndDelete() throws Exception {
		AppHost.seed();
		main = startOnContacts(2);
		ListView list = list();
		int offset = context.getResources().getDimensionPixelSize(R.dimen.list_item_height);

		// Dragged right, 张三's row shows its send button on the left: it opens the chat.
		View row = row(list, R.id.contact_name, "张三");
		swipe(list, row, offset * 1.5f);
		tap(list, offset / 2f, rowY(row));
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(SMSChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("13800138000", chat.getStringExtra("number"));
		assertEquals("张三", chat.getStringExtra("username"));

		// Dragged left, 李四's row shows delete on the right: it asks, then the contact is gone.
		row = row(list, R.id.contact_name, "李四");
		swipe(list, row, -offset * 1.5f);
		tap(list, list.getWidth() - offset / 2f, rowY(row));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("确定删除吗？", ((TextView) ask.findViewById(R.id.txtContent)).getText().toString());
		ask.findViewById(R.id.btnOk).performClick();
		assertTrue(AppHost.waitFor(() -> phoneRows(null).size() == 1 && list.getAdapter().getCount() == 1, 5000));
		assertEquals("[张三 13800138000 2]", phoneRows(null).toString());
		assertEquals("[张三]", names(list).toString());
	}

	@Test
	public void detailCallAndSms() throws Exception {
		AppHost.seed();
		main = startOnContacts(2);
		ListView list = list();
		tap(list, list.getWidth() / 2f, rowY(row(list, R.id.contact_name, "张三")));
		AppHost.idle();
		assertEquals("张三", ((TextView) main.findViewById(R.id.contactName)).getText().toString());
		ListView phones = (ListView) main.findViewById(R.id.listPhoneView);
		View phone = phones.getChildAt(0);
		assertEquals("13800138000", ((TextView) phone.findViewById(R.id.number)).getText().toString());
		assertEquals("移动", ((TextView) phone.findViewById(R.id.operator)).getText().toString().trim());
		ListView calls = (ListView) main.findViewById(R.id.listCallLog);
		assertEquals(1, calls.getAdapter().getCount());
		assertEquals("呼入", ((TextView) calls.getChildAt(0).findViewById(R.id.callTypeName)).getText().toString());

		// The SMS buttons open a new message: to the contact, or with the contact as its text.
		phone.findViewById(R.id.sms).performClick();
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityNewSms.class.getName(), sms.getComponent().getClassName());
		assertEquals("13800138000", ((List<ItemDataContacts>) sms.getSerializableExtra("contacts")).get(0).getPhoneNumber());
		phone.findViewById(R.id.phoneCall).performClick();
		sms = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityNewSms.class.getName(), sms.getComponent().getClassName());
		assertEquals("张三\n13800138000", sms.getSerializableExtra("smscontext"));

		// The call button puts the number in the dial pad.
		phone.findViewById(R.id.btCall).performClick();
		AppHost.idle();
		assertEquals("13800138000", ((TextView) main.findViewById(R.id.keyboard_edit)).getText().toString());
	}

	@Test
	public void addAndEdit() throws Exception {
		main = startOnContacts(0);
		main.findViewById(R.id.IdContactsNewContact).performClick();
		AppHost.idle();
		View page = main.getWindow().getDecorView();
		TableLayout table = (TableLayout) main.findViewById(R.id.tableLayout);
		type(page, R.id.contactName, "王五");
		type(table.getChildAt(0), R.id.phoneNumber, "13600000000");
		// The first number's type is changed to 单位 through the type list.
		table.getChildAt(0).findViewById(R.id.phoneTypeName).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView types = (ListView) popup.getContentView();
		int work = PageContactsEdit.PhoneTypeInfo.TypeInfo.indexOf(findType(Phone.TYPE_WORK));
		types.performItemClick(null, work, 0);
		assertEquals("单位", ((TextView) table.getChildAt(0).findViewById(R.id.phoneTypeName)).getText().toString());
		type(table.getChildAt(1), R.id.phoneNumber, "02088888888");
		assertEquals(3, table.getChildCount());
		main.findViewById(R.id.btSave).performClick();
		// Back on the list (a new view of the page) the contact is listed.
		assertTrue(AppHost.waitFor(() -> names(list()).contains("王五"), 5000));
		assertEquals("[王五 02088888888 2, 王五 13600000000 3]", phoneRows(null).toString());

		// Edit: the detail's edit button opens the editor with the contact; a new name is saved.
		tap(list(), list().getWidth() / 2f, rowY(row(list(), R.id.contact_name, "王五")));
		main.findViewById(R.id.btEdit).performClick();
		settleAnimations();
		// (The detail's view stays beside the editor's until its exit animation is drawn.)
		table = (TableLayout) main.findViewById(R.id.tableLayout);
		EditText name = (EditText) ((View) table.getParent().getParent()).findViewById(R.id.contactName);
		assertEquals("王五", name.getText().toString());
		assertEquals(3, table.getChildCount());
		name.setText("王小五");
		main.findViewById(R.id.btSave).performClick();
		assertTrue(AppHost.waitFor(() -> names(list()).contains("王小五"), 5000));
		assertEquals("[王小五 02088888888 2, 王小五 13600000000 3]", phoneRows(null).toString());
	}

	static PageContactsEdit.PhoneTypeInfo findType(int type) {
		for (PageContactsEdit.PhoneTypeInfo info : PageContactsEdit.PhoneTypeInfo.TypeInfo)
			if (info.getType() == type)
				return info;
		return null;
	}

	/** The detail of the call log's unknown number, in NewContactActivity as the call row's photo opens it. */
	NewContactActivity unknownNumberDetail(ListView calls) throws Exception {
		calls.getChildAt(0).findViewById(R.id.ivPhoto).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NewContactActivity.class.getName(), intent.getComponent().getClassName());
		NewContactActivity detail = Robolectric.buildActivity(NewContactActivity.class, intent).setup().get();
		AppHost.idle();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.contactOperator).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.btEdit).getVisibility());
		return detail;
	}

	@Test
	public void unknownNumberNewOrExisting() throws Exception {
		AppHost.seed();
		main = AppHost.launch().get();
		ListView calls = (ListView) main.findViewById(R.id.phoneView);
		assertTrue(AppHost.waitFor(() -> calls.getChildCount() == 2, 5000));
		assertEquals("13912345678", ((TextView) calls.getChildAt(0).findViewById(R.id.tvName)).getText().toString());

		// New contact: the editor opens with the number.
		NewContactActivity detail = unknownNumberDetail(calls);
		detail.findViewById(R.id.addNew).performClick();
		AppHost.idle();
		assertTrue(detail.getSupportFragmentManager().findFragmentById(R.id.contactContainer) instanceof PageContactsEdit);
		TableLayout table = (TableLayout) detail.findViewById(R.id.tableLayout);
		assertEquals("13912345678", ((TextView) table.getChildAt(0).findViewById(R.id.phoneNumber)).getText().toString());

		// Add to existing: the picker's chosen contact opens in the editor with the number added.
		detail = unknownNumberDetail(calls);
		detail.findViewById(R.id.addOld).performClick();
		Intent pick = shadowOf(detail).getNextStartedActivity();
		assertEquals(ActivityContactsSMS.class.getName(), pick.getComponent().getClassName());
		ActivityContactsSMS picker = Robolectric.buildActivity(ActivityContactsSMS.class, pick).setup().get();
		ListView pickList = (ListView) picker.findViewById(R.id.list);
		row(pickList, R.id.contact_name, "张三").findViewById(R.id.sms_contact_cb).performClick();
		picker.findViewById(R.id.btn_sms_ok).performClick();
		shadowOf(detail).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		AppHost.idle();
		assertEquals("张三", ((TextView) detail.findViewById(R.id.contactName)).getText().toString());
		table = (TableLayout) detail.findViewById(R.id.tableLayout);
		assertEquals("13800138000", ((TextView) table.getChildAt(0).findViewById(R.id.phoneNumber)).getText().toString());
		assertEquals("13912345678", ((TextView) table.getChildAt(1).findViewById(R.id.phoneNumber)).getText().toString());
	}

	@Test
	public void groups() throws Exception {
		AppHost.seed();
		ContentValues group = new ContentValues();
		group.put(ContactsContract.Groups.TITLE, "同事");
		long groupId = Long.parseLong(context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, group).getLastPathSegment());
		ContentValues member = new ContentValues();
		member.put(ContactsContract.Data.RAW_CONTACT_ID, 1);
		member.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
		member.put(GroupMembership.GROUP_ROW_ID, groupId);
		context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, member);
		main = startOnContacts(2);
		ListView list = list();

		// The all-contacts page's group button opens the menu with the phone's groups and counts.
		main.findViewById(R.id.btnGroupEx).performClick();
		settleAnimations();
		assertTrue(main.findViewById(R.id.menuContent).isShown());
		ListView menu = (ListView) main.findViewById(R.id.menuGroupList);
		assertEquals("同事 (1)", ((TextView) menu.getChildAt(1).findViewById(R.id.title)).getText().toString());

		// Choosing the group shows its members on the group page and closes the menu.
		menu.performItemClick(menu.getChildAt(1), 1, 1);
		settleAnimations();
		assertFalse(main.findViewById(R.id.menuContent).isShown());
		assertFalse(list.isShown());
		ListView members = (ListView) main.findViewById(R.id.listGroupContacts);
		assertTrue(members.isShown());
		assertEquals("[张三]", names(members).toString());
		assertEquals("同事", ((TextView) main.findViewById(R.id.contactsTitleEx)).getText().toString());

		// "全部联系人" from the group page's menu shows all contacts again, and search still sees them all.
		View groupPage = (View) members.getParent().getParent().getParent();
		groupPage.findViewById(R.id.btnGroupEx).performClick();
		settleAnimations();
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		settleAnimations();
		assertTrue(list.isShown());
		((EditText) main.findViewById(R.id.textSearch)).setText("l");
		assertEquals("[李四]", names(list).toString());

		// A named new group is created in the phone's contacts and listed in the menu.
		main.findViewById(R.id.menuGroupBtnAddGroup).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_message)).setText("家人");
		dialog.findViewById(R.id.dialog_positive).performClick();
		AppHost.idle();
		Cursor c = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, null,
				ContactsContract.Groups.TITLE + "=?", new String[] { "家人" }, null);
		assertEquals(1, c.getCount());
		c.close();
		assertEquals(3, menu.getAdapter().getCount());
	}
}
