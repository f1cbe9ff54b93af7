/*
 * Runs the SMS tab's user jobs end to end on a MainActivity launched over AppHost's seed. The jobs
 * are listing and searching conversations, swiping rows to delete or call, chatting and sending,
 * composing to typed and picked recipients, and marking read on open. Its static helpers are
 * shared with SmsRulesTest: startFresh resets preferences, the SmsManager recorder and the seed,
 * and each activity built through open is kept in opened so closeOpened can destroy it after the
 * test. Conversation rows are found by the number stored as the name view's tag, since the shown
 * text may be a contact name with a count.
 */
package com.belletor.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belletor.dialer.ui.FlowLayout;
import com.belletor.dialer.ui.m.ChatEntity;
import com.belletor.dialer.ui.m.ItemDataSms;
import com.belletor.dialer.ui.mcalllogs.PageCallLogs;
import com.belletor.dialer.ui.msms.ActivityContactsSMS;
import com.belletor.dialer.ui.msms.ActivityNewSms;
import com.belletor.dialer.ui.msms.SMSChatActivity;
import com.fortysevendeg.android.swipelistview.SwipeListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The SMS tab's jobs (issue 8), each from the app's start with AppHost's seed. */
@RunWith(RobolectricTestRunner.class)
public class SmsJobsTest {
	/**
	 * Static so that the static helpers, and SmsRulesTest through them, reach the current test's
	 * application.
	 */
	static Application app;
	/**
	 * Holds every controller built by open, so tearDown can close them all.
	 */
	static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		startFresh();
	}

	@After
	public void tearDown() {
		closeOpened();
	}

	static void startFresh() throws Exception {
		app = AppHost.prepare();
		// Stores isFirstUse as false before any launch reads it.
		app.getSharedPreferences("enowitSetting", Context.MODE_PRIVATE).edit().putBoolean("isFirstUse", false).commit();
		// This static field would otherwise carry an earlier test's handle into this launch.
		MainActivity.mSharePreferences = null;
		// sentTo is static and would otherwise still hold recipients from earlier tests.
		RecordingSmsManager.sentTo.clear();
		// Seeded after the resets and before any launch, so the start's load reads it.
		AppHost.seed();
	}

	/** SMSChatActivity's read-marking thread runs until its activity is destroyed. */
	static void closeOpened() {
		for (ActivityController<?> c : opened)
			c.pause().stop().destroy();
		// Emptied so that a later call does not take the same controllers through destroy a second
		// time.
		opened.clear();
	}

	// ---- helpers shared with SmsRulesTest ----

	static MainActivity startOnSmsTab() throws Exception {
		MainActivity main = AppHost.launch().get();
		main.findViewById(R.id.tabSms).performClick();
		// Waits for at least the seed's two conversation rows to be laid out. Tests that add
		// messages wait again for their own count.
		assertTrue(AppHost.waitFor(() -> smsList(main) != null && smsList(main).getChildCount() >= 2, 5000));
		return main;
	}

	static SwipeListView smsList(MainActivity main) {
		View page = main.findViewById(R.id.fragmentSmsContainer);
		// Returns null while the SMS page is not in the container, for example while a contact
		// detail has replaced it. The search starts from fragmentSmsContainer because the contacts
		// tab's list uses the same id.
		return page == null ? null : (SwipeListView) page.findViewById(R.id.list);
	}

	static View row(ListView list, String number) {
		// Only laid-out children are checked, so a row scrolled out of view gives null. The tag
		// match finds the "张三 (2)" row by "13800138000".
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.user_name);
			if (number.equals(name.getTag()))
				return list.getChildAt(i);
		}
		return null;
	}

	static TextView name(ListView list, String number) {
		// Throws NullPointerException when no laid-out row has that number.
		return (TextView) row(list, number).findViewById(R.id.user_name);
	}

	static <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
		// setup takes the activity through create, start and resume to visible.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		opened.add(c);
		// Runs the work the new activity posted at start before the caller reads its views.
		AppHost.idle();
		return c.get();
	}

	static SMSChatActivity openChat(MainActivity main, String number) {
		row(smsList(main), number).findViewById(R.id.main_item).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The row must start the chat for a result with this request code. SmsRulesTest later
		// hands that chat's result back to main.
		assertEquals(8196, started.requestCode);
		return open(SMSChatActivity.class, started.intent);
	}

	/** Drags from x0 to x1 across the middle of row, as a finger would. */
	static void drag(ListView list, View row, float x0, float x1) {
		// y is the row's vertical middle. For a row with top 100 and height 80, y is 140.
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		// Ten moves, evenly spaced and 10 ms apart. From x0 900 to x1 200, move 5 is at 550. With
		// x0 equal to x1 the same sequence acts as a tap, which the tests use to press a button a
		// swipe has revealed.
		for (int i = 1; i <= 10; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y, 0));
		AppHost.idle();
	}

	static int smsCount(String selection, String... args) {
		// A null selection counts every message in the provider.
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms/"), null, selection, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	static String dialNumber(MainActivity main) throws Exception {
		// mPageCallLog is private, so reflection reads it. Its getPhoneNumber is the number the
		// dial page is holding.
		Field f = MainActivity.class.getDeclaredField("mPageCallLog");
		f.setAccessible(true);
		return ((PageCallLogs) f.get(main)).getPhoneNumber();
	}

	static int smsObservers() {
		return shadowOf(app.getContentResolver()).getContentObservers(Uri.parse("content://sms/")).size();
	}

	static String lastToast() {
		// Idling first lets a toast that was posted from a handler appear before it is read.
		AppHost.idle();
		return ShadowToast.getTextOfLatestToast();
	}

	// ---- jobs ----

	@Test
	public void job1_conversationsOnePerNumberSearchAndReload() throws Exception {
		MainActivity main = AppHost.launch().get();
		// The contacts tab first: its list also has the id "list" (SMS reloads once failed on it).
		main.findViewById(R.id.tabContact).performClick();
		AppHost.idle();
		main.findViewById(R.id.tabSms).performClick();
		// Waits for exactly the seed's two conversations.
		assertTrue(AppHost.waitFor(() -> smsList(main) != null && smsList(main).getChildCount() == 2, 5000));
		SwipeListView list = smsList(main);

		TextView unread = name(list, "10086");
		assertEquals("10086", unread.getText().toString());
		// Red marks a conversation that has an unread message.
		assertEquals(Color.RED, unread.getCurrentTextColor());
		assertTrue(((TextView) row(list, "10086").findViewById(R.id.sms_text)).getText().toString().startsWith("您的话费"));
		assertFalse(((TextView) row(list, "10086").findViewById(R.id.sms_date)).getText().toString().isEmpty());
		TextView read = name(list, "13800138000");
		assertEquals("张三 (2)", read.getText().toString());
		assertNotEquals(Color.RED, read.getCurrentTextColor());
		assertEquals("好的", ((TextView) row(list, "13800138000").findViewById(R.id.sms_text)).getText().toString());

		EditText search = (EditText) main.findViewById(R.id.fragmentSmsContainer).findViewById(R.id.textSearch);
		search.setText("张三");
		// The search matches the contact name here, and the number's start in the next step.
		assertTrue(AppHost.waitFor(() -> list.getChildCount() == 1 && row(list, "13800138000") != null, 3000));
		search.setText("1008");
		assertTrue(AppHost.waitFor(() -> list.getChildCount() == 1 && row(list, "10086") != null, 3000));
		// Clears the search so that the next wait counts every conversation.
		search.setText("");

		// The message is inserted into the provider only. The list reaches three rows without any
		// user action.
		AppHost.addSms(app, "10010", "流量提醒", 1, System.currentTimeMillis(), 0);
		assertTrue(AppHost.waitFor(() -> list.getChildCount() == 3 && row(list, "10010") != null, 5000));
	}

	@Test
	public void job2_swipeRowToCallOrDelete() throws Exception {
		MainActivity main = startOnSmsTab();
		SwipeListView list = smsList(main);
		// The drags below are placed as fractions of the list's width.
		int w = list.getWidth();

		View row = row(list, "10086");
		// A right-to-left drag from 90% to 20% of the width slides the front view left, so its
		// translation becomes negative.
		drag(list, row, w * 0.9f, w * 0.2f);
		assertTrue(row.findViewById(R.id.swipelist_frontview).getTranslationX() < 0);
		// Tap the delete button now showing at the right edge.
		drag(list, row, w - 5, w - 5);
		// The provider loses 10086's message as soon as the button is tapped. The list catches up
		// within the wait.
		assertEquals(0, smsCount("address = ?", "10086"));
		assertTrue(AppHost.waitFor(() -> list.getChildCount() == 1 && row(list, "10086") == null, 5000));
		// Only 张三's two messages remain.
		assertEquals(2, smsCount(null));

		row = row(list, "13800138000");
		// A left-to-right drag slides the front view right and shows the call button.
		drag(list, row, w * 0.1f, w * 0.8f);
		assertTrue(row.findViewById(R.id.swipelist_frontview).getTranslationX() > 0);
		// The call button shows at the left edge.
		drag(list, row, 5, 5);
		assertEquals("13800138000", dialNumber(main));
		// The call goes to the dial page, which shows phoneView with the number.
		assertTrue(main.findViewById(R.id.phoneView).isShown());
	}

	@Test
	public void job3_chatShowsMessagesInOrderAndSends() throws Exception {
		MainActivity main = startOnSmsTab();
		// Taken before the chat opens, so the end of the test can compare against it.
		int observers = smsObservers();
		SMSChatActivity chat = openChat(main, "13800138000");
		assertEquals("张三 (2)", ((TextView) chat.findViewById(R.id.sms_userinfo_title)).getText().toString());
		ListView lv = (ListView) chat.findViewById(R.id.lv_chat);
		assertEquals(2, lv.getAdapter().getCount());
		ChatEntity first = (ChatEntity) lv.getAdapter().getItem(0);
		ChatEntity second = (ChatEntity) lv.getAdapter().getItem(1);
		// Oldest first. The incoming message sits on the left and the reply on the right.
		assertEquals(Arrays.asList("你好，明天见", true, "好的", false),
				Arrays.asList(first.getContent(), first.isLeft(), second.getContent(), second.isLeft()));
		// The adapter count is ready at once, but the row views are laid out later, so the test
		// waits for them.
		assertTrue(AppHost.waitFor(() -> lv.getChildCount() == 2, 3000));
		assertEquals("你好，明天见", ((TextView) lv.getChildAt(0).findViewById(R.id.message_chat_left)).getText().toString());

		EditText text = (EditText) chat.findViewById(R.id.textSmsContent);
		chat.findViewById(R.id.btn_sms_send).performClick();
		assertEquals("短信内容为空！", lastToast());
		// Sending an empty box shows the toast and sends nothing.
		assertTrue(RecordingSmsManager.sentTo.isEmpty());

		text.setText("晚上见");
		chat.findViewById(R.id.btn_sms_send).performClick();
		// A short text goes out through sendTextMessage, and its parameters are read from
		// Robolectric's shadow.
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13800138000", sent.getDestinationAddress());
		assertEquals("晚上见", sent.getText());
		// The sent text is added at once as a right-side entry, and the box is emptied.
		assertEquals(3, lv.getAdapter().getCount());
		ChatEntity mine = (ChatEntity) lv.getAdapter().getItem(2);
		assertEquals("晚上见", mine.getContent());
		assertFalse(mine.isLeft());
		assertEquals("", text.getText().toString());

		// Closing the chat stops its watch on the phone's SMS.
		closeOpened();
		assertEquals(observers, smsObservers());
	}

	@Test
	public void job4_composeToTypedAndPickedRecipients() throws Exception {
		MainActivity main = startOnSmsTab();
		main.findViewById(R.id.fragmentSmsContainer).findViewById(R.id.btn_sms_new).performClick();
		// The intent that the new-message button started is built here as an activity of its own.
		ActivityNewSms compose = open(ActivityNewSms.class, shadowOf(main).getNextStartedActivity());
		EditText text = (EditText) compose.findViewById(R.id.textSmsContent);
		EditText number = (EditText) compose.findViewById(R.id.panelEdit);

		text.setText("会议改到三点");
		number.setText("12345");
		compose.findViewById(R.id.btn_sms_send).performClick();
		// The five-digit number is refused with a toast and nothing is sent. The eleven-digit
		// number below is accepted.
		assertEquals("请核对收件人号码", lastToast());
		assertTrue(RecordingSmsManager.sentTo.isEmpty());
		number.setText("13912345678");
		compose.findViewById(R.id.btn_sms_send).performClick();
		assertEquals(Arrays.asList("13912345678"), RecordingSmsManager.sentTo);

		compose.findViewById(R.id.btn_add_conta).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
		ActivityContactsSMS picker = open(ActivityContactsSMS.class, pick.intent);
		ListView contacts = (ListView) picker.findViewById(R.id.list);
		assertTrue(AppHost.waitFor(() -> contacts.getChildCount() == 2, 3000));
		contacts.getChildAt(0).findViewById(R.id.sms_contact_cb).performClick();
		contacts.getChildAt(1).findViewById(R.id.sms_contact_cb).performClick();
		picker.findViewById(R.id.btn_sms_ok).performClick();
		assertTrue(picker.isFinishing());
		// The picker was built on its own, so its result is handed to compose by hand.
		shadowOf(compose).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		FlowLayout chosen = (FlowLayout) compose.findViewById(R.id.select_contact_layout);
		// One chip is added for each picked contact.
		assertEquals(2, chosen.getChildCount());
		assertTrue(compose.findViewById(R.id.panelLayout).isShown());
		// Cleared so that only the send to the picked recipients is checked.
		RecordingSmsManager.sentTo.clear();
		text.setText("会议改到三点");
		compose.findViewById(R.id.btn_sms_send).performClick();
		// One send goes to each recipient, in the order the rows were picked: 李四 sorts before 张三.
		assertEquals(Arrays.asList("02012345678", "13800138000"), RecordingSmsManager.sentTo);
		assertEquals("会议改到三点", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void job5_openingAConversationMarksItRead() throws Exception {
		MainActivity main = startOnSmsTab();
		SwipeListView list = smsList(main);
		assertEquals(Color.RED, name(list, "10086").getCurrentTextColor());
		openChat(main, "10086");
		// The read marking runs on the chat's thread, so the wait allows up to 8000 ms.
		assertTrue(AppHost.waitFor(() -> smsCount("address = ? AND read = 0", "10086") == 0, 8000));
		// The list reloads from the phone's SMS and no longer marks the row.
		assertTrue(AppHost.waitFor(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Reads the adapter's item rather than a view, so that the read value is checked
				// as well as the colour.
				ItemDataSms item = (ItemDataSms) list.getAdapter().getItem(i);
				if (item.getPhoneNumber().equals("10086"))
					return item.getRead() == 1 && name(list, "10086").getCurrentTextColor() != Color.RED;
			}
			return false;
		}, 5000));
	}
}
