/*
 * Tests the rules and edge cases beneath the memo and personal-tab flows, reusing
 * PersonalJobsTest's start method and its static helpers. Unlike that class, setUp turns IP
 * dialling on with 17951 and stores no area code before launch, so the Bluetooth call test first
 * meets the area-code prompt. Cases covered are empty or repeated memo input, editing a memo in
 * place, reminder times in the past, cancelled and empty dialog answers, Back across settings
 * pages, and number lookups that find no carrier or no region. Alarms are read through the alarm
 * service of MainActivity.current.
 */
package com.belletor.dialer;

import static com.belletor.dialer.PersonalJobsTest.answerDialog;
import static com.belletor.dialer.PersonalJobsTest.back;
import static com.belletor.dialer.PersonalJobsTest.open;
import static com.belletor.dialer.PersonalJobsTest.openMemoOf;
import static com.belletor.dialer.PersonalJobsTest.openPersonal;
import static com.belletor.dialer.PersonalJobsTest.startedFor;
import static com.belletor.dialer.PersonalJobsTest.text;
import static com.belletor.dialer.PersonalJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.TimePicker;

import com.belletor.dialer.service.BlueToothService;
import com.belletor.dialer.ui.mcalllogs.DailView;
import com.belletor.dialer.ui.mcalllogs.PageNotepadTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The rules and branches under the memo and personal-tab jobs. */
@RunWith(RobolectricTestRunner.class)
public class PersonalRulesTest {
	private SharedPreferences prefs;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Application app = AppHost.prepare();
		prefs = app.getSharedPreferences("enowitSetting", Context.MODE_PRIVATE);
		// IP dialling is on before launch, so the local Bluetooth call below shows that a local
		// number skips the IP number.
		prefs.edit().putBoolean("set_ip_switch", true).putString("set_ip_data", "17951").commit();
		main = PersonalJobsTest.start(app);
	}

	private static ShadowAlarmManager alarms() {
		// Reads alarms through the activity that is current at the time of the call.
		return shadowOf((AlarmManager) MainActivity.current.getSystemService(Context.ALARM_SERVICE));
	}

	private static String toast() {
		// Idles first so a toast posted by the last click is shown before its text is read.
		AppHost.idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void memoNeedsTextAndTimeTakesEachQuickPhraseOnceAndIsEditedInPlace() throws Exception {
		Activity memo = openMemoOf(main, "13800138000");
		// With no text and no time set, OK shows a toast and keeps the screen open.
		memo.findViewById(R.id.id_button_ok).performClick();
		assertEquals("请编辑好内容及时间", toast());
		assertFalse(memo.isFinishing());
		ListView phrases = (ListView) memo.findViewById(R.id.alarm_listview);
		// Phrase 0 tapped twice is added once; phrase 3 goes on a new line, giving two lines.
		phrases.performItemClick(null, 0, 0);
		phrases.performItemClick(null, 0, 0);
		phrases.performItemClick(null, 3, 3);
		assertEquals("一起吃饭\n回复邮件", text(memo, R.id.id_edit_content));
		memo.findViewById(R.id.id_text_time).performClick();
		memo.findViewById(R.id.id_item_no).performClick();
		memo.findViewById(R.id.id_button_ok).performClick();
		// Choosing no reminder saves the memo without scheduling an alarm.
		assertNull("不提醒 sets no alarm", alarms().getNextScheduledAlarm());

		// Reopening the same number shows the saved text, and saving new text replaces it: one
		// memo remains and the old text is gone from preferences.
		memo = openMemoOf(main, "13800138000");
		assertEquals("一起吃饭\n回复邮件", text(memo, R.id.id_edit_content));
		type(memo, R.id.id_edit_content, "改期");
		memo.findViewById(R.id.id_text_time).performClick();
		memo.findViewById(R.id.id_item_no).performClick();
		memo.findViewById(R.id.id_button_ok).performClick();
		assertEquals(1, CrashApplication.mListNotepadData.size());
		assertEquals("改期", CrashApplication.mListNotepadData.get(0).getContent());
		assertFalse(prefs.getString("notepad_date_p", "").contains("回复邮件"));
	}

	@Test
	public void chosenReminderTimeMustBeLaterAndTheAlarmIsSetForIt() throws Exception {
		Activity memo = openMemoOf(main, "13800138000");
		memo.findViewById(R.id.id_text_time).performClick();
		memo.findViewById(R.id.id_item_auto).performClick();
		// The custom-time choice starts PageNotepadTime for a result; it is built from that
		// recorded intent.
		Intent pick = shadowOf(memo).getNextStartedActivityForResult().intent;
		Activity time = Robolectric.buildActivity(PageNotepadTime.class, pick).setup().get();
		CalendarView calendar = (CalendarView) time.findViewById(R.id.IdNotepadCalerderView);
		TimePicker clock = (TimePicker) time.findViewById(R.id.IdNotepadTimePicker);
		// 09:05 yesterday is before now, so OK shows a toast and the picker stays open.
		clock.setCurrentHour(9);
		clock.setCurrentMinute(5);
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_MONTH, -1);
		calendar.setDate(when.getTimeInMillis());
		time.findViewById(R.id.IdNotepadSettingTimeOK).performClick();
		assertEquals("请选择稍后的时间", toast());
		assertFalse(time.isFinishing());

		// Two days after yesterday is tomorrow, set to exactly 09:05:00.000, which is in the
		// future.
		when.add(Calendar.DAY_OF_MONTH, 2);
		when.set(Calendar.HOUR_OF_DAY, 9);
		when.set(Calendar.MINUTE, 5);
		when.set(Calendar.SECOND, 0);
		when.set(Calendar.MILLISECOND, 0);
		calendar.setDate(when.getTimeInMillis());
		time.findViewById(R.id.IdNotepadSettingTimeOK).performClick();
		assertTrue(time.isFinishing());
		// Robolectric does not send results back by itself, so the picker's result is handed to
		// the memo screen here.
		shadowOf(memo).receiveResult(pick, shadowOf(time).getResultCode(), shadowOf(time).getResultIntent());
		assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(when.getTime()), text(memo, R.id.id_text_time));

		type(memo, R.id.id_edit_content, "开会");
		memo.findViewById(R.id.id_button_ok).performClick();
		long trigger = alarms().getNextScheduledAlarm().triggerAtTime;
		// The alarm must fire within 2 seconds of the chosen time.
		assertTrue("alarm at " + trigger, Math.abs(trigger - when.getTimeInMillis()) < 2000);
	}

	@Test
	public void bluetoothCallAsksForTheAreaCodeFirstAndDialsALocalNumberWithoutIp() throws Exception {
		openPersonal(main);
		main.findViewById(R.id.tabDail).performClick();
		((DailView) main.findViewById(R.id.IdSoftKeyboardView)).setPhoneNumber("02012345678");
		BlueToothService.IS_BT_CONNECTED = true;
		main.findViewById(R.id.id_main_button_call_bt).performClick();
		// With no area code saved, the call button asks for one instead of starting a call; the
		// dialog opens empty.
		assertNull("no call without an area code", startedFor(CallActivity.class.getName()));
		assertEquals("", answerDialog("020"));
		assertEquals("020", prefs.getString("areacode", null));
		assertEquals("the personal page follows", "区号设置(020)", text(main, R.id.IdSetAreacodeText));

		main.findViewById(R.id.id_main_button_call_bt).performClick();
		// The number begins with the saved area code 020, so only the dial prefix is sent, without
		// the IP number.
		assertEquals("local: the prefix alone", "9", startedFor(CallActivity.class.getName()).getStringExtra("prefix"));
	}

	@Test
	public void prefixDialogCancelKeepsTheValueAndAnEmptyOneDropsIt() throws Exception {
		openPersonal(main);
		main.findViewById(R.id.IdSettingPrefix).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((android.widget.TextView) dialog.findViewById(R.id.dialog_message)).setText("5");
		// Cancel closes the dialog without saving the typed 5.
		dialog.findViewById(R.id.dialog_negative).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("9", prefs.getString("prefix", null));
		assertEquals("拨号前缀(9)", text(main, R.id.IdSettingTextPrefix));

		main.findViewById(R.id.IdSettingPrefix).performClick();
		// An empty answer is saved as an empty prefix, and the label drops its parentheses.
		answerDialog("");
		assertEquals("", prefs.getString("prefix", null));
		assertEquals("拨号前缀", text(main, R.id.IdSettingTextPrefix));
	}

	@Test
	public void backClosesOpenedPagesFirstAndCloudNeedsALogin() throws Exception {
		ShadowProcess.clearKilledProcesses();
		openPersonal(main);
		main.findViewById(R.id.IdPersonalCloud).performClick();
		// The cloud row only shows a toast while nobody is logged in.
		assertEquals("请先登录", toast());
		open(main, R.id.IdPersonalSetting);
		open(main, R.id.IdSettingIP);
		// Back from the IP page returns to the settings list, not to the personal page.
		back(main);
		assertTrue(main.findViewById(R.id.IdSettingGuishudi).isShown());
		open(main, R.id.IdSettingBack);
		assertTrue(main.findViewById(R.id.IdPersonalCloud).isShown());
		// The settings back row returns to the personal page and takes the settings rows out of
		// the view tree.
		assertNull(main.findViewById(R.id.IdSettingGuishudi));
		back(main);
		// With keep-Bluetooth not turned off, Back on the personal page does not end the process.
		assertFalse("keep-Bluetooth on: Back keeps the app", ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void numberLookupOfALandlineAndOfATooShortNumber() throws Exception {
		openPersonal(main);
		open(main, R.id.IdPersonalSetting);
		open(main, R.id.IdSettingGuishudi);
		type(main, R.id.etPhone, "02012345678");
		main.findViewById(R.id.btSearch).performClick();
		AppHost.idle();
		// A landline number gets an empty carrier but still a region.
		assertEquals("", text(main, R.id.tvProc));
		assertEquals("广东 广州市", text(main, R.id.tvGuishudi));
		type(main, R.id.etPhone, "12345");
		main.findViewById(R.id.btSearch).performClick();
		AppHost.idle();
		// A number too short to look up is echoed back, with an empty region.
		assertEquals("12345", text(main, R.id.tvPhone));
		assertEquals("", text(main, R.id.tvGuishudi));
	}
}
