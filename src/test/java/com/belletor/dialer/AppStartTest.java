package com.belletor.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.belletor.dialer.guide.Welcome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The start of the app (issue 2): the launcher entry, the four tabs, first use, the call-state window. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = AppHost.prepare();
		MainActivity.mSharePreferences = null;
	}

	@Test
	public void startsOnTheDialTabAndEachTabShowsItsPage() throws Exception {
		AppHost.seed();
		MainActivity main = AppHost.launch().get();
		ListView calls = (ListView) main.findViewById(R.id.phoneView);
		assertTrue(calls.isShown());
		assertTrue(AppHost.waitFor(() -> calls.getAdapter().getCount() == 2, 5000));

		int[] tabs = { R.id.tabContact, R.id.tabSms, R.id.tabSettings, R.id.tabDail };
		int[] pages = { R.id.contactContainer, R.id.fragmentSmsContainer, R.id.fragmentCenterContainer, R.id.phoneView };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			AppHost.idle();
			for (int j = 0; j < pages.length; j++) {
				View page = main.findViewById(pages[j]);
				assertEquals("tab " + i + ", page " + j, i == j, page != null && page.isShown());
			}
		}
	}

	@Test
	public void onlyTheFirstStartOpensWelcome() throws Exception {
		MainActivity main = AppHost.launch().get();
		assertEquals(Welcome.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(app.getSharedPreferences("enowitSetting", Context.MODE_PRIVATE).getBoolean("isFirstUse", true));

		MainActivity.mSharePreferences = null;
		main = AppHost.launch().get();
		Intent next;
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
	}

	private static int views(WindowManager wm) {
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().size();
	}

	private void startWindow(String doWhat) {
		app.startService(new Intent(app, WindowService.class).putExtra("doWhat", doWhat));
		AppHost.idle();
	}
}
