/*
 * Launches MainActivity under Robolectric and checks that the dial, contacts and SMS tabs list
 * what the call-log, contacts and SMS providers hold, both at start and after later provider
 * changes. setUp clears the first-use flag and CrashApplication's shared lists, so each launch
 * loads from scratch. rows() taps a tab and waits until the visible list has the expected count.
 * It then turns each row into one "|"-separated string of its visible texts, which the tests
 * search. Each test must assign main before calling rows.
 */
package com.belletor.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Issue 3: the phone's contacts, calls and messages reach the app's pages through its own loaders. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersJobsTest {
	/**
	 * The activity under test. Each test sets it from AppHost.launch, and rows and its helpers
	 * read it.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
		// Stores isFirstUse as false in the "enowitSetting" preferences before any launch reads
		// it.
		RuntimeEnvironment.getApplication().getSharedPreferences("enowitSetting", 0).edit()
				.putBoolean("isFirstUse", false).commit();
		// A static field outlives the activity that set it, so it is cleared here to keep an
		// earlier test's preferences handle from reaching this launch.
		MainActivity.mSharePreferences = null;
		// These static lists also outlive each activity. Emptying them means any rows or sizes
		// seen later come from this test's load.
		CrashApplication.callLogList.clear();
		CrashApplication.contactNameList.clear();
		CrashApplication.smsLogList.clear();
	}

	/** Taps a tab and gives the texts of the rows its list shows, one string per row, once it shows count rows. */
	private List<String> rows(int tab, int count) throws Exception {
		// The click switches tabs. The wait below gives that tab's loader up to 5000 ms to fill
		// the list.
		main.findViewById(tab).performClick();
		AppHost.waitFor(() -> {
			ListView shown = shownList(main.getWindow().getDecorView());
			// Waiting for an exact count keeps the test from reading a list that still shows an
			// earlier tab or a partial load. For rows(R.id.tabDail, 2), the wait ends once the
			// visible list's adapter reports two rows.
			return shown != null && shown.getAdapter() != null && shown.getAdapter().getCount() == count;
		}, 5000);
		ListView list = shownList(main.getWindow().getDecorView());
		List<String> rows = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			StringBuilder sb = new StringBuilder();
			// A null convertView makes the adapter inflate a fresh row, so rows that are not laid
			// out on screen are read as well.
			texts(adapter.getView(i, null, list), sb);
			rows.add(sb.toString());
		}
		return rows;
	}

	/**
	 * Searches the view tree depth-first and returns the first ListView with id list or phoneView
	 * for which isShown holds. isShown needs the view and all its ancestors to be visible, so
	 * lists of hidden tabs are skipped even though they stay in the tree. Returns null when none
	 * is found.
	 */
	private static ListView shownList(View v) {
		if (v instanceof ListView && v.isShown() && (v.getId() == R.id.list || v.getId() == R.id.phoneView))
			return (ListView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView found = shownList(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Appends each visible TextView's text, followed by "|", in tree order. A row showing a name
	 * and then a number gives "张三|13800138000|". So a "|value|" match can only hit a text that has
	 * another visible text before it.
	 */
	private static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	@Test
	public void startListsTheSeededCallsContactsAndConversations() throws Exception {
		// Seeded before launch so that the start's own load reads it.
		AppHost.seed();
		main = AppHost.launch().get();
		// The expected order is the order the loaders produce for the seed, and each assertion
		// checks one field of that row.
		List<String> calls = rows(R.id.tabDail, 2);
		assertEquals(2, calls.size());
		assertTrue(calls.get(0), calls.get(0).contains("|13912345678|"));
		assertTrue(calls.get(1), calls.get(1).contains("|张三|"));
		List<String> contacts = rows(R.id.tabContact, 2);
		assertEquals(2, contacts.size());
		assertTrue(contacts.get(0), contacts.get(0).contains("|李四|"));
		assertTrue(contacts.get(1), contacts.get(1).contains("|张三|"));
		List<String> sms = rows(R.id.tabSms, 2);
		assertEquals(2, sms.size());
		assertTrue(sms.get(0), sms.get(0).contains("|10086|") && sms.get(0).contains("话费"));
		// The name carries the conversation's message count in brackets, as ProvidersRulesTest
		// shows for two messages under two forms of one number.
		assertTrue(sms.get(1), sms.get(1).contains("|张三 (2)|") && sms.get(1).contains("|好的|"));
	}

	@Test
	public void providerChangesReachThePagesThroughTheObservers() throws Exception {
		Context phone = RuntimeEnvironment.getApplication();
		// Writes straight to the providers instead of using seed, so the start's load sees exactly
		// one call and one contact.
		AppHost.addCall(phone, "13912345678", CallLog.Calls.MISSED_TYPE, System.currentTimeMillis() - 600000L);
		AppHost.addContact(phone, "张三", "13800138000");
		main = AppHost.launch().get();
		// The start's load is done once it has both; what comes after can only come from a reload.
		assertTrue(AppHost.waitFor(() -> CrashApplication.callLogList.size() == 1
				&& CrashApplication.contactNameList.size() == 1, 5000));
		// The call screen logs its call when it closes; the call-log observer reloads the dial tab.
		Intent call = new Intent(main, CallActivity.class).putExtra("phone", "13700001111");
		// Taking the call screen through to destroy is what makes it log the call, as the comment
		// above says.
		Robolectric.buildActivity(CallActivity.class, call).setup().pause().stop().destroy();
		AppHost.reloaded(main);
		List<String> calls = rows(R.id.tabDail, 2);
		assertEquals(2, calls.size());
		// The new call is listed ahead of the earlier missed call.
		assertTrue(calls.get(0), calls.get(0).contains("|13700001111|"));
		// A contact added to the phone reaches the contacts tab through the contacts observer.
		AppHost.addContact(phone, "王五", "13700001111");
		AppHost.reloaded(main);
		List<String> contacts = rows(R.id.tabContact, 2);
		assertEquals(2, contacts.size());
		assertTrue(contacts.get(0), contacts.get(0).contains("|王五|"));
		assertTrue(contacts.get(1), contacts.get(1).contains("|张三|"));
	}
}
