/*
 * Checks the validation and failure paths of the account and cloud pages, driving the app through
 * a CloudJobsTest instance whose helpers and fields it reuses. setUp calls that instance's own
 * setup, so the activity and app live there. toast() reads the latest toast at once, for refusals
 * the page makes on the click itself, while ui.waitToast polls for messages that follow a server
 * reply. Server failures are switched on with setFailing, cleared in finally blocks, and counted
 * as differences from a baseline taken by getFailures.
 */
package com.belletor.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belletor.dialer.http.HttpMethod;
import com.belletor.dialer.ui.mcenter.PageCloudMain;
import com.belletor.dialer.ui.mcenter.PageFeedback;
import com.belletor.dialer.ui.mcenter.PageFetchPsd;
import com.belletor.dialer.ui.mcenter.PageLogin;
import com.belletor.dialer.ui.mcenter.PagePersonal;
import com.belletor.dialer.ui.mcenter.PageReg;
import com.belletor.dialer.ui.mcenter.PageSetNewPsd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.CloudServer;

/**
 * The checks and error paths the account and cloud jobs rest on, from the start, through the pages
 * (the driving helpers are CloudJobsTest's).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudRulesTest {
	final CloudJobsTest ui = new CloudJobsTest();

	@Before
	public void setUp() throws Exception {
		ui.setUp();
	}

	/**
	 * Does not wait: used only where the page refuses the input during the click.
	 */
	void toast(String text) {
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginAndRegisterRefuseBadInputAtThePageAndAtTheServer() throws Exception {
		AppHost.server.addUser("13600000011", "pw");
		ui.start();
		ui.click(ui.v(R.id.id_personal_button_login));
		ui.waitPage(PageLogin.class);
		ui.captcha(R.id.id_login_image_code, "login", null);
		// Ten digits, refused by the page before any request.
		ui.type(R.id.id_login_edit_phone, "1360000001");
		ui.click(ui.v(R.id.id_login_button_login));
		toast("请输入正确的手机号");
		ui.type(R.id.id_login_edit_phone, "13600000011");
		ui.type(R.id.id_login_edit_psd, "");
		ui.click(ui.v(R.id.id_login_button_login));
		toast("请输入密码");
		ui.type(R.id.id_login_edit_psd, "pw");
		// The empty-password and empty-code refusals come in that order, each after the earlier
		// field was made valid.
		ui.type(R.id.id_login_edit_code, "");
		ui.click(ui.v(R.id.id_login_button_login));
		toast("请输入验证码");
		// A non-empty wrong code passes the page's check and is refused by the server, hence the
		// polling wait.
		ui.type(R.id.id_login_edit_code, "x");
		ui.click(ui.v(R.id.id_login_button_login));
		ui.waitToast("验证码错误");
		assertFalse(CrashApplication.LOGIN_STATUS);

		ui.click(ui.v(R.id.id_login_button_reg));
		ui.waitPage(PageReg.class);
		View reg = ui.v(R.id.id_reg_button_reg);
		// The register button stays disabled until the checkbox is ticked.
		assertFalse(reg.isEnabled());
		ui.click(ui.v(R.id.id_reg_checkbox));
		assertTrue(reg.isEnabled());
		String code = ui.captcha(R.id.id_reg_image_code, "reg", null);
		ui.type(R.id.id_reg_edit_phone, "13600000012");
		ui.type(R.id.id_reg_edit_psd, "a");
		ui.type(R.id.id_reg_edit_psd2, "b");
		ui.type(R.id.id_reg_edit_code, code);
		ui.click(reg);
		toast("两次输入的密码不一致");
		ui.type(R.id.id_reg_edit_psd2, "a");
		// The right code with a 0 appended, so the server refuses it.
		ui.type(R.id.id_reg_edit_code, code + "0");
		ui.click(reg);
		ui.waitToast("验证码错误");
		assertFalse(AppHost.server.hasUser("13600000012"));
		// The refused registration leaves the stored account as the login page kept it.
		assertEquals("13600000011", CrashApplication.USER_ACCOUNT);
		assertEquals("pw", CrashApplication.USER_PSD);
	}

	@Test
	public void serverErrorsLeaveNoConnectionHeld() throws Exception {
		AppHost.server.addUser("13600000014", "pw");
		ui.start();
		int failures = AppHost.server.getFailures();
		// Two captchas the server fails, then one it serves.
		AppHost.server.setFailing("/api/vcode");
		try {
			ui.click(ui.v(R.id.id_personal_button_login));
			ui.waitPage(PageLogin.class);
			// Each failure is awaited before the next request, so the count matches one captcha
			// load at a time.
			assertTrue(AppHost.waitFor(() -> AppHost.server.getFailures() == failures + 1, 10000));
			ui.click(ui.v(R.id.id_login_button_code));
			assertTrue(AppHost.waitFor(() -> AppHost.server.getFailures() == failures + 2, 10000));
		} finally {
			AppHost.server.setFailing(null);
		}
		// Taken after the failures, so the wait below needs the image the next refresh brings.
		Drawable before = ((ImageView) ui.v(R.id.id_login_image_code)).getDrawable();
		ui.click(ui.v(R.id.id_login_button_code));
		ui.captcha(R.id.id_login_image_code, "login", before);

		// Two logins the server fails, then one it takes.
		AppHost.server.setFailing("login");
		try {
			// The second ui.login finds PageLogin open and fetches a fresh captcha before
			// submitting.
			ui.login("13600000014", "pw");
			assertTrue(AppHost.waitFor(() -> AppHost.server.getFailures() == failures + 3, 10000));
			ui.login("13600000014", "pw");
			assertTrue(AppHost.waitFor(() -> AppHost.server.getFailures() == failures + 4, 10000));
		} finally {
			AppHost.server.setFailing(null);
		}
		// A successful login after four failed requests shows the client still works.
		ui.loginOk("13600000014", "pw");
	}

	@Test
	public void updateComparesTheVersionsNumberByNumber() throws Exception {
		// Installed 1.9, the server has 1.10: newer, though "1.10" sorts before "1.9" as text.
		shadowOf(ui.app.getPackageManager()).getInternalMutablePackageInfo(ui.app.getPackageName()).versionName = "1.9";
		AppHost.server.setVersion("1.10", "0", CloudServer.packageFile("1.10"));
		try {
			ui.start();
			assertTrue("update dialog", AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null
					&& ShadowDialog.getLatestDialog().findViewById(R.id.btn_update) != null, 15000));
		} finally {
			// Resets the server to 1.0 even if the dialog never came.
			AppHost.server.setVersion("1.0", "0", CloudServer.packageFile("1.0"));
		}
	}

	@Test
	public void forgottenPasswordShowsItsHintsAndTheServersRefusals() throws Exception {
		AppHost.server.addUser("13600000013", "old");
		ui.start();
		ui.click(ui.v(R.id.id_personal_button_login));
		ui.waitPage(PageLogin.class);
		ui.click(ui.v(R.id.id_login_text_fog));
		ui.waitPage(PageFetchPsd.class);
		String code = ui.captcha(R.id.fetch_psd_image_code, "forget", null);
		TextView hint = ui.v(R.id.erro_hint);
		// The hint is hidden until OK is pressed with a bad number.
		assertEquals(View.INVISIBLE, hint.getVisibility());
		ui.click(ui.v(R.id.ok));
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals("号码不能为空", hint.getText().toString());
		ui.type(R.id.number, "136");
		// Typing alone hides the hint again, before any new press of OK.
		assertEquals(View.INVISIBLE, hint.getVisibility());
		ui.click(ui.v(R.id.ok));
		assertEquals("手机号错误", hint.getText().toString());
		// A well-formed number with no account, refused by the server while the page stays on top.
		ui.type(R.id.number, "13600000019");
		ui.type(R.id.fetch_psd_edit_code, code);
		ui.click(ui.v(R.id.ok));
		ui.waitToast("该号码未注册");
		assertTrue(ui.page() instanceof PageFetchPsd);

		// The refused request used up the captcha, so a new one is fetched before retrying.
		Drawable before = ((ImageView) ui.v(R.id.fetch_psd_image_code)).getDrawable();
		ui.click(ui.v(R.id.fetch_psd_button_code));
		code = ui.captcha(R.id.fetch_psd_image_code, "forget", before);
		ui.type(R.id.number, "13600000013");
		ui.type(R.id.fetch_psd_edit_code, code);
		ui.click(ui.v(R.id.ok));
		ui.waitPage(PageSetNewPsd.class);
		String sms = AppHost.server.getSmsCode("13600000013");
		TextView hint2 = ui.v(R.id.new_psd_erro_hint);
		ui.click(ui.v(R.id.new_psd_ok));
		assertEquals("验证码不能为空", hint2.getText().toString());
		// The right SMS code with a 9 appended; the passwords are made equal next, so only the
		// server's code check can refuse.
		ui.type(R.id.sms_authcode, sms + "9");
		ui.type(R.id.new_psd, "new");
		ui.type(R.id.new_psd_again, "neu");
		ui.click(ui.v(R.id.new_psd_ok));
		assertEquals("两次输入不一致", hint2.getText().toString());
		ui.type(R.id.new_psd_again, "new");
		ui.click(ui.v(R.id.new_psd_ok));
		ui.waitToast("短信验证码错误");
		// The password is unchanged after the refusal.
		assertTrue(AppHost.server.checkPassword("13600000013", "old"));
	}

	@Test
	public void feedbackNeedsContentAndAShortContactNumber() throws Exception {
		// Baseline, since the server keeps feedback sent by other tests.
		int sent = AppHost.server.getFeedback().size();
		ui.start();
		ui.click(ui.v(R.id.IdPersonalFeedback));
		ui.waitPage(PageFeedback.class);
		ui.click(ui.v(R.id.centerBtnFeedback));
		toast("内容不能为空");
		ui.type(R.id.center_feedback_content, "好用");
		ui.click(ui.v(R.id.centerBtnFeedback));
		toast("请留下您的电话或qq，我们将及时联系您");
		// Thirteen digits are refused as too long.
		ui.type(R.id.center_feedback_account, "1234567890123");
		ui.click(ui.v(R.id.centerBtnFeedback));
		toast("号码过长，请重新输入");
		// Gives any request a refused submit might have sent time to arrive before the count is
		// compared.
		AppHost.settle(500);
		assertEquals(sent, AppHost.server.getFeedback().size());
		assertTrue(ui.page() instanceof PageFeedback);
	}

	@Test
	public void cloudNeedsALoginAndReportsTheServersRefusal() throws Exception {
		AppHost.seed();
		ui.start();
		ui.click(ui.v(R.id.IdPersonalCloud));
		// Without a login the cloud entry only shows a toast and PagePersonal stays.
		toast("请先登录");
		assertTrue(ui.page() instanceof PagePersonal);

		// The app believes it is logged in, but its new client has no session on the server.
		HttpMethod.mHttpClient = null;
		// LOGIN_STATUS is forced without a login, so the cloud page opens while the server has no
		// session for the client.
		CrashApplication.LOGIN_STATUS = true;
		assertTrue(AppHost.waitFor(() -> CrashApplication.IS_INIT_LOCAL_COMPLETE && CrashApplication.mContactList.size() == 2, 10000));
		ui.click(ui.v(R.id.IdPersonalCloud));
		ui.waitPage(PageCloudMain.class);
		ui.click(ui.v(R.id.id_cloud_main_layou_beifen));
		ui.waitResult("备份失败请先登录");
		ui.click(ui.activity.findViewById(R.id.id_button_waiting_close));
		ui.click(ui.v(R.id.id_cloud_main_layout_recovery));
		ui.waitResult("恢复(download)失败");
		// While the failure result is shown, the back key is blocked until the overlay is closed.
		assertFalse(MainActivity.canBack);
		ui.click(ui.activity.findViewById(R.id.id_button_waiting_close));
		assertTrue(MainActivity.canBack);
	}

	@Test
	public void contactsBackupOfAnEmptyPhoneEndsAndAFailedUploadSaysSo() throws Exception {
		AppHost.server.addUser("13600000015", "pw");
		ui.start();
		ui.loginOk("13600000015", "pw");
		// With no contacts on the phone, the backup still reports success.
		assertTrue(AppHost.waitFor(() -> CrashApplication.IS_INIT_LOCAL_COMPLETE && CrashApplication.mContactList.isEmpty(), 10000));
		ui.click(ui.v(R.id.IdPersonalCloud));
		ui.waitPage(PageCloudMain.class);
		ui.click(ui.v(R.id.id_cloud_main_layou_beifen));
		ui.waitResult("备份成功");
		ui.click(ui.activity.findViewById(R.id.id_button_waiting_close));

		// The server fails the upload: it is asked once and the page says so.
		int failures = AppHost.server.getFailures();
		// Failing addRange makes the upload of the contacts fail.
		AppHost.server.setFailing("addRange");
		try {
			ui.click(ui.v(R.id.id_cloud_main_layou_beifen));
			ui.waitResult("备份失败错误码:500");
			// Checked right after the result appears, so the page must not have retried.
			assertEquals(failures + 1, AppHost.server.getFailures());
		} finally {
			AppHost.server.setFailing(null);
		}
		ui.click(ui.activity.findViewById(R.id.id_button_waiting_close));
		assertTrue(MainActivity.canBack);
	}
}
