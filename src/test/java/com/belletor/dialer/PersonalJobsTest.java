/*
 * Robolectric tests that drive the dialer by clicking its views through the memo screen, the
 * reminder alarm, the personal tab and its settings pages, then check saved preferences, started
 * intents, notifications and view text. setUp prepares the app through AppHost, stores an area
 * code and calls start, which stores the prefix and launches MainActivity. Robolectric only
 * records activities the app starts, so tests take the recorded intent with startedFor and build
 * the target activity themselves. step and AppHost.idle run posted main-looper work before each
 * assertion. PersonalRulesTest reuses the static helpers at the bottom.
 */
package com.belletor.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belletor.dialer.guide.BluetoothGuide;
import com.belletor.dialer.service.BlueToothService;
import com.belletor.dialer.ui.m.ItemDataCallLogs;
import com.belletor.dialer.ui.mcalllogs.DailView;
import com.belletor.dialer.ui.mcalllogs.NotepadDataEx;
import com.belletor.dialer.ui.mcalllogs.PageNotepadEx;
import com.belletor.dialer.ui.mcalllogs.PageNotepadView;
import com.belletor.dialer.ui.mcenter.setting.PageHelpInfo;
import com.belletor.dialer.ui.msms.ActivityNewSms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

/** Memos with reminders (issue 6) and the personal tab with its settings (issue 9), from the start. */
@RunWith(RobolectricTestRunner.class)
public class PersonalJobsTest {
	/**
	 * Application returned by AppHost.prepare, fresh for each test.
	 */
	private Application app;
	/**
	 * The app's own preference file; tests read it to check what the screens saved.
	 */
	private SharedPreferences prefs;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		app = AppHost.prepare();
		// Written before start so the personal page shows it and the area-code dialog opens with
		// it; commit writes it synchronously, before the launch reads it.
		prefs = app.getSharedPreferences("enowitSetting", Context.MODE_PRIVATE);
		prefs.edit().putString("areacode", "020").commit();
		main = start(app);
	}

	/** Seeds the phone, saves prefix 9 and starts the app past its first use. */
	static MainActivity start(Application app) throws Exception {
		// Static fields outlive a single test, so the cached preferences, the in-memory memo list
		// and both Bluetooth flags are reset before every launch.
		MainActivity.mSharePreferences = null;
		CrashApplication.mListNotepadData = new ArrayList<NotepadDataEx>();
		BlueToothService.IS_BT_CONNECTED = false;
		BlueToothService.IS_BT_CALLING = false;
		// isFirstUse false is how the launch gets past its first use; prefix 9 is the value the
		// prefix row and the call-prefix checks expect.
		app.getSharedPreferences("enowitSetting", Context.MODE_PRIVATE).edit().putBoolean("isFirstUse", false)
				.putString("prefix", "9").commit();
		AppHost.seed();
		MainActivity main = AppHost.launch().get();
		// Drains the intents recorded during launch, so a later startedFor only sees intents the
		// test itself caused.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		return main;
	}

	// ---- issue 6: memos ----

	@Test
	public void memoIsSavedShownOnTheRowAndKeptAfterRestart() throws Exception {
		Activity memo = openMemoOf(main, "13800138000");
		// The header joins the contact name seeded by AppHost.seed and the number with a hyphen.
		assertEquals("张三-13800138000", text(memo, R.id.breif_info));
		// Opens the reminder-time menu and picks id_item_no, so the memo is saved with no alarm.
		memo.findViewById(R.id.id_text_time).performClick();
		memo.findViewById(R.id.id_item_no).performClick();
		type(memo, R.id.id_edit_content, "记得回电");
		memo.findViewById(R.id.id_button_ok).performClick();
		// A saved memo closes its screen and is written into the notepad_date_p preference.
		assertTrue(memo.isFinishing());
		assertTrue(prefs.getString("notepad_date_p", "").contains("记得回电"));
		// Newer calls: the memo's row "1" becomes "3,1"; the other row becomes "11,10,…,4,2".
		long now = System.currentTimeMillis();
		// This call is one second short of an hour old; adding 1 to 8 to the second number's time
		// keeps its eight missed calls distinct.
		AppHost.addCall(app, "13800138000", CallLog.Calls.INCOMING_TYPE, now - 3599000L);
		for (int i = 1; i <= 8; i++)
			AppHost.addCall(app, "13912345678", CallLog.Calls.MISSED_TYPE, now - 600000L + i);
		AppHost.reloaded(main);
		ListView calls = (ListView) main.findViewById(R.id.phoneView);
		// Polls up to 5000 ms until the reload has regrouped the top row to 9 calls
		// (11,10,9,8,7,6,5,4,2 from the comment above).
		assertTrue(AppHost.waitFor(() -> ((ItemDataCallLogs) calls.getAdapter().getItem(0)).getCount() == 9, 5000));
		// The memo stays with its number after regrouping: that row shows icon_notepad, the other
		// row shows icon_pen and opens an empty memo.
		assertEquals(R.drawable.icon_notepad, shadowOf(rowOf(main, "13800138000").findViewById(R.id.id_button_notepad)
				.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.icon_pen, shadowOf(rowOf(main, "13912345678").findViewById(R.id.id_button_notepad)
				.getBackground()).getCreatedFromResId());
		assertEquals("", text(openMemoOf(main, "13912345678"), R.id.id_edit_content));

		// Clearing the memo list and the cached preferences, then launching again, acts as a
		// restart, so the memo can only come back from saved preferences.
		CrashApplication.mListNotepadData = new ArrayList<NotepadDataEx>();
		MainActivity.mSharePreferences = null;
		AppHost.launch();
		assertEquals("记得回电", CrashApplication.mListNotepadData.get(0).getContent());
	}

	@Test
	public void reminderFiresTheNotificationAndOpensTheMemoWithCallAndSms() throws Exception {
		Activity memo = openMemoOf(main, "13800138000");
		memo.findViewById(R.id.id_text_time).performClick();
		// id_item_half sets a reminder 30 minutes ahead, and the time label says so.
		memo.findViewById(R.id.id_item_half).performClick();
		assertEquals("30分钟后提醒", text(memo, R.id.id_text_time));
		type(memo, R.id.id_edit_content, "一起吃饭");
		memo.findViewById(R.id.id_button_ok).performClick();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		long delay = alarm.triggerAtTime - System.currentTimeMillis();
		// The lower bound of 28 minutes leaves room for the time spent between scheduling and this
		// check.
		assertTrue("delay " + delay, delay > 28 * 60000L && delay <= 30 * 60000L);
		// Robolectric does not fire alarms when their time comes, so the test sends the alarm's
		// PendingIntent itself.
		alarm.operation.send();
		AppHost.idle();

		boolean shown = false;
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications()) {
			// The |= accepts the match from any posted notification; its text is the memo header,
			// a newline, then the content.
			shown |= "张三-13800138000\n一起吃饭".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		assertTrue("the notification shows the memo", shown);
		Intent open = startedFor(PageNotepadView.class.getName());
		assertNotNull("the memo opens", open);
		Activity view = Robolectric.buildActivity(PageNotepadView.class, open).setup().get();
		// The memo view ends its text with a trailing newline.
		assertEquals("张三-13800138000\n一起吃饭\n", text(view, R.id.note_content));
		view.findViewById(R.id.go_to_tell).performClick();
		AppHost.idle();
		// The call button fills the dial pad in MainActivity with the memo's number.
		assertEquals("13800138000", ((DailView) main.findViewById(R.id.IdSoftKeyboardView)).getPhoneNumber());

		// A second instance built from the same intent checks the SMS button on its own.
		view = Robolectric.buildActivity(PageNotepadView.class, open).setup().get();
		view.findViewById(R.id.go_to_sms).performClick();
		Intent sms = startedFor(ActivityNewSms.class.getName());
		// The SMS screen gets the number in the phoneNumberFromHintNote extra.
		assertEquals("13800138000", sms.getStringExtra("phoneNumberFromHintNote"));
	}

	// ---- issue 9: personal tab and settings ----

	@Test
	public void personalPageShowsItsRowsWithPrefixAndAreaCode() throws Exception {
		openPersonal(main);
		for (int id : new int[] { R.id.id_personal_button_login, R.id.IdPersonalCloud, R.id.IdSettingPrefix,
				R.id.IdPersonalAreacode, R.id.IdPersonalBluetooth, R.id.IdPersonalFeedback, R.id.IdPersonalSetting,
				R.id.IdPersonalExit }) {
			assertTrue(main.findViewById(id).isShown());
		}
		assertEquals("登录", text(main, R.id.id_personal_button_login));
		// The labels show the prefix 9 from start and the area code 020 from setUp in parentheses.
		assertEquals("拨号前缀(9)", text(main, R.id.IdSettingTextPrefix));
		assertEquals("区号设置(020)", text(main, R.id.IdSetAreacodeText));
	}

	@Test
	public void prefixAndAreaCodeDialogsSaveAndShowTheValue() throws Exception {
		openPersonal(main);
		main.findViewById(R.id.IdSettingPrefix).performClick();
		// answerDialog returns the text the dialog first held, so this also proves the dialog
		// opens with the current prefix.
		assertEquals("9", answerDialog("8"));
		assertEquals("8", prefs.getString("prefix", null));
		assertEquals("拨号前缀(8)", text(main, R.id.IdSettingTextPrefix));

		main.findViewById(R.id.IdPersonalAreacode).performClick();
		assertEquals("020", answerDialog("0755"));
		assertEquals("0755", prefs.getString("areacode", null));
		assertEquals("区号设置(0755)", text(main, R.id.IdSetAreacodeText));
	}

	@Test
	public void settingSwitchesAreSavedAndFollowed() throws Exception {
		// Clears the record of killed processes so wasKilled reflects only this test.
		ShadowProcess.clearKilledProcesses();
		openPersonal(main);
		open(main, R.id.IdPersonalSetting);
		slide(main, R.id.IdSettingSwitchKeepBtConn, false);
		slide(main, R.id.IdSettingSwitchSound, true);
		slide(main, R.id.IdSettingSwitchShake, true);
		assertEquals(false, prefs.getBoolean("auto_keep_bluetooth", true));
		assertEquals(true, prefs.getBoolean("voice", false));
		assertEquals(true, prefs.getBoolean("zhengdong", false));

		main.findViewById(R.id.tabDail).performClick();
		DailView pad = (DailView) main.findViewById(R.id.IdSoftKeyboardView);
		// The dial pad's SoundPool is private, so it is read by reflection to check which sound
		// played.
		Field pool = DailView.class.getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		ShadowSoundPool sound = Shadow.extract(pool.get(pad));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		pad.findViewById(R.id.dail_num_5).performClick();
		// Polls up to 5000 ms for both the vibration and the key sound after one key tap.
		assertTrue(AppHost.waitFor(() -> shadowOf(vibrator).isVibrating()
				&& sound.wasResourcePlayed(R.raw.dtmf0), 5000));

		// The first Back clears the typed number; the second, with keep-Bluetooth off, kills the
		// process.
		back(main);
		assertEquals("", pad.getPhoneNumber());
		back(main);
		assertTrue("keep-Bluetooth off: Back ends the app", ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void ipDiallingIsSavedAndPrefixesANonLocalBluetoothCall() throws Exception {
		openPersonal(main);
		open(main, R.id.IdPersonalSetting);
		open(main, R.id.IdSettingIP);
		slide(main, R.id.IdSettingSwitchIP, true);
		main.findViewById(R.id.IdPersonalSettingIp).performClick();
		answerDialog("17951");
		assertEquals(true, prefs.getBoolean("set_ip_switch", false));
		assertEquals("17951", prefs.getString("set_ip_data", null));
		assertEquals("IP号码：17951", text(main, R.id.IdSettingIpData));
		main.findViewById(R.id.IdPersonalSettingIp).performClick();
		// Reopening the IP dialog shows the saved number.
		assertEquals("17951", answerDialog("17951"));

		main.findViewById(R.id.tabDail).performClick();
		((DailView) main.findViewById(R.id.IdSoftKeyboardView)).setPhoneNumber("13800138000");
		// The Bluetooth call button only moves on to CallActivity while this flag is true.
		BlueToothService.IS_BT_CONNECTED = true;
		main.findViewById(R.id.id_main_button_call_bt).performClick();
		Intent call = startedFor(CallActivity.class.getName());
		// For this number the prefix extra is the dial prefix 9, then the IP number 17951, then 0.
		assertEquals("9" + "17951" + "0", call.getStringExtra("prefix"));
	}

	@Test
	public void guideRowOpensBluetoothGuideWhoseButtonOpensBluetoothSettings() throws Exception {
		openPersonal(main);
		open(main, R.id.IdPersonalSetting);
		main.findViewById(R.id.IdSettingGuide).performClick();
		// The guide is built from the intent the guide row started.
		Activity guide = Robolectric.buildActivity(BluetoothGuide.class, startedFor(BluetoothGuide.class.getName()))
				.setup().get();
		guide.findViewById(R.id.set_blue_tooth).performClick();
		// The guide's button starts the system Bluetooth settings action.
		assertNotNull(startedFor(Settings.ACTION_BLUETOOTH_SETTINGS));
		guide.findViewById(R.id.set_bluetooth_next).performClick();
		assertTrue(guide.isFinishing());
	}

	@Test
	public void aboutPageShowsTheLinkAndItsHelpRowOpensHelp() throws Exception {
		openPersonal(main);
		open(main, R.id.IdPersonalSetting);
		open(main, R.id.IdSettingAboutUs);
		Spanned link = (Spanned) ((TextView) main.findViewById(R.id.link)).getText();
		assertEquals("小胖猴拨号器", link.toString());
		// The link text carries exactly one URLSpan; its URL is the first span's.
		assertEquals("http://dialer.example/index.html", link.getSpans(0, link.length(), URLSpan.class)[0].getURL());
		main.findViewById(R.id.help).performClick();
		// The help row starts PageHelpInfo, and building it from that intent must not throw.
		Robolectric.buildActivity(PageHelpInfo.class, startedFor(PageHelpInfo.class.getName())).setup();
	}

	@Test
	public void numberLookupShowsCarrierAndRegion() throws Exception {
		openPersonal(main);
		open(main, R.id.IdPersonalSetting);
		open(main, R.id.IdSettingGuishudi);
		type(main, R.id.etPhone, "13800138000");
		main.findViewById(R.id.btSearch).performClick();
		// Idles so the lookup result is shown before its fields are read.
		AppHost.idle();
		assertEquals("13800138000", text(main, R.id.tvPhone));
		assertEquals("移动", text(main, R.id.tvProc));
		assertEquals("北京市", text(main, R.id.tvGuishudi));
	}

	@Test
	public void bluetoothRowOpensBluetoothSettings() throws Exception {
		openPersonal(main);
		main.findViewById(R.id.IdPersonalBluetooth).performClick();
		assertNotNull(startedFor(Settings.ACTION_BLUETOOTH_SETTINGS));
	}

	// ---- helpers ----

	static void step() {
		// Runs 600 ms of main-looper time so delayed UI posts fire, then lets AppHost finish the
		// remaining work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		AppHost.idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Sets the text directly; no key events are sent.
	 */
	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static void openPersonal(MainActivity main) {
		main.findViewById(R.id.tabSettings).performClick();
		step();
	}

	static void open(MainActivity main, int row) {
		main.findViewById(row).performClick();
		step();
	}

	static void back(MainActivity main) {
		// Calls onKeyDown directly, then steps so the page change or exit takes effect.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		step();
	}

	/** Types the answer into the UICommonDialog on screen and confirms; returns what it showed first. */
	static String answerDialog(String answer) {
		AppHost.idle();
		// Works on the most recent dialog, so it must be called right after the click that opens
		// one.
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView field = (TextView) dialog.findViewById(R.id.dialog_message);
		String before = field.getText().toString();
		field.setText(answer);
		dialog.findViewById(R.id.dialog_positive).performClick();
		AppHost.idle();
		return before;
	}

	/** Slides a WiperSwitchUI on (to its right end) or off (to its left end). */
	static void slide(MainActivity main, int id, boolean on) {
		View wiper = main.findViewById(id);
		// The press lands at x=5 and the release at 1 or at width-1, which keeps both ends inside
		// the view.
		wiper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		wiper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, on ? wiper.getWidth() - 1 : 1, 5, 0));
	}

	/** The first started activity intent (since the last call) for the class or action, or null. */
	static Intent startedFor(String what) {
		Intent next;
		// Each intent read here is taken off the queue, matched or not, so an intent skipped while
		// looking for another one is gone for later calls.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// Matches either the intent's action or its component class name, so one helper covers
			// activities and system actions.
			if (what.equals(next.getAction())
					|| (next.getComponent() != null && what.equals(next.getComponent().getClassName()))) {
				return next;
			}
		}
		return null;
	}

	static View rowOf(MainActivity main, String number) throws Exception {
		ListView calls = (ListView) main.findViewById(R.id.phoneView);
		// Waits until the list holds both seeded numbers.
		assertTrue(AppHost.waitFor(() -> calls.getAdapter().getCount() == 2, 5000));
		for (int i = 0; i < calls.getAdapter().getCount(); i++) {
			if (number.equals(((ItemDataCallLogs) calls.getAdapter().getItem(i)).getPhoneNumber())) {
				// With no view to reuse, getView builds a fresh row view, not the one on screen,
				// so clicks on it still reach the adapter's handlers.
				return calls.getAdapter().getView(i, null, calls);
			}
		}
		throw new AssertionError("no row for " + number);
	}

	/** Taps the pen of the number's call row and opens the memo screen it starts. */
	static Activity openMemoOf(MainActivity main, String number) throws Exception {
		// Taps the pen button of the row, then builds PageNotepadEx from the intent that tap
		// started.
		rowOf(main, number).findViewById(R.id.IdEditNotepad).performClick();
		return Robolectric.buildActivity(PageNotepadEx.class, startedFor(PageNotepadEx.class.getName())).setup().get();
	}
}
