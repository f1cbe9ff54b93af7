/*
 * Drives the app from its launcher entry with AppHost and checks what the start shows and ends:
 * the dial list and the pairing of each tab with its page, loading calls when the SMS provider
 * refuses queries, stopping the main screen's two threads, opening Welcome only on the first
 * start, and adding and removing the call-state window. Each test gets a fresh host from
 * AppHost.prepare(), and the static MainActivity.mSharePreferences is cleared before each launch
 * so that no earlier launch's value carries over.
 */
package com.belletor.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.HandlerThread;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.belletor.dialer.guide.Welcome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import standin.provider.SmsStandIn;

/** The start of the app (issue 2): the launcher entry, the four tabs, first use, the call-state window. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = AppHost.prepare();
		// The field is static, so a value left by an earlier launch in this JVM would reach the
		// next one; clearing it makes each test's launch begin without it.
		MainActivity.mSharePreferences = null;
	}

	@Test
	public void startsOnTheDialTabAndEachTabShowsItsPage() throws Exception {
		AppHost.seed();
		MainActivity main = AppHost.launch().get();
		ListView calls = (ListView) main.findViewById(R.id.phoneView);
		assertTrue(calls.isShown());
		// seed() logs two calls (13800138000 incoming, 13912345678 missed), so the list holds 2
		// rows once the load thread has filled it.
		assertTrue(AppHost.waitFor(() -> calls.getAdapter().getCount() == 2, 5000));

		// Tabs and pages pair by index, so in pass i only page i may be shown; for example, after
		// tabSms only fragmentSmsContainer is shown. The last pair goes back to the dial tab.
		int[] tabs = { R.id.tabContact, R.id.tabSms, R.id.tabSettings, R.id.tabDail };
		int[] pages = { R.id.contactContainer, R.id.fragmentSmsContainer, R.id.fragmentCenterContainer, R.id.phoneView };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			AppHost.idle();
			for (int j = 0; j < pages.length; j++) {
				View page = main.findViewById(pages[j]);
				// A page that is not inflated yet counts as not shown.
				assertEquals("tab " + i + ", page " + j, i == j, page != null && page.isShown());
			}
		}
	}

	/** The phone's SMS provider once the user has denied the app the right to read messages. */
	public static class DeniedSms extends SmsStandIn {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			throw new SecurityException("Permission Denial: reading messages requires android.permission.READ_SMS");
		}
	}

	@Test
	public void callsLoadWhenMessagesCannotBeRead() throws Exception {
		AppHost.seed();
		// Replaces the "sms" provider from prepare() with one whose query throws; this comes after
		// seed(), so the messages were inserted through the earlier provider.
		Robolectric.setupContentProvider(DeniedSms.class, "sms");
		// phoneToGs is static, so it is emptied to keep an earlier test's entries out of this run.
		CrashApplication.phoneToGs.clear();
		MainActivity main = AppHost.launch().get();
		// The message loader fails; the other loaders still finish, and the dial tab hears of it
		// and shows the numbers' areas, which are looked up once all loaders are done.
		ListView calls = (ListView) main.findViewById(R.id.phoneView);
		assertTrue(AppHost.waitFor(() -> calls.getChildCount() == 2, 5000));
		// Row 1 is expected to be 13800138000, the older of the two seeded calls.
		TextView address = (TextView) calls.getChildAt(1).findViewById(R.id.tvAddress);
		// The result is ignored on purpose; if the text never arrives, the assertEquals below
		// reports what it held.
		AppHost.waitFor(() -> address.getText().toString().startsWith("北京市"), 5000);
		assertEquals("北京市  13800138000", address.getText().toString());
	}

	@Test
	public void destroyedMainScreenEndsItsThreads() throws Exception {
		ActivityController<MainActivity> controller = AppHost.launch();
		// The threads are read before destroy, so the test still holds them afterwards.
		HandlerThread work = ReflectionHelpers.getField(controller.get(), "mWorkThread");
		HandlerThread load = ReflectionHelpers.getField(controller.get(), "mLoadDataThread");
		controller.pause().stop().destroy();
		// The join is bounded, so a thread that never quits fails the assertions below instead of
		// hanging the run.
		work.join(3000);
		load.join(3000);
		assertFalse(work.isAlive());
		assertFalse(load.isAlive());
	}

	@Test
	public void onlyTheFirstStartOpensWelcome() throws Exception {
		MainActivity main = AppHost.launch().get();
		// On a fresh store, the first launch opens Welcome and saves isFirstUse as false.
		assertEquals(Welcome.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(app.getSharedPreferences("enowitSetting", Context.MODE_PRIVATE).getBoolean("isFirstUse", true));

		// Clears the static cache again, so the second launch reads the saved false.
		MainActivity.mSharePreferences = null;
		main = AppHost.launch().get();
		Intent next;
		// Drains every activity the second launch started; none of them may be Welcome.
		while ((next = shadowOf(main).getNextStartedActivity()) != null) {
			assertFalse(Welcome.class.getName().equals(next.getComponent().getClassName()));
		}
	}

	@Test
	public void callStateWindowIsAddedAndRemoved() throws Exception {
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		int before = views(wm);
		startWindow("2");
		assertEquals("2 alone shows nothing", before, views(wm));
		startWindow("1");
		startWindow("2");
		assertEquals(before + 1, views(wm));
		startWindow("0");
		assertEquals(before, views(wm));
		assertNull(shadowOf(app).getNextStartedService());
		// Stopped while shown, the service takes its window away.
		startWindow("1");
		startWindow("2");
		assertEquals(before + 1, views(wm));
		// Calls onDestroy directly on the instance AppHost kept, the same one that received the
		// starts above.
		AppHost.service(WindowService.class).onDestroy();
		assertEquals(before, views(wm));
	}

	private static int views(WindowManager wm) {
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().size();
	}

	private void startWindow(String doWhat) {
		// startService only queues the intent; AppHost.idle() hands it to the one cached
		// WindowService instance, so all the starts in a test reach the same service.
		app.startService(new Intent(app, WindowService.class).putExtra("doWhat", doWhat));
		AppHost.idle();
	}
}
