/*
 * Robolectric tests that drive the dial tab of MainActivity from launch on a 360×800 dp screen.
 * They cover call-log grouping, labels and times, the type filter and clear, T9 and number search
 * from the pad, swipe row actions, pad editing, copy, paste, tones and vibration, the emergency
 * screen and the call button. start() launches the app and waits for a row count, list, item and
 * row read the SwipeDismissListView, type presses pad keys by view id, drag and tap send synthetic
 * touch events straight to the list, and confirm checks and accepts the latest dialog.
 */
package com.belletor.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belletor.dialer.ui.SwipeDismissListView;
import com.belletor.dialer.ui.m.ItemDataCallLogs;
import com.belletor.dialer.ui.mcalllogs.AdapterCallLogs;
import com.belletor.dialer.ui.mcalllogs.DailView;
import com.belletor.dialer.ui.mcontacts.NewContactActivity;
import com.belletor.dialer.ui.msms.SMSChatActivity;
import com.belletor.dialer.util.ClipboardManagerUtil;
import com.belletor.dialer.util.FindChinaName;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The dial tab's jobs (issue 5), each from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class DialJobsTest {
	/**
	 * One minute in milliseconds, used to place calls at known ages.
	 */
	static final long MIN = 60000L;
	Application app;
	MainActivity act;

	@Before
	public void setUp() throws Exception {
		app = AppHost.prepare();
		// Mode 0 is Context.MODE_PRIVATE, the same mode the app's other preference writes use
		// here.
		app.getSharedPreferences("enowitSetting", 0).edit().putBoolean("isFirstUse", false).commit();
		MainActivity.mSharePreferences = null;
		// These static number lookups outlive a test, so they are emptied to stop cached names
		// leaking into the next one.
		CrashApplication.numToNameMap.clear();
		CrashApplication.numToContactIdMap.clear();
	}

	/** Launches the app and waits until the dial tab lists the given numbers of rows. */
	void start(int rows) throws Exception {
		act = AppHost.launch().get();
		// Waits for the list to exist and to show the expected count. Checking getAdapter() for
		// null first avoids failing before the call log has loaded.
		boolean loaded = AppHost.waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == rows, 10000);
		// On a timeout, the message lists the names that are shown, or says that no adapter was
		// set.
		assertTrue(list().getAdapter() == null ? "no adapter" : names().toString(), loaded);
		AppHost.settle(100);
	}

	SwipeDismissListView list() {
		return (SwipeDismissListView) act.findViewById(R.id.phoneView);
	}

	ItemDataCallLogs item(int i) {
		return (ItemDataCallLogs) list().getAdapter().getItem(i);
	}

	View row(int i) {
		// Maps an adapter position to its on-screen child. The result is null for a row that is
		// scrolled out of view.
		return list().getChildAt(i - list().getFirstVisiblePosition());
	}

	String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The page's title (the spinner's row holds a textView too). */
	String title() {
		// The title is the second child of the spinner's parent view.
		return ((TextView) ((ViewGroup) act.findViewById(R.id.spinner).getParent()).getChildAt(1)).getText().toString();
	}

	List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			names.add(item(i).getName());
		}
		return names;
	}

	EditText pad() {
		return (EditText) act.findViewById(R.id.keyboard_edit);
	}

	void type(String digits) {
		for (char c : digits.toCharArray()) {
			// '*' and '#' cannot be part of a resource name, so they map to fixed ids. Digits are
			// found by the name dail_num_<digit>.
			int id = c == '*' ? R.id.dail_num_star : c == '#' ? R.id.dail_num_j
					: act.getResources().getIdentifier("dail_num_" + c, "id", act.getPackageName());
			act.findViewById(id).performClick();
		}
		AppHost.idle();
	}

	void clearPad() {
		// A long press on backspace empties the pad, as the empty text asserted after clearPad in
		// the pad test shows.
		act.findViewById(R.id.keyboard_backspace).performLongClick();
		AppHost.idle();
	}

	int calls(String number) {
		Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
				number == null ? null : "number = ?", number == null ? null : new String[] { number }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** A finger drag across the list from (x, y) by dx, in steps, then lifted. */
	void drag(float x, float y, float dx) {
		// All events share one down time, as a single gesture needs. The five moves each go dx/5
		// further, and UP lands at x + dx.
		long t = SystemClock.uptimeMillis();
		touch(t, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 5; i++) {
			touch(t, MotionEvent.ACTION_MOVE, x + dx * i / 5, y);
		}
		touch(t, MotionEvent.ACTION_UP, x + dx, y);
		// The list is idled for 400 ms so that any snap or open animation ends before the
		// translation is read.
		shadowOf(act.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(t, MotionEvent.ACTION_DOWN, x, y);
		touch(t, MotionEvent.ACTION_UP, x, y);
		AppHost.idle();
	}

	void touch(long down, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		// The event goes straight to the list, so x and y are in the list's own coordinates.
		list().dispatchTouchEvent(e);
		e.recycle();
	}

	void confirm(String message) {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog must show this message, which also shows that the right question was
		// asked before the test confirms.
		assertEquals(message, text(d.getWindow().getDecorView(), R.id.txtContent));
		d.findViewById(R.id.btnOk).performClick();
		AppHost.idle();
	}

	@Test
	public void callLogListsCallsNewestFirstGroupedWithNameCountTypeAttributionAndTime() throws Exception {
		long now = System.currentTimeMillis();
		AppHost.addContact(app, "张三", "13800138000");
		AppHost.addCall(app, "13800138000", CallLog.Calls.INCOMING_TYPE, now - 30 * MIN);
		AppHost.addCall(app, "13912345678", CallLog.Calls.MISSED_TYPE, now - MIN - 1000);
		// Two missed calls from one number, 1 s apart, which the list joins into one row with a
		// count.
		AppHost.addCall(app, "13912345678", CallLog.Calls.MISSED_TYPE, now - MIN);
		start(2);
		View missed = row(0);
		// The grouped row shows the count, newest first, with its time taken from the newest call.
		assertEquals("13912345678(2)", text(missed, R.id.tvName));
		assertEquals("13912345678", text(missed, R.id.tvAddress));
		assertEquals("1分钟前", text(missed, R.id.tvTime));
		assertEquals(R.drawable.call_missed, shadowOf(((ImageView) missed.findViewById(R.id.callType)).getDrawable()).getCreatedFromResId());
		View known = row(1);
		assertEquals("张三", text(known, R.id.tvName));
		// A known contact's row shows a location looked up for the number ahead of the number
		// itself.
		assertEquals("北京市  13800138000", text(known, R.id.tvAddress));
		assertEquals("30分钟前", text(known, R.id.tvTime));
		assertEquals(R.drawable.call_recieved, shadowOf(((ImageView) known.findViewById(R.id.callType)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void filterShowsOneTypeAndClearDeletesEveryCallAfterAsking() throws Exception {
		AppHost.seed();
		start(2);
		Spinner spinner = (Spinner) act.findViewById(R.id.spinner);
		// Only the missed call matches, so the list shrinks to one row.
		spinner.setSelection(1); // 未接来电
		assertTrue(AppHost.waitFor(() -> list().getAdapter().getCount() == 1, 5000));
		assertEquals("13912345678", item(0).getPhoneNumber());
		// Position 7 is an action, not a filter. The spinner goes back to 0, and nothing is
		// deleted until the dialog is confirmed.
		spinner.setSelection(7); // 清除记录
		AppHost.settle(100);
		assertEquals(0, spinner.getSelectedItemPosition());
		assertEquals(2, calls(null));
		confirm("确定清除所有通话记录吗？");
		// The log and the list both empty only after the confirm.
		assertTrue(AppHost.waitFor(() -> calls(null) == 0 && list().getAdapter().getCount() == 0, 5000));
	}

	@Test
	public void padSearchFindsContactsByT9AndCallsByNumberElseOffersNewContact() throws Exception {
		AppHost.seed();
		AppHost.addCall(app, "02087654321", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 2 * MIN);
		start(3);
		// On the phone keypad, 9 and 7 carry z and s, the initials of the seeded contact's name. A
		// contact match shows the word asserted next in place of a time.
		type("97"); // 张三: zs
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("张三", item(0).getName());
		assertEquals("联系人", text(row(0), R.id.tvTime));
		clearPad();
		type("1391");
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("13912345678", item(0).getPhoneNumber());
		clearPad();
		// Digits that do not start with 1 still find a call by its number.
		type("0208"); // a call, under 全部记录, by digits not starting with 1
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("02087654321", item(0).getPhoneNumber());
		clearPad();
		// No contact or call matches 555, so the list is hidden and the two offered actions
		// replace it.
		type("555");
		ListView operator = (ListView) act.findViewById(R.id.operator);
		assertEquals(View.VISIBLE, operator.getVisibility());
		assertEquals(View.GONE, list().getVisibility());
		assertEquals("新建联系人", title());
		AppHost.settle(100);
		assertEquals("发送短信", text(operator.getChildAt(0), R.id.textView));
		assertEquals("保存号码", text(operator.getChildAt(1), R.id.textView));
		// Position 0 opens an SMS chat with the typed digits as the number extra.
		operator.performItemClick(operator.getChildAt(0), 0, 0);
		Intent sms = shadowOf(act).getNextStartedActivity();
		assertEquals(SMSChatActivity.class.getName(), sms.getComponent().getClassName());
		assertEquals("555", sms.getStringExtra("number"));
		// Position 1 opens the new-contact screen with the digits as the phone extra.
		operator.performItemClick(operator.getChildAt(1), 1, 1);
		Intent save = shadowOf(act).getNextStartedActivity();
		assertEquals(NewContactActivity.class.getName(), save.getComponent().getClassName());
		assertEquals("555", save.getStringExtra("phone"));
	}

	@Test
	public void rowActionsSwipeToSmsAndDeletePhotoToContactTapToPad() throws Exception {
		AppHost.seed();
		start(2);
		// The item height is also how far a swipe opens a row, so it is used as the expected
		// translation.
		int offset = act.getResources().getDimensionPixelSize(R.dimen.list_item_height);
		float y = row(0).getTop() + row(0).getHeight() / 2f;
		float mid = list().getWidth() / 2f;
		// Dragging further than the offset makes the front view stop at exactly +offset.
		drag(mid, y, offset + 20); // right: shows the SMS button on the left
		assertEquals(offset, row(0).findViewById(R.id.swipelist_frontview).getTranslationX(), 0.5f);
		// A tap in the middle of the revealed left strip hits the SMS button.
		tap(offset / 2f, y);
		Intent sms = shadowOf(act).getNextStartedActivity();
		assertEquals(SMSChatActivity.class.getName(), sms.getComponent().getClassName());
		assertEquals("13912345678", sms.getStringExtra("number"));

		row(1).findViewById(R.id.ivPhoto).performClick();
		ShadowActivity.IntentForResult contact = shadowOf(act).getNextStartedActivityForResult();
		// The photo opens the contact screen for a result with this request code.
		assertEquals(8194, contact.requestCode);
		assertEquals(NewContactActivity.class.getName(), contact.intent.getComponent().getClassName());
		assertEquals("13800138000", contact.intent.getStringExtra("phone"));

		float y1 = row(1).getTop() + row(1).getHeight() / 2f;
		drag(mid, y1, -offset - 20); // left: shows the delete button on the right
		// Opening the second row closes the first, so only one row is open at a time.
		assertEquals(0, row(0).findViewById(R.id.swipelist_frontview).getTranslationX(), 0.5f);
		assertEquals(-offset, row(1).findViewById(R.id.swipelist_frontview).getTranslationX(), 0.5f);
		tap(list().getWidth() - offset / 2f, y1);
		// Accepting the dialog removes every call from that number, not only the newest one.
		confirm("确定删除这些通话记录吗？");
		assertEquals(0, calls("13800138000"));
		assertTrue(AppHost.waitFor(() -> list().getAdapter().getCount() == 1, 5000));

		// Tapping a row copies its number into the pad.
		list().performItemClick(row(0), 0, 0);
		AppHost.idle();
		assertEquals("13912345678", pad().getText().toString());
	}

	@Test
	public void dialPadEditsAtCursorCopiesPastesSoundsVibratesAndShowsCarrier() throws Exception {
		// Both settings must be on for the key tone and vibration asserted at the end of the test.
		app.getSharedPreferences("enowitSetting", 0).edit().putBoolean("zhengdong", true).putBoolean("voice", true).commit();
		start(0);
		type("138");
		pad().setSelection(1);
		type("5");
		// With the cursor after the first digit, 5 is inserted there, "1" + "5" + "38", and the
		// cursor moves to 2.
		assertEquals("1538", pad().getText().toString());
		assertEquals(2, pad().getSelectionStart());
		// Backspace deletes the character before the cursor, the 5 just inserted.
		act.findViewById(R.id.keyboard_backspace).performClick();
		assertEquals("138", pad().getText().toString());
		pad().setSelection(0);
		// With the cursor at 0 there is nothing before it, so the text does not change.
		act.findViewById(R.id.keyboard_backspace).performClick();
		assertEquals("138", pad().getText().toString());
		// A long press on 0 inserts '+' at the cursor, which is still at 0.
		act.findViewById(R.id.dail_num_0).performLongClick();
		assertEquals("+138", pad().getText().toString());
		clearPad();
		assertEquals("", pad().getText().toString());
		type("13800138000");
		assertEquals("中国移动", ((TextView) act.findViewById(R.id.tvOperators)).getText().toString());
		act.findViewById(R.id.dail_num_copy).performClick();
		AppHost.idle();
		assertEquals("号码已复制", ShadowToast.getTextOfLatestToast());
		ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("13800138000", cm.getPrimaryClip().getItemAt(0).getText().toString());
		clearPad();
		// The clipboard still holds the copied number. A long press on the pad offers to paste it,
		// and the positive button does so.
		pad().performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals("13800138000", pad().getText().toString());

		Field f = DailView.class.getDeclaredField("mSoundPool");
		f.setAccessible(true);
		// mSoundPool is static, so the field is read with a null instance.
		SoundPool pool = (SoundPool) f.get(null);
		Vibrator vibrator = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
		// Tones and vibration may arrive later than the key press, so the test polls for both.
		assertTrue(AppHost.waitFor(() -> shadowOf(pool).wasResourcePlayed(R.raw.dtmf0)
				&& shadowOf(vibrator).getPattern() != null, 5000));
	}

	@Test
	public void emergencyKeyOpensTheScreenWhoseNumbersCallAndClose() throws Exception {
		start(0);
		act.findViewById(R.id.dail_num_mem).performClick();
		Intent open = shadowOf(act).getNextStartedActivity();
		assertEquals(EmergencyActivity.class.getName(), open.getComponent().getClassName());
		// The started intent is only recorded, so the test builds the emergency screen from it by
		// hand.
		EmergencyActivity screen = Robolectric.buildActivity(EmergencyActivity.class, open).setup().get();
		assertEquals("119 火警", ((TextView) screen.findViewById(R.id.emergency_119)).getText().toString());
		screen.findViewById(R.id.emergency_119).performClick();
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:119", call.getDataString());
		// Placing the call also finishes the emergency screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void mobileCallButtonCallsTypedNumberAndLabelFollowsSim() throws Exception {
		// The label under the call button is derived from the subscriber id set here.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460011234567890");
		start(0);
		assertEquals("中国联通", ((TextView) act.findViewById(R.id.id_main_text_call_phone)).getText().toString());
		type("10086");
		act.findViewById(R.id.id_main_button_call_phone).performClick();
		Intent call = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:10086", call.getDataString());
		clearPad();
		// For this code, the call button starts no call at all.
		type("*#06#");
		act.findViewById(R.id.id_main_button_call_phone).performClick();
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	// ---- rules the jobs rest on ----

	@Test
	public void t9RanksNameMatchesFirstAndKnowsSecondReadingsLatinNamesAndPrefixes() throws Exception {
		AppHost.addContact(app, "张三", "13800138000");
		AppHost.addContact(app, "周思思", "13700000001");
		AppHost.addContact(app, "李四", "02097000000");
		AppHost.addContact(app, "曾小贤", "13600000002");
		AppHost.addContact(app, "Jim", "13500000003");
		AppHost.addContact(app, "北京电视台东门外办公室", "01065000000");
		long now = System.currentTimeMillis();
		// Stored with a country prefix, this call still matches the contact's number and shows the
		// contact's name in row 0.
		AppHost.addCall(app, "+8613800138000", CallLog.Calls.INCOMING_TYPE, now - MIN);
		// The prefixed number is shown bare, as the second row's number assert shows.
		AppHost.addCall(app, "17951 13912345678", CallLog.Calls.MISSED_TYPE, now - 2 * MIN);
		start(2);
		assertEquals("张三", item(0).getName());
		assertEquals("13912345678", item(1).getPhoneNumber());
		// Name matches come first (zs, then the zss prefix). The third contact matches only
		// through digits inside its number.
		type("97"); // zs, zss, and 李四 by number only
		assertEquals(Arrays.asList("张三", "周思思", "李四"), names());
		clearPad();
		// 999 spells the initials z-x-x of the three characters, using the first reading of 曾.
		type("999"); // 曾 read zeng
		assertEquals(Arrays.asList("曾小贤"), names());
		clearPad();
		type("299"); // 曾 read ceng
		assertEquals(Arrays.asList("曾小贤"), names());
		clearPad();
		type("546");
		assertEquals(Arrays.asList("Jim"), names());
		clearPad();
		// 247 is b-g-s, the initials of the last three characters, so a match may start inside a
		// name.
		type("247"); // the end of a name too long to show whole
		assertEquals(Arrays.asList("北京电视台东门外办公室"), names());
		// A long name is cut to seven characters plus "...".
		assertEquals("北京电视台东门...", text(row(0), R.id.tvName));
		clearPad();
		ClipboardManagerUtil.copy("张三", act);
		pad().performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Pasted Chinese text is matched against call-log names. The match shows the stored +86
		// number without its prefix.
		AppHost.idle(); // a Chinese text is looked for in the call log's names
		assertEquals(Arrays.asList("张三"), names());
		assertEquals("13800138000", item(0).getPhoneNumber());
	}

	@Test
	public void groupingFiltersTimesAndLongNames() throws Exception {
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		// Stays on one day, whatever the hour.
		long base = now - cal.getTimeInMillis() > 10 * MIN ? now : cal.getTimeInMillis() - MIN;
		cal.add(Calendar.DAY_OF_YEAR, -1);
		cal.set(Calendar.HOUR_OF_DAY, 12);
		long yesterday = cal.getTimeInMillis();
		// Only the date changes, so this call is also at 12:00.
		cal.set(2020, Calendar.MARCH, 4);
		long old = cal.getTimeInMillis();
		AppHost.addContact(app, "欧阳一二三四五六七八", "13600000002");
		AppHost.addCall(app, "13912345678", CallLog.Calls.MISSED_TYPE, base - 1000);
		AppHost.addCall(app, "13912345678", CallLog.Calls.MISSED_TYPE, base - 2000);
		AppHost.addCall(app, "13912345678", CallLog.Calls.INCOMING_TYPE, base - 3000);
		AppHost.addCall(app, "13700000009", CallLog.Calls.OUTGOING_TYPE, base - 4000);
		AppHost.addCall(app, "13912345678", CallLog.Calls.INCOMING_TYPE, base - 5000);
		AppHost.addCall(app, "13600000002", CallLog.Calls.OUTGOING_TYPE, yesterday);
		AppHost.addCall(app, "13600000002", CallLog.Calls.OUTGOING_TYPE, old);
		start(6);
		String[] rows = { "13912345678(2)", "13912345678", "13700000009", "13912345678", "欧阳一二三四五...",
				"欧阳一二三四五..." };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i], text(row(i), R.id.tvName));
		}
		if (base == now) {
			// "刚刚" is only checked when the calls were placed at the current time.
			assertEquals("刚刚", text(row(0), R.id.tvTime));
		}
		assertEquals("昨天 12:00", text(row(4), R.id.tvTime));
		assertEquals("2020-03-04", text(row(5), R.id.tvTime));
		Spinner spinner = (Spinner) act.findViewById(R.id.spinner);
		// A filter shows each number once.
		spinner.setSelection(6); // 陌生号码: no contact name
		assertTrue(AppHost.waitFor(() -> names().equals(Arrays.asList("13912345678", "13700000009")), 5000));
		spinner.setSelection(4); // 手机拨出
		// names() reads getName from the items, so the contact's name appears here in full, not
		// cut.
		assertTrue(AppHost.waitFor(() -> names().equals(Arrays.asList("13700000009", "欧阳一二三四五六七八")), 5000));
	}

	@Test
	public void swipeSnapsBackWhenShortAndIsOffOnSearchResults() throws Exception {
		AppHost.seed();
		start(2);
		int offset = act.getResources().getDimensionPixelSize(R.dimen.list_item_height);
		float y = row(0).getTop() + row(0).getHeight() / 2f;
		// A drag of a third of the offset is too short to open the row, so it snaps back to 0.
		drag(list().getWidth() / 2f, y, offset / 3f);
		assertEquals(0, row(0).findViewById(R.id.swipelist_frontview).getTranslationX(), 0.5f);
		type("139");
		AppHost.settle(100);
		// While the list shows search results, even a full drag leaves the row closed.
		drag(list().getWidth() / 2f, y, offset + 20);
		assertEquals(0, row(0).findViewById(R.id.swipelist_frontview).getTranslationX(), 0.5f);
	}

	@Test
	public void pinyinMatchesOnlyWhenEveryLetterIsUsed() {
		FindChinaName find = new FindChinaName();
		// The second argument lists the name's syllables separated by commas. Full spelling
		// matches.
		assertTrue(find.valid("zhangsan", "zhang,san", 0));
		// Initials alone also match.
		assertTrue(find.valid("zs", "zhang,san", 0));
		// One letter more than the name holds: the last one is never matched.
		assertFalse(find.valid("zhangsanf", "zhang,san", 0));
	}
}
