package com.belletor.dialer;

import static com.belletor.dialer.BoxJobsTest.BOX_IN;
import static com.belletor.dialer.BoxJobsTest.BOX_MISSED;
import static com.belletor.dialer.BoxJobsTest.calls;
import static com.belletor.dialer.BoxJobsTest.confirmDialog;
import static com.belletor.dialer.BoxJobsTest.connectAtStart;
import static com.belletor.dialer.BoxJobsTest.nextStarted;
import static com.belletor.dialer.BoxJobsTest.prefs;
import static com.belletor.dialer.BoxJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.ImageView;

import com.belletor.dialer.service.BlueToothService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;

import standin.box.DialerBox;

/** The rules the box jobs rest on: framing, dial numbers, settings the box lacks, binding, link loss. */
@RunWith(RobolectricTestRunner.class)
public class BoxRulesTest {
	private DialerBox box;

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
		box = BoxHost.start();
		prefs().edit().putBoolean("isFirstUse", false).commit();
	}

	@After
	public void tearDown() {
		BoxHost.reset();
	}

	@Test
	public void framesAreCutFromTheStream() throws Exception {
		box.setAreaCode("0755");
		box.setPrefix("9");
		box.addMissedCall("013912345678");
		connectAtStart();
		// the start's exchange is over once its last answer, the missed call, is in
		assertTrue(AppHost.waitFor(() -> calls("13912345678", BOX_MISSED) == 1, 5000));

		// noise, then an area-code frame cut in two, its tail sharing a write with an incoming call
		OutputStream toApp = BoxHost.socket.getInputStreamFeeder();
		toApp.write(new byte[] { 0x00, 0x13, (byte) 0xa5, 0x64, 0x07, '0', '2' });
		byte[] ring = ("12161402" + "013800138000").getBytes();
		byte[] tail = new byte[2 + ring.length + 4];
		tail[0] = '1';
		tail[1] = 0x55;
		tail[2] = (byte) 0xa5;
		tail[3] = 0x30;
		tail[4] = (byte) (ring.length + 4);
		System.arraycopy(ring, 0, tail, 5, ring.length);
		tail[tail.length - 1] = 0x55;
		toApp.write(tail);
		toApp.flush();

		assertTrue(AppHost.waitFor(() -> "021".equals(prefs().getString("areacode", "")), 3000));
		// a mobile number with the trunk 0 loses it
		assertEquals("13800138000", nextStarted(TelPhoneActivity.class).getStringExtra("phone"));
		assertTrue(AppHost.waitFor(() -> calls("13800138000", BOX_IN) == 1, 3000));

		box.sendKeepLink();
		assertTrue(AppHost.waitFor(() -> box.getKeepLinkAnswers() == 1, 3000));
	}

	@Test
	public void relayRules() throws Exception {
		connectAtStart();
		StringBuilder text = new StringBuilder();
		while (text.length() <= 70) {
			text.append("会议改到下午三点，请准时参加。");
		}
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		sms.clearLastSentMultipartTextMessageParams();
		box.sendSms(Collections.singletonList("13800138000"), text.toString());
		assertTrue(AppHost.waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null, 3000));
		assertEquals("13800138000", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals(text.toString(), String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));

		box.sendPcDial("*123#");
		assertTrue(AppHost.waitFor(() -> "电脑发来手机拨号请求，号码有误。".equals(ShadowToast.getTextOfLatestToast()), 3000));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void localCallAndHangUpWhileCalling() throws Exception {
		box.setAreaCode("0755");
		box.setPrefix("9");
		prefs().edit().putBoolean("set_ip_switch", true).putString("set_ip_data", "17951").commit();
		MainActivity main = connectAtStart();
		assertTrue(AppHost.waitFor(() -> "0755".equals(CrashApplication.STR_CALL_AREACODE)
				&& "9".equals(CrashApplication.STR_CALL_PREFIX), 5000));

		// a Shenzhen number in Shenzhen: the area code goes, and neither IP prefix nor 0 is added
		type(main, "075583765432");
		main.findViewById(R.id.id_main_button_call_bt).performClick();
		assertTrue(box.awaitFrame(0xFF, 3000) != null);
		assertEquals("983765432", box.getDialledNumber());

		// while the box is calling, the call button hangs up instead of dialling again
		assertTrue(AppHost.waitFor(() -> BlueToothService.IS_BT_CALLING, 3000));
		main.findViewById(R.id.id_main_button_call_bt).performClick();
		assertTrue(box.awaitFrame(0x10, 3000) != null);
		assertEquals(1, box.getFramesFromApp().stream().filter(f -> (f[1] & 0xFF) == 0xFF).count());
	}

	@Test
	public void settingsTheBoxLacks() throws Exception {
		MainActivity main = connectAtStart();
		// the box has no area code and no prefix: the app gives it its own (none: 99999 and empty)
		assertTrue(AppHost.waitFor(() -> "99999".equals(box.getAreaCode()) && "".equals(box.getPrefix()), 5000));
		assertEquals("", CrashApplication.STR_CALL_AREACODE);

		// with no area code, the call button asks for one and dials nothing
		type(main, "13800138000");
		main.findViewById(R.id.id_main_button_call_bt).performClick();
		AppHost.idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		confirmDialog("0755");
		assertTrue(AppHost.waitFor(() -> "0755".equals(box.getAreaCode()), 3000));
		assertEquals("0755", prefs().getString("areacode", ""));
		assertFalse(box.getFramesFromApp().stream().anyMatch(f -> (f[1] & 0xFF) == 0xFF));
	}

	@Test
	public void boxBoundToAnotherPhone() throws Exception {
		box.setBoundMac("001122334455");
		BoxHost.saveBox();
		MainActivity main = AppHost.launch().get();
		// refused: the app says so once and tries again five times
		assertTrue(AppHost.waitFor(() -> box.getFramesFromApp().stream().filter(f -> f[1] == 0x40).count() == 6
				&& ShadowToast.showedToast("您的盒子已经跟别的设备绑定，请您重新启动拨号盒子")
				&& ShadowToast.showedToast("连接上 拨号盒子"), 10000));
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(BlueToothService.IS_BT_CONNECTED);
		assertFalse(BlueToothService.IS_BT_BIND_MAC);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ImageView status = (ImageView) main.findViewById(R.id.btStatu);
		assertEquals(R.drawable.bt_status_nomac, shadowOf(status.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void linkLost() throws Exception {
		MainActivity main = connectAtStart();
		BoxHost.socket.getInputStreamFeeder().close(); // the box goes off
		// the app sees the link drop, tries once more and reports that it cannot connect
		assertTrue(AppHost.waitFor(() -> !BlueToothService.IS_BT_CONNECTED
				&& "无法连接蓝牙设备".equals(ShadowToast.getTextOfLatestToast()), 5000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ImageView status = (ImageView) main.findViewById(R.id.btStatu);
		assertEquals(R.drawable.bt_status_disconnect, shadowOf(status.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void destroyedServiceEndsItsThread() throws Exception {
		connectAtStart();
		BlueToothService service = AppHost.service(BlueToothService.class);
		HandlerThread thread = ReflectionHelpers.getField(service, "mServiceThread");
		service.onDestroy();
		thread.join(3000);
		assertFalse(thread.isAlive());
	}
}
