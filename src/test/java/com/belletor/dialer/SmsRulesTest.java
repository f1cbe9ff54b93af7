/*
 * Checks the rules under the SMS jobs using SmsJobsTest's static helpers. Each test starts from
 * startFresh on AppHost's seed and has its opened activities closed afterwards. The tests cover
 * the unread mark with +86 numbers and reused rows, the chat's tool panel, contact card and
 * multipart sends, the message and number menus, the contact detail shown inside the SMS tab, and
 * the recipient picker's search and letter bar. Activities built through open are separate from
 * their starters, so their results are passed back with receiveResult by hand.
 */
package com.belletor.dialer;

import static com.belletor.dialer.SmsJobsTest.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belletor.dialer.ui.CharSideBar;
import com.belletor.dialer.ui.FlowLayout;
import com.belletor.dialer.ui.mcontacts.NewContactActivity;
import com.belletor.dialer.ui.msms.ActivityContactsSMS;
import com.belletor.dialer.ui.msms.ActivityNewSms;
import com.belletor.dialer.ui.msms.SMSChatActivity;
import com.belletor.dialer.util.ClipboardManagerUtil;
import com.belletor.dialer.util.Constant;
import com.fortysevendeg.android.swipelistview.SwipeListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Arrays;

/** The rules and branches the SMS jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SmsRulesTest {
	@Before
	public void setUp() throws Exception {
		// Gives each test the same reset and seed as SmsJobsTest.
		startFresh();
	}

	@After
	public void tearDown() {
		closeOpened();
	}

	@Test
	public void unreadMarkFollowsEachConversation() throws Exception {
		// Phones store many senders as +86…; the list shows the number without it.
		AppHost.addSms(app, "+8613912345678", "验证码 4321", 1, System.currentTimeMillis(), 0);
		// startOnSmsTab waits only for two rows. The third, added above, is awaited next.
		MainActivity main = startOnSmsTab();
		SwipeListView list = smsList(main);
		assertTrue(AppHost.waitFor(() -> list.getChildCount() == 3, 3000));
		// The row is found by "13912345678", so the tag holds the number without +86.
		assertEquals(Color.RED, name(list, "13912345678").getCurrentTextColor());

		// A reused row of an unread conversation, bound to a read one, is not marked.
		int read = -1;
		// Finds the adapter position of 张三's conversation by inflating fresh rows and reading each
		// tag.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getView(i, null, list).findViewById(R.id.user_name).getTag().equals("13800138000"))
				read = i;
		// 10086's red row is passed in as convertView for the read conversation. The adapter must
		// set the colour again, or the red would carry over.
		View reused = list.getAdapter().getView(read, row(list, "10086"), list);
		assertNotEquals(Color.RED, ((TextView) reused.findViewById(R.id.user_name)).getCurrentTextColor());

		openChat(main, "13912345678");
		// The query uses the stored form "+86…", so the chat marks the stored address as read.
		// Only 10086's unread message is left afterwards.
		assertTrue(AppHost.waitFor(() -> smsCount("read = 0 AND address = ?", "+8613912345678") == 0, 8000));
		assertEquals(1, smsCount("read = 0"));
	}

	@Test
	public void chatToolsFillTheTextAndLongTextsGoInParts() throws Exception {
		MainActivity main = startOnSmsTab();
		SMSChatActivity chat = openChat(main, "13800138000");
		EditText text = (EditText) chat.findViewById(R.id.textSmsContent);
		View tools = chat.findViewById(R.id.sms_tools);
		chat.findViewById(R.id.btn_sms_add).performClick();
		// The add button shows the tools panel, and choosing a quick text hides it again.
		assertEquals(View.VISIBLE, tools.getVisibility());

		chat.findViewById(R.id.btn_sms_con).performClick();
		assertEquals(View.GONE, tools.getVisibility());
		AlertDialog quick = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog lists one entry for each Constant.COMM_SMS text, and item 1's text fills the
		// box.
		assertEquals(Constant.COMM_SMS.length, quick.getListView().getAdapter().getCount());
		shadowOf(quick).clickOnItem(1);
		assertEquals(Constant.COMM_SMS[1], text.getText().toString());
		AppHost.idle();
		// The height is taken after layout, with one line of text, for the growth check below.
		int oneLine = text.getHeight();

		// The contact card: the picked contact's name and number.
		chat.findViewById(R.id.btn_sms_per).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		ActivityContactsSMS picker = open(ActivityContactsSMS.class, pick.intent);
		ListView contacts = (ListView) picker.findViewById(R.id.list);
		assertTrue(AppHost.waitFor(() -> contacts.getChildCount() == 2, 3000));
		// The picker row is chosen by its shown name, not by its position.
		for (int i = 0; i < 2; i++)
			if (((TextView) contacts.getChildAt(i).findViewById(R.id.contact_name)).getText().toString().equals("张三"))
				contacts.getChildAt(i).findViewById(R.id.sms_contact_cb).performClick();
		picker.findViewById(R.id.btn_sms_ok).performClick();
		shadowOf(chat).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The card replaces the quick text with the name and the number, each followed by a
		// newline.
		assertEquals("张三\n13800138000\n", text.getText().toString());
		// The box keeps its wrap-content height and grows with its lines.
		AppHost.idle();
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, text.getLayoutParams().height);
		assertTrue(text.getHeight() > oneLine);

		StringBuilder longText = new StringBuilder();
		// Adds the 14-character phrase until the text passes 70 characters: 14, 28, 42, 56, 70,
		// 84. That gives 84 characters of Chinese text, more than one SMS part holds.
		while (longText.length() <= 70)
			longText.append("明天上午十点在公司门口见面，");
		text.setText(longText);
		chat.findViewById(R.id.btn_sms_send).performClick();
		ShadowSmsManager.TextMultipartParams parts = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("13800138000", parts.getDestinationAddress());
		assertTrue(parts.getParts().size() > 1);
		// The parts come from RecordingSmsManager.divideMessage, and joined they give back the
		// whole text.
		assertEquals(longText.toString(), String.join("", parts.getParts()));
		// The multipart send does not go through sendTextMessage, so no recipient is recorded.
		assertTrue(RecordingSmsManager.sentTo.isEmpty());
	}

	@Test
	public void messageMenusCopyForwardAndOfferTheNumber() throws Exception {
		MainActivity main = startOnSmsTab();
		SMSChatActivity chat = openChat(main, "13800138000");
		// A message that comes while the chat is open reloads its list; the menus work on the reloaded one.
		AppHost.addSms(app, "13800138000", "我的新号码13912345678", 1, System.currentTimeMillis(), 1);
		ListView lv = (ListView) chat.findViewById(R.id.lv_chat);
		// Waits for the third, newly arrived message to be laid out.
		assertTrue(AppHost.waitFor(() -> lv.getChildCount() == 3, 3000));
		TextView first = (TextView) lv.getChildAt(0).findViewById(R.id.message_chat_left);

		// A long press opens the operation dialog, whose copy button puts the text on the
		// clipboard.
		first.performLongClick();
		AlertDialog op = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请选择操作！", ((TextView) op.findViewById(R.id.txtContent)).getText().toString());
		op.findViewById(R.id.btnCopy).performClick();
		assertEquals("你好，明天见", ClipboardManagerUtil.paste(chat));
		first.performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnForward).performClick();
		// Forward starts a new-message screen whose box holds the message text.
		ActivityNewSms forward = open(ActivityNewSms.class, shadowOf(chat).getNextStartedActivity());
		EditText forwarded = (EditText) forward.findViewById(R.id.textSmsContent);
		assertEquals("你好，明天见", forwarded.getText().toString());
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, forwarded.getLayoutParams().height);

		// The number in the last message is a link that opens the number menu.
		TextView withNumber = (TextView) lv.getChildAt(2).findViewById(R.id.message_chat_left);
		ClickableSpan[] links = ((Spanned) withNumber.getText()).getSpans(0, withNumber.length(), ClickableSpan.class);
		assertTrue(links.length > 0);
		// The span is clicked directly, which opens the number menu for the number in the text.
		links[0].onClick(withNumber);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("13912345678", ((TextView) menu.findViewById(R.id.txtNumber)).getText().toString());
		menu.findViewById(R.id.txtCopy).performClick();
		assertEquals("复制成功！", lastToast());
		assertEquals("13912345678", ClipboardManagerUtil.paste(chat));
		menu.findViewById(R.id.txtNewcontacts).performClick();
		Intent edit = shadowOf(chat).getNextStartedActivity();
		assertEquals(NewContactActivity.class.getName(), edit.getComponent().getClassName());
		// New-contact mode is marked "new". The add-to-contact item below uses the same screen
		// with "update".
		assertEquals(Arrays.asList("13912345678", "new"), Arrays.asList(edit.getStringExtra("phone"), edit.getStringExtra("operator")));
		menu.findViewById(R.id.txtAddcontacts).performClick();
		assertEquals("update", shadowOf(chat).getNextStartedActivity().getStringExtra("operator"));
		menu.findViewById(R.id.txtSendSMS).performClick();
		ActivityNewSms compose = open(ActivityNewSms.class, shadowOf(chat).getNextStartedActivity());
		FlowLayout to = (FlowLayout) compose.findViewById(R.id.select_contact_layout);
		// The number appears as the first recipient chip.
		assertEquals("13912345678", ((TextView) to.getChildAt(0)).getText().toString());

		// Call: the chat hands the number back and the dial pad gets it.
		SMSChatActivity again = openChat(main, "13800138000");
		ListView lv2 = (ListView) again.findViewById(R.id.lv_chat);
		assertTrue(AppHost.waitFor(() -> lv2.getChildCount() == 3, 3000));
		TextView link = (TextView) lv2.getChildAt(2).findViewById(R.id.message_chat_left);
		((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtCall).performClick();
		// The call item finishes the chat with a result. It is delivered to main by hand, against
		// an intent for SMSChatActivity.
		assertTrue(again.isFinishing());
		Intent started = new Intent(main, SMSChatActivity.class);
		shadowOf(main).receiveResult(started, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
		assertEquals("13912345678", dialNumber(main));
	}

	@Test
	public void contactDetailOpensInsideTheTabAndBackReturnsToTheUpdatedList() throws Exception {
		MainActivity main = startOnSmsTab();
		// Taken before the detail opens, to compare with after the page is rebuilt.
		int observers = smsObservers();
		// Tapping the photo replaces the conversation list with the contact detail inside the same
		// container.
		row(smsList(main), "13800138000").findViewById(R.id.user_photo).performClick();
		assertTrue(AppHost.waitFor(() -> smsList(main) == null
				&& main.findViewById(R.id.fragmentSmsContainer).findViewById(R.id.contactName) != null, 3000));
		// An SMS change while the detail is shown reloads the data but not the hidden page.
		AppHost.addSms(app, "10010", "流量提醒", 1, System.currentTimeMillis(), 0);
		// After 300 ms the list is still absent, so the hidden page was not rebuilt.
		AppHost.settle(300);
		assertNull(smsList(main));

		// onKeyDown returns true for back here. The page is then rebuilt with three rows,
		// including the 10010 message added while it was hidden.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(AppHost.waitFor(() -> smsList(main) != null && smsList(main).getChildCount() == 3, 3000));
		// The rebuilt page keeps watching with the one observer it had.
		assertEquals(observers, smsObservers());
	}

	@Test
	public void pickerSearchesByNameInitialsOrNumberAndJumpsByLetter() throws Exception {
		// Ten contacts with pinyin initials A, B, C, D, F, G, H, J, K and M, numbered 13700000000
		// to 13700000009. With the seed's 李四 and 张三 there are 12.
		String[] names = { "阿明", "白云", "陈晨", "丁丁", "方芳", "高山", "黄河", "金星", "孔明", "马力" };
		for (int i = 0; i < names.length; i++)
			AppHost.addContact(app, names[i], "1370000000" + i);
		MainActivity main = startOnSmsTab();
		main.findViewById(R.id.fragmentSmsContainer).findViewById(R.id.btn_sms_new).performClick();
		ActivityNewSms compose = open(ActivityNewSms.class, shadowOf(main).getNextStartedActivity());
		compose.findViewById(R.id.btn_add_conta).performClick();
		ActivityContactsSMS picker = open(ActivityContactsSMS.class, shadowOf(compose).getNextStartedActivityForResult().intent);
		ListView list = (ListView) picker.findViewById(R.id.list);
		assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 12, 3000));

		EditText search = (EditText) picker.findViewById(R.id.textSearch);
		// Each case leaves one row: the full name, the initials "zs", or the start of 李四's number.
		String[][] cases = { { "张三", "张三" }, { "zs", "张三" }, { "020", "李四" } };
		for (String[] c : cases) {
			search.setText(c[0]);
			AppHost.idle();
			assertEquals(c[0], 1, list.getAdapter().getCount());
			assertEquals(c[0], c[1], ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.contact_name)).getText().toString());
		}
		// Regex characters are searched as they are typed: one alone, then with a letter or a name.
		for (String typed : new String[] { "[", "\\", "a[", "张[" }) {
			search.setText(typed);
			AppHost.idle();
			assertEquals(typed, 0, list.getAdapter().getCount());
		}
		search.setText("");
		AppHost.idle();
		// An empty search shows all 12 contacts again.
		assertEquals(12, list.getAdapter().getCount());

		// Touch "C" on the letter bar: the letter shows and the list starts at 陈晨.
		CharSideBar bar = (CharSideBar) picker.findViewById(R.id.sidebar);
		int letters = CrashApplication.CONTACT_ALPHA.size();
		// Aims at the middle of C's band on the bar: (index + 0.5) × height ÷ count. With C at
		// index 3 of 27 letters on a 540-pixel bar, y would be 3.5 × 540 ÷ 27 = 70.
		float y = (CrashApplication.CONTACT_ALPHA.indexOf("C") + 0.5f) * bar.getHeight() / letters;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, y, 0));
		TextView letter = (TextView) picker.findViewById(R.id.show_select_letter);
		assertEquals("C", letter.getText().toString());
		assertEquals(View.VISIBLE, letter.getVisibility());
		// 阿明 (A) and 白云 (B) come before 陈晨, so C's first contact is at position 2.
		assertTrue(AppHost.waitFor(() -> list.getFirstVisiblePosition() == 2, 3000));
		assertEquals("陈晨", ((TextView) list.getChildAt(0).findViewById(R.id.contact_name)).getText().toString());
	}
}
