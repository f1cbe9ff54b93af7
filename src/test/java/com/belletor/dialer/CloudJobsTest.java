/*
 * Drives the app's account and cloud pages end to end under Robolectric against the CloudServer
 * that AppHost holds. Each test launches MainActivity, opens the settings tab, and then walks
 * registration, login, password reset, feedback, update or backup and restore through the real
 * views. The helpers share the activity and app fields set by setUp and start. page() finds the
 * fragment shown in the personal container, and v, type and click act on its view, so start must
 * run before any of them. Waits poll with timeouts because captchas and server replies arrive off
 * the main thread.
 */
package com.belletor.dialer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belletor.dialer.ui.m.PagePersonalContainer;
import com.belletor.dialer.ui.mcenter.PageCloudBeifen;
import com.belletor.dialer.ui.mcenter.PageCloudMain;
import com.belletor.dialer.ui.mcenter.PageCloudRecovery;
import com.belletor.dialer.ui.mcenter.PageFeedback;
import com.belletor.dialer.ui.mcenter.PageFetchPsd;
import com.belletor.dialer.ui.mcenter.PageLogin;
import com.belletor.dialer.ui.mcenter.PagePersonal;
import com.belletor.dialer.ui.mcenter.PageReg;
import com.belletor.dialer.ui.mcenter.PageSetNewPsd;
import com.belletor.dialer.ui.mcenter.setting.PageAboutUs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.server.CloudServer;

