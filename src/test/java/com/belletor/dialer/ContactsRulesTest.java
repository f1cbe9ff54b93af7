package com.belletor.dialer;

import static com.belletor.dialer.ContactsJobsTest.names;
import static com.belletor.dialer.ContactsJobsTest.phoneRows;
import static com.belletor.dialer.ContactsJobsTest.row;
import static com.belletor.dialer.ContactsJobsTest.rowY;
import static com.belletor.dialer.ContactsJobsTest.startOnContacts;
import static com.belletor.dialer.ContactsJobsTest.tap;
import static com.belletor.dialer.ContactsJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.belletor.dialer.ui.m.PageContainer2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the contacts jobs rest on: the editor's rows, the call history, the group menu, the letters. */
@RunWith(RobolectricTestRunner.class)
public class ContactsRulesTest {
	Context context;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		context = AppHost.prepare();
		ContactsJobsTest.context = context;
		context.getSharedPreferences("enowitSetting", Context.MODE_PRIVATE).edit().putBoolean("isFirstUse", false).commit();
		MainActivity.mSharePreferences = null;
	}

	@Test
	public void editorKeepsOneBlankRowAndNeedsAName() throws Exception {
		main = startOnContacts(0);
		main.findViewById(R.id.IdContactsNewContact).performClick();
		AppHost.idle();
		TableLayout table = (TableLayout) main.findViewById(R.id.tableLayout);
		assertEquals(1, table.getChildCount());
		assertEquals(View.INVISIBLE, table.getChildAt(0).findViewById(R.id.btDelete).getVisibility());
		// Typing into the last row adds a blank row after it.
		type(table.getChildAt(0), R.id.phoneNumber, "111");
		type(table.getChildAt(1), R.id.phoneNumber, "222");
		assertEquals(3, table.getChildCount());
		assertEquals(View.VISIBLE, table.getChildAt(0).findViewById(R.id.btDelete).getVisibility());
		// Clearing a number drops the extra blank row; deleting a row keeps one blank row at the end.
		type(table.getChildAt(1), R.id.phoneNumber, "");
		assertEquals(2, table.getChildCount());
		table.getChildAt(0).findViewById(R.id.btDelete).performClick();
		assertEquals(1, table.getChildCount());
		type(table.getChildAt(0), R.id.phoneNumber, "333");
		assertEquals(2, table.getChildCount());
		// Without a name nothing is saved and the editor stays.
		main.findViewById(R.id.btSave).performClick();
		AppHost.settle(300);
		assertEquals(0, phoneRows(null).size());
		assertNotNull(main.findViewById(R.id.tableLayout));
	}

	@Test
	public void callHistoryCoversEveryNumberWithItsType() throws Exception {
		long raw = AppHost.addContact(context, "张三", "13800138000");
		ContentValues second = new ContentValues();
		second.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		second.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		second.put(Phone.NUMBER, "02011112222");
		second.put(Phone.TYPE, Phone.TYPE_HOME);
		context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, second);
		long now = System.currentTimeMillis();
		String[] numbers = { "13800138000", "02011112222", "13800138000", "13800138000", "13800138000", "13800138000", "13912345678" };
		int[] types = { 1, 2, 3, 5, 6, 4, 1 };
		for (int i = 0; i < numbers.length; i++)
			AppHost.addCall(context, numbers[i], types[i], now - (i + 1) * 3600000L);
		main = startOnContacts(1);
		ListView list = (ListView) main.findViewById(R.id.list);
		tap(list, list.getWidth() / 2f, rowY(row(list, R.id.contact_name, "张三")));
		assertEquals(2, ((ListView) main.findViewById(R.id.listPhoneView)).getAdapter().getCount());
		ListView calls = (ListView) main.findViewById(R.id.listCallLog);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < calls.getAdapter().getCount(); i++) {
			View v = calls.getAdapter().getView(i, null, calls);
			shown.add(((TextView) v.findViewById(R.id.callTypeName)).getText() + " "
					+ ((TextView) v.findViewById(R.id.duration)).getText());
		}
		assertEquals("[呼入 30秒, 呼出 30秒, 呼入 30秒, 呼入 30秒, 呼出 30秒, 未知 30秒]", shown.toString());
	}

	@Test
	public void groupMenuAndLetters() throws Exception {
		AppHost.seed();
		AppHost.addContact(context, "007", "13700000007");
		ContentValues group = new ContentValues();
		group.put(ContactsContract.Groups.TITLE, "同事");
		context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, group);
		group.put(ContactsContract.Groups.TITLE, "旧组");
		group.put(ContactsContract.Groups.DELETED, 1);
		context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, group);
		group.clear();
		group.put(ContactsContract.Groups.NOTES, "no title");
		context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, group);
		main = startOnContacts(3);
		ListView list = (ListView) main.findViewById(R.id.list);

		// A name that starts with no letter adds no letter to the side bar.
		assertEquals("[#, L, Z]", CrashApplication.CONTACT_ALPHA.toString());
		// One typed letter matches any initial of a name, not only the first.
		((EditText) main.findViewById(R.id.textSearch)).setText("s");
		assertEquals(2, names(list).size());
		assertTrue(names(list).containsAll(Arrays.asList("张三", "李四")));

		// The menu: the all-contacts entry without a count, a titleless group as 未分组, no deleted group.
		main.findViewById(R.id.btnGroupEx).performClick();
		ContactsJobsTest.settleAnimations();
		ListView menu = (ListView) main.findViewById(R.id.menuGroupList);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.getChildCount(); i++)
			titles.add(((TextView) menu.getChildAt(i).findViewById(R.id.title)).getText().toString());
		assertEquals("[全部联系人, 同事 (0), 未分组 (0)]", titles.toString());
		// A new group needs a name: an empty one, or cancel, creates nothing.
		for (int button : new int[] { R.id.dialog_positive, R.id.dialog_negative }) {
			main.findViewById(R.id.menuGroupBtnAddGroup).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.dialog_message)).setText(button == R.id.dialog_positive ? "" : "家人");
			dialog.findViewById(button).performClick();
			AppHost.idle();
		}
		assertEquals(3, menu.getAdapter().getCount());
	}

	@Test
	public void recreatedContactsTabKeepsOnePairOfPages() throws Exception {
		AppHost.seed();
		CrashApplication.contactNameList.clear();
		ActivityController<MainActivity> controller = AppHost.launch();
		assertTrue(AppHost.waitFor(() -> CrashApplication.contactNameList.size() == 2, 5000));
		controller.get().findViewById(R.id.tabContact).performClick();
		AppHost.idle();
		// A rotation: the contacts container comes back with its pages and makes its view again.
		controller.recreate();
		AppHost.idle();
		List<String> pages = new ArrayList<String>();
		for (Fragment container : controller.get().getSupportFragmentManager().getFragments())
			if (container instanceof PageContainer2)
				for (Fragment page : container.getChildFragmentManager().getFragments())
					if (page != null && page.isAdded())
						pages.add(page.getClass().getSimpleName());
		assertEquals("[PageContactsDefault, PageContactsGroup]", pages.toString());
	}
}
