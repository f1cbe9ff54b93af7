/*
 * Runs each box job end to end: setUp prepares the host, starts the box on Robolectric's shadow
 * socket and marks the app as used, then each test launches the app and drives it by taps or by
 * frames from the box. The assertions check the box's recorded state and frames, the call log
 * through calls(), the preferences and the activities the app starts. The Bluetooth flags and
 * singletons are static, so tearDown resets them, and RecordingSmsManager.sentTo is cleared in
 * setUp. The static helpers at the end are shared, and BoxRulesTest imports them.
 */
package com.belletor.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belletor.dialer.guide.DeviceActivity;
import com.belletor.dialer.service.BlueToothService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import standin.box.DialerBox;

/** The box jobs of issue 4, each from the app's start with the stand-in box on the shadow socket. */
@RunWith(RobolectricTestRunner.class)
public class BoxJobsTest {
	private DialerBox box;

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
		box = BoxHost.start();
		// isFirstUse false keeps the launch from opening Welcome ahead of the activities the tests
		// wait for.
		prefs().edit().putBoolean("isFirstUse", false).commit();
		RecordingSmsManager.sentTo.clear();
	}

	@After
	public void tearDown() {
		// Without this reset, a connection left by one test would carry over into the next through
		// the static service and manager state.
		BoxHost.reset();
	}

	@Test
	public void connectThroughThePicker() throws Exception {
		box.setAreaCode("0755");
		box.setPrefix("9");
		box.addMissedCall("013912345678");
		MainActivity main = AppHost.launch().get();
		// With no box saved, the service must exist before the call button is tapped, and the tap
		// then opens the picker.
		assertTrue(AppHost.waitFor(() -> BlueToothService.current != null, 5000));

		main.findViewById(R.id.id_main_button_call_bt).performClick();
		ShadowActivity.IntentForResult picker = nextForResult(main);
		assertEquals(DeviceActivity.class.getName(), picker.intent.getComponent().getClassName());
		Activity device = Robolectric.buildActivity(DeviceActivity.class, picker.intent).setup().get();
		// Item 0 is the only bonded device, the box that BoxHost.start() paired.
		shadowOf((ListView) device.findViewById(R.id.device_list)).performItemClick(0);
		assertTrue(device.isFinishing());
		// The picker was built as a separate activity, so its result is handed back to the main
		// screen here.
		shadowOf(main).receiveResult(picker.intent, shadowOf(device).getResultCode(), shadowOf(device).getResultIntent());

		assertEquals(BoxHost.BOX_MAC, prefs().getString("mac_address", ""));
		// One condition covers the whole exchange after connecting: the area code saved in the
		// preferences, the prefix in the static field, and the box's missed call logged as
		// BOX_MISSED.
		assertTrue(AppHost.waitFor(() -> "0755".equals(prefs().getString("areacode", ""))
				&& "9".equals(CrashApplication.STR_CALL_PREFIX) && calls("13912345678", BOX_MISSED) == 1, 10000));
		// The box holds the phone's address without colons, so "AC:37:43:5D:2E:10" becomes
		// "AC37435D2E10".
		assertEquals(BoxHost.PHONE_MAC.replace(":", ""), box.getBoundMac());
		ImageView status = (ImageView) main.findViewById(R.id.btStatu);
		// Advances the looper clock by two seconds, so the status check has run at least once
		// before the icon is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the status check runs each second
		assertEquals(R.drawable.connection_enable, shadowOf(status.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void dialAndHangUp() throws Exception {
		box.setAreaCode("0755");
		box.setPrefix("9");
		// Turns on the IP prefix 17951, which then appears in the dialled number below.
		prefs().edit().putBoolean("set_ip_switch", true).putString("set_ip_data", "17951").commit();
		AppHost.seed();
		MainActivity main = connectAtStart();
		assertTrue(AppHost.waitFor(() -> "0755".equals(CrashApplication.STR_CALL_AREACODE)
				&& "9".equals(CrashApplication.STR_CALL_PREFIX), 5000));

		type(main, "13800138000");
		main.findViewById(R.id.id_main_button_call_bt).performClick();
		byte[] dial = box.awaitFrame(0xFF, 5000);
		// not local (Beijing): prefix, IP prefix and a leading 0; the declared prefix length is 1
		assertEquals("917951013800138000", box.getDialledNumber());
		assertEquals(1, box.getDialledPrefixLength());
		// Byte 2 of a frame carries the frame's full length, so it must equal the size of the
		// array.
		assertEquals(dial.length, dial[2]);

		ShadowActivity.IntentForResult call = nextForResult(main);
		assertEquals(CallActivity.class.getName(), call.intent.getComponent().getClassName());
		ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, call.intent).setup();
		// The name comes from the contact that seed() added for this number.
		assertEquals("张三", text(screen.get(), R.id.nameTv));
		assertEquals("13800138000", text(screen.get(), R.id.phoneTv));
		assertEquals("北京市", text(screen.get(), R.id.guishudiTv));
		// The hang-up below is tested only once the app has marked the box as calling.
		assertTrue(AppHost.waitFor(() -> BlueToothService.IS_BT_CALLING, 3000));

		screen.get().findViewById(R.id.hungup).performClick();
		assertTrue(box.awaitFrame(0x10, 3000) != null);
		assertTrue(AppHost.waitFor(() -> !box.isCalling(), 3000));
		// Logging the outgoing call as BOX_OUT is checked only after the screen is torn down.
		screen.pause().stop().destroy();
		assertEquals(1, calls("13800138000", BOX_OUT));
	}

	@Test
	public void incomingAndMissedCalls() throws Exception {
		AppHost.seed();
		connectAtStart();

		box.sendIncomingCall("02012345678");
		// Drops any other started activities until TelPhoneActivity appears.
		Intent ring = nextStarted(TelPhoneActivity.class);
		assertEquals("02012345678", ring.getStringExtra("phone"));
		assertTrue(AppHost.waitFor(() -> calls("02012345678", BOX_IN) == 1, 3000));
		Activity screen = Robolectric.buildActivity(TelPhoneActivity.class, ring).setup().get();
		assertEquals("李四", text(screen, R.id.nameTv));
		assertEquals("广东 广州市", text(screen, R.id.guishudiTv));

		// The mobile number loses its trunk 0, while the fixed-line number 075588886666 is logged
		// just as it was sent.
		box.sendMissedCalls("013912345678", "075588886666");
		assertTrue(AppHost.waitFor(() -> calls("13912345678", BOX_MISSED) == 1 && calls("075588886666", BOX_MISSED) == 1, 3000));
	}

	@Test
	public void pcRelay() throws Exception {
		connectAtStart();

		box.sendSms(Arrays.asList("13800138000", "10086"), "明天 上午十点开会");
		// One send per recipient, recorded in order, so two recipients give two entries.
		assertTrue(AppHost.waitFor(() -> RecordingSmsManager.sentTo.size() == 2, 3000));
		assertEquals(Arrays.asList("13800138000", "10086"), RecordingSmsManager.sentTo);
		assertEquals("明天 上午十点开会", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

		box.sendPcDial("13912345678");
		// A null class accepts the first started activity; the ACTION_CALL intent is checked by
		// its action and data instead.
		Intent call = nextStarted(null);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13912345678", call.getDataString());
	}

	@Test
	public void settingsReachTheBox() throws Exception {
		box.setAreaCode("0755");
		box.setPrefix("9");
		MainActivity main = connectAtStart();
		assertTrue(AppHost.waitFor(() -> "0755".equals(CrashApplication.STR_CALL_AREACODE)
				&& "9".equals(CrashApplication.STR_CALL_PREFIX), 5000));

		// The settings rows can be tapped only once the settings page is shown.
		main.findViewById(R.id.tabSettings).performClick();
		AppHost.idle();
		main.findViewById(R.id.IdSettingPrefix).performClick();
		confirmDialog("8");
		main.findViewById(R.id.IdPersonalAreacode).performClick();
		confirmDialog("021");
		// The box's values change only after the app has sent it the confirmed settings.
		assertTrue(AppHost.waitFor(() -> "8".equals(box.getPrefix()) && "021".equals(box.getAreaCode()), 3000));
	}

	/** Saves the box as chosen, starts the app and waits until it has bound the box. */
	static MainActivity connectAtStart() throws Exception {
		BoxHost.saveBox();
		MainActivity main = AppHost.launch().get();
		// The bind flag is set only after the box accepts this phone; the 10 s limit covers both
		// the connection and the exchange.
		assertTrue(AppHost.waitFor(() -> BlueToothService.IS_BT_BIND_MAC, 10000));
		return main;
	}

	/** Taps the digits on the dial pad. */
	static void type(MainActivity main, String digits) {
		for (char c : digits.toCharArray()) {
			// Each key is looked up by name, so '1' maps to dail_num_1; a character with no such
			// id would make findViewById return null.
			main.findViewById(main.getResources().getIdentifier("dail_num_" + c, "id", main.getPackageName()))
					.performClick();
		}
		AppHost.idle();
	}

	static ShadowActivity.IntentForResult nextForResult(MainActivity main) throws Exception {
		// The one-slot array lets the lambda store its result, since a captured local must be
		// effectively final.
		ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
		// Polls while the looper runs, because the start may be queued from the app's background
		// work.
		assertTrue(AppHost.waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivityForResult()) != null, 5000));
		return next[0];
	}

	/** The next activity the app started, of the given class (or any with a null class). */
	static Intent nextStarted(Class<?> type) throws Exception {
		Intent[] next = new Intent[1];
		assertTrue(AppHost.waitFor(() -> {
			Intent i;
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				// An intent with no component matches only when type is null.
				if (type == null || (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()))) {
					next[0] = i;
					return true;
				}
			}
			// The queue is empty and nothing matched; the intents skipped along the way are gone.
			return false;
		}, 5000));
		return next[0];
	}

	static void confirmDialog(String value) {
		// Takes the dialog shown most recently, so the tap that opens it must come just before
		// this call.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_message)).setText(value);
		dialog.findViewById(R.id.dialog_positive).performClick();
		AppHost.idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("enowitSetting", Context.MODE_PRIVATE);
	}

	/** The call-log types the app gives the box's calls (its list shows them with the box's icons). */
	static final int BOX_IN = 5, BOX_OUT = 6, BOX_MISSED = 7;

	/** The calls logged for the number with the type, as a number (text in the type column is no type). */
	static int calls(String number, int type) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CallLog.Calls.CONTENT_URI,
				null, "number = ? AND type = ?", new String[] { number, String.valueOf(type) }, null);
		int n = c.getCount();
		// The cursor is closed before the count is returned, so a test that polls this in waitFor
		// leaves no cursors open.
		c.close();
		return n;
	}
}