/**
 * Issue 10's jobs, each from the start: the account and cloud pages of the personal tab talking to
 * the stand-in cloud server on 127.0.0.1 through the server_address setting.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudJobsTest {
	/**
	 * Set by start, or directly by a test, and read by page(), waitResult and the tests; it is
	 * null until then.
	 */
	MainActivity activity;
	/**
	 * Application returned by AppHost.prepare, used for preferences, the content resolver and the
	 * shadow that records started activities.
	 */
	Application app;

	@Before
	public void setUp() throws Exception {
		// Static fields outlive a single test, so the cached preferences handle and the login
		// flags are reset here before every launch.
		app = AppHost.prepare();
		app.getSharedPreferences("enowitSetting", Context.MODE_PRIVATE).edit().putBoolean("isFirstUse", false).commit();
		MainActivity.mSharePreferences = null;
		CrashApplication.LOGIN_STATUS = false;
		CrashApplication.LOGIN_ACCOUNT = "";
	}

	/**
	 * The settings tab hosts PagePersonalContainer, the fragment that page() looks for.
	 */
	void start() throws Exception {
		activity = AppHost.launch().get();
		click(activity.findViewById(R.id.tabSettings));
	}

	/** The page on top of the personal tab's container. */
	Fragment page() {
		// Returns the child in fragmentCenterContainer of the first PagePersonalContainer found;
		// if none is attached it returns null, and v() then throws NullPointerException.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof PagePersonalContainer) {
				return f.getChildFragmentManager().findFragmentById(R.id.fragmentCenterContainer);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	<T extends View> T v(int id) {
		// The cast is unchecked, so T is whatever the caller assigns to, and a wrong view type
		// fails with ClassCastException at the call site.
		return (T) page().getView().findViewById(id);
	}

	void click(View view) throws Exception {
		// AppHost.idle runs after every click, before the next step reads the views.
		view.performClick();
		AppHost.idle();
	}

	/**
	 * Sets the text directly with no key events and no idle afterwards.
	 */
	void type(int id, String text) {
		((TextView) v(id)).setText(text);
	}

	void waitPage(Class<?> type) throws Exception {
		// Both conditions are needed: a fragment can be on top before its view exists, and v()
		// calls getView().
		assertTrue("page " + type.getSimpleName(), AppHost.waitFor(() -> type.isInstance(page()) && page().getView() != null, 10000));
	}

	/** Waits for a new captcha image on the page and returns the code the server drew in it. */
	String captcha(int imageId, String type, Drawable before) throws Exception {
		// A captcha counts as new only when the drawable differs by identity from before and is a
		// BitmapDrawable with a bitmap; passing null accepts the first one shown.
		assertTrue("captcha " + type, AppHost.waitFor(() -> ((ImageView) v(imageId)).getDrawable() != before
				&& ((ImageView) v(imageId)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) v(imageId)).getDrawable()).getBitmap() != null, 10000));
		assertEquals(120, ((BitmapDrawable) ((ImageView) v(imageId)).getDrawable()).getBitmap().getWidth());
		// The expected code is read from the server's record for this captcha type, not from the
		// image.
		return AppHost.server.getCaptcha(type);
	}

	void waitToast(String text) throws Exception {
		// Only the latest toast is compared, so an earlier toast with the same text passes if no
		// other toast has appeared since.
		assertTrue("toast " + text, AppHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	void login(String phone, String psd) throws Exception {
		// before stays null when the login page is opened fresh, so the page's first captcha is
		// accepted.
		Drawable before = null;
		if (page() instanceof PageLogin) {
			// A captcha serves for one check: once the page's own has come, take a new one.
			captcha(R.id.id_login_image_code, "login", null);
			// Keeps the spent drawable, so the wait below accepts only the image the refresh
			// button brings.
			before = ((ImageView) v(R.id.id_login_image_code)).getDrawable();
			click(v(R.id.id_login_button_code));
		} else {
			click(v(R.id.id_personal_button_login));
			waitPage(PageLogin.class);
		}
		String code = captcha(R.id.id_login_image_code, "login", before);
		type(R.id.id_login_edit_phone, phone);
		type(R.id.id_login_edit_psd, psd);
		type(R.id.id_login_edit_code, code);
		// Only submits; callers wait for the outcome themselves.
		click(v(R.id.id_login_button_login));
	}

	/**
	 * Passes only when PagePersonal returns with the phone number on its login button and
	 * LOGIN_STATUS is true.
	 */
	void loginOk(String phone, String psd) throws Exception {
		login(phone, psd);
		waitPage(PagePersonal.class);
		assertTrue(AppHost.waitFor(() -> phone.equals(((TextView) v(R.id.id_personal_button_login)).getText().toString()), 10000));
		assertTrue(CrashApplication.LOGIN_STATUS);
	}

	@Test
	public void registerCreatesTheAccountAndATakenNumberGetsTheServersMessage() throws Exception {
		start();
		// Round 0 registers 13600000001; round 1 sends the same number, which must be refused with
		// the server's toast while PageReg stays on top.
		for (int round = 0; round < 2; round++) {
			click(v(R.id.id_personal_button_login));
			waitPage(PageLogin.class);
			click(v(R.id.id_login_button_reg));
			waitPage(PageReg.class);
			String code = captcha(R.id.id_reg_image_code, "reg", null);
			type(R.id.id_reg_edit_phone, "13600000001");
			type(R.id.id_reg_edit_psd, "abc123");
			type(R.id.id_reg_edit_psd2, "abc123");
			type(R.id.id_reg_edit_code, code);
			// The agreement checkbox must be ticked, because the register button stays disabled
			// until it is (CloudRulesTest checks this).
			click(v(R.id.id_reg_checkbox));
			click(v(R.id.id_reg_button_reg));
			if (round == 0) {
				waitPage(PagePersonal.class);
				assertTrue(AppHost.server.checkPassword("13600000001", "abc123"));
			} else {
				waitToast("该号码已注册");
				assertTrue(page() instanceof PageReg);
			}
		}
	}

	@Test
	public void loginShowsTheAccountAWrongPasswordGetsTheServersMessageAndLogoutShowsLoginAgain() throws Exception {
		// The account exists before launch, so only the password decides each login.
		AppHost.server.addUser("13600000002", "right");
		start();
		login("13600000002", "wrong");
		waitToast("账号或密码错误");
		assertTrue(page() instanceof PageLogin);
		// loginOk finds PageLogin already open and fetches a fresh captcha, since the first one
		// was used by the refused attempt.
		loginOk("13600000002", "right");
		assertEquals(View.VISIBLE, v(R.id.id_personal_button_logof).getVisibility());

		click(v(R.id.id_personal_button_logof));
		// Logging out sets the button back to its login label and clears LOGIN_STATUS.
		assertEquals("登录", ((TextView) v(R.id.id_personal_button_login)).getText().toString());
		assertTrue(!CrashApplication.LOGIN_STATUS);
	}

	@Test
	public void forgottenPasswordGetsAnSmsCodeAndSetsANewPassword() throws Exception {
		AppHost.server.addUser("13600000003", "old");
		start();
		click(v(R.id.id_personal_button_login));
		waitPage(PageLogin.class);
		click(v(R.id.id_login_text_fog));
		waitPage(PageFetchPsd.class);
		String code = captcha(R.id.fetch_psd_image_code, "forget", null);
		type(R.id.number, "13600000003");
		type(R.id.fetch_psd_edit_code, code);
		click(v(R.id.ok));
		waitPage(PageSetNewPsd.class);
		// Read once PageSetNewPsd is shown; assertNotNull checks that the server issued a code for
		// this number.
		String sms = AppHost.server.getSmsCode("13600000003");
		assertNotNull(sms);
		type(R.id.sms_authcode, sms);
		type(R.id.new_psd, "new");
		type(R.id.new_psd_again, "new");
		click(v(R.id.new_psd_ok));
		waitPage(PageLogin.class);
		assertTrue(AppHost.server.checkPassword("13600000003", "new"));
		// Logging in through the app proves the new password works, not just that the server
		// stored it.
		loginOk("13600000003", "new");
	}

	@Test
	public void feedbackReachesTheServerAndThePageSaysThanks() throws Exception {
		start();
		click(v(R.id.IdPersonalFeedback));
		waitPage(PageFeedback.class);
		type(R.id.center_feedback_content, "按键声音太小了");
		type(R.id.center_feedback_account, "12345678");
		click(v(R.id.centerBtnFeedback));
		waitToast("谢谢您的反馈");
		// The newest entry is checked because the shared server may hold feedback from other
		// tests.
		List<CloudServer.Feedback> all = AppHost.server.getFeedback();
		CloudServer.Feedback last = all.get(all.size() - 1);
		assertEquals("按键声音太小了", last.content);
		assertEquals("12345678", last.tel);
		waitPage(PagePersonal.class);
	}

	@Test
	public void updateOffersANewerVersionAndDownloadsItOrSaysItIsTheLatest() throws Exception {
		// downloads is captured before anything starts, so the assertion below demands exactly one
		// more download.
		byte[] apk = CloudServer.packageFile("1.1");
		int downloads = AppHost.server.getDownloads();
		AppHost.server.setVersion("1.1", "0", apk);
		try {
			start();
			// The start's own check, 3 s after start, offers the newer version.
			// The dialog is shown from its own thread, which then sets its content.
			assertTrue("update dialog", AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null
					&& ShadowDialog.getLatestDialog().findViewById(R.id.btn_update) != null, 15000));
			Dialog dialog = ShadowDialog.getLatestDialog();
			click(dialog.findViewById(R.id.btn_update));
			assertTrue("installer", AppHost.waitFor(() -> {
				Intent next = shadowOf(app).peekNextStartedActivity();
				return next != null && Intent.ACTION_VIEW.equals(next.getAction());
			}, 10000));
			Intent install = shadowOf(app).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The file named by the installer intent must hold exactly the bytes the server
			// offered.
			assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
			assertEquals(downloads + 1, AppHost.server.getDownloads());
		} finally {
			// Puts back 1.0 even on failure, so the about page's check below and later tests find
			// nothing newer.
			AppHost.server.setVersion("1.0", "0", CloudServer.packageFile("1.0"));
		}
		// With nothing newer, the about page's check says so.
		click(v(R.id.IdPersonalSetting));
		click(v(R.id.IdSettingAboutUs));
		waitPage(PageAboutUs.class);
		click(v(R.id.check_for_update));
		waitToast("已经是最新版本");
		// The manual check leaves every later start's check toasting: put that back for other tests.
		Field autoTip = PageAboutUs.class.getDeclaredField("AutoTip");
		autoTip.setAccessible(true);
		autoTip.set(null, true);
	}

	@Test
	public void contactsBackupLeavesThemOnTheServerAndRestoreAddsWhatThePhoneLacks() throws Exception {
		AppHost.seed();
		AppHost.server.addUser("13600000006", "pw");
		start();
		loginOk("13600000006", "pw");
		// The app must have loaded both seeded contacts before a backup can send them.
		assertTrue(AppHost.waitFor(() -> CrashApplication.IS_INIT_LOCAL_COMPLETE && CrashApplication.mContactList.size() == 2, 10000));
		click(v(R.id.IdPersonalCloud));
		waitPage(PageCloudMain.class);
		click(v(R.id.id_cloud_main_layou_beifen));
		waitResult("备份成功");
		List<String> onServer = new ArrayList<String>();
		for (JSONObject c : AppHost.server.getContacts("13600000006")) {
			onServer.add(c.getString("name") + ":" + c.getString("number"));
		}
		assertEquals(2, onServer.size());
		assertTrue(onServer.contains("张三:13800138000") && onServer.contains("李四:02012345678"));

		click(activity.findViewById(R.id.id_button_waiting_close));
		// Removes 李四 from the phone, then waits until the app's list drops to one, so the restore
		// has something to add.
		app.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
				ContactsContract.RawContacts._ID + "=?", new String[] { Long.toString(rawIdOf("李四")) });
		assertTrue(AppHost.waitFor(() -> CrashApplication.mContactList.size() == 1, 10000));
		click(v(R.id.id_cloud_main_layout_recovery));
		waitResult("恢复成功");
		assertTrue(rawIdOf("李四") > 0);
		assertTrue(rawIdOf("张三") > 0);
		// Two contacts after the restore also means 张三 was not added twice.
		assertEquals(2, count(ContactsContract.Contacts.CONTENT_URI));
		click(activity.findViewById(R.id.id_button_waiting_close));
		// Closing the result overlay lets the back key work again.
		assertTrue(MainActivity.canBack);
	}

	@Test
	public void smsBackupSendsThePhonesMessagesAndRestoreWritesThemBack() throws Exception {
		AppHost.seed();
		AppHost.server.addUser("13600000007", "pw");
		activity = AppHost.launch().get();
		// Opens the SMS tab once before settings; the later message count relies on that tab
		// reloading when a message arrives.
		click(activity.findViewById(R.id.tabSms));
		click(activity.findViewById(R.id.tabSettings));
		loginOk("13600000007", "pw");
		assertTrue(AppHost.waitFor(() -> CrashApplication.SmsLogListAll.size() == 3 && CrashApplication.callLogList.size() == 2
				&& CrashApplication.mContactList.size() == 2, 10000));
		click(v(R.id.IdPersonalCloud));
		waitPage(PageCloudMain.class);
		click(v(R.id.id_cloud_main_layout_sms_beifen));
		waitPage(PageCloudBeifen.class);
		// The backup page's labels show the counts loaded at start: 2 contacts, 3 messages, 2
		// calls.
		assertEquals("联系人 (2)", ((TextView) v(R.id.id_cloud_beifen_text_contact)).getText().toString());
		assertEquals("短信 (3)", ((TextView) v(R.id.id_cloud_beifen_text_sms)).getText().toString());
		assertEquals("通话记录 (2)", ((TextView) v(R.id.id_cloud_beifen_text_calllog)).getText().toString());
		// Only messages are checked by the assertions that follow; the server's count must reach
		// 3.
		click(v(R.id.id_cloud_beifen_checkbox_sms));
		click(v(R.id.id_cloud_beifen_button_start));
		assertTrue(AppHost.waitFor(() -> AppHost.server.getMessages("13600000007").size() == 3, 10000));
		// A message arrives (the SMS tab, opened once, reloads the messages); the next backup sends
		// only that one: the server goes from 3 to 4 in one request, never to 7.
		AppHost.addSms(app, "10010", "流量提醒", 1, System.currentTimeMillis(), 0);
		assertTrue(AppHost.waitFor(() -> CrashApplication.SmsLogListAll.size() == 4, 10000));
		// The server fails the first upload of it; the next backup still sends it.
		int failures = AppHost.server.getFailures();
		AppHost.server.setFailing("add");
		try {
			click(v(R.id.id_cloud_beifen_button_start));
			assertTrue(AppHost.waitFor(() -> AppHost.server.getFailures() == failures + 1, 10000));
		} finally {
			AppHost.server.setFailing(null);
		}
		// With failing cleared, one more start must take the server to 4, so the failed message
		// was not treated as sent.
		click(v(R.id.id_cloud_beifen_button_start));
		assertTrue(AppHost.waitFor(() -> AppHost.server.getMessages("13600000007").size() == 4, 10000));

		// Empties the phone's messages, so after the restore all four must come from the server.
		app.getContentResolver().delete(Uri.parse("content://sms/"), null, null);
		assertEquals(0, count(Uri.parse("content://sms/")));
		click(v(R.id.id_cloud_beifen_button_back));
		waitPage(PageCloudMain.class);
		click(v(R.id.id_cloud_main_layout_sms_recovery));
		waitPage(PageCloudRecovery.class);
		click(v(R.id.id_cloud_recovery_checkbox_sms));
		click(v(R.id.id_cloud_recovery_button_recovery));
		assertTrue(AppHost.waitFor(() -> count(Uri.parse("content://sms/")) == 4, 10000));
		// The restored seeded message keeps its sender and type 1.
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms/"), null, "body=?", new String[] { "您的话费余额为10元" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("10086", c.getString(c.getColumnIndex("address")));
		assertEquals(1, c.getInt(c.getColumnIndex("type")));
		c.close();
	}

	void waitResult(String text) throws Exception {
		// The waiting overlay belongs to the activity, not the page, so both views are found
		// through activity.findViewById.
		TextView result = (TextView) activity.findViewById(R.id.id_text_waiting_result);
		assertTrue("result " + text, AppHost.waitFor(() -> text.equals(result.getText().toString())
				&& activity.findViewById(R.id.id_layout_result).getVisibility() == View.VISIBLE, 15000));
	}

	/**
	 * Returns the Contacts._ID of the first contact with exactly that display name, or -1 when
	 * there is none or the cursor is null.
	 */
	long rawIdOf(String name) {
		Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
				ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[] { name }, null);
		long id = c != null && c.moveToFirst() ? c.getLong(c.getColumnIndex(ContactsContract.Contacts._ID)) : -1;
		if (c != null) {
			c.close();
		}
		return id;
	}

	int count(Uri uri) {
		Cursor c = app.getContentResolver().query(uri, null, null, null, null);
		// A null cursor counts as zero rows.
		int n = c == null ? 0 : c.getCount();
		if (c != null) {
			c.close();
		}
		return n;
	}
}
