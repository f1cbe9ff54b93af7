/*
 * Robolectric tests that check the contacts screens against real views and the shadow contacts
 * provider. They cover the editor's number rows, the phone edit adapter, the new-contact screen's
 * fragment stack, photo lookup, caching and replacement, a contact's call history, the group menu
 * with its side-bar letters, and page restoration after a recreate. Each test starts with setUp,
 * which shares its context with ContactsJobsTest so that the statically imported helpers
 * (startOnContacts, type, tap, phoneRows, names) work on the same application. Tests that launch
 * MainActivity keep it in main for their later lookups.
 */
package com.belletor.dialer;

import static com.belletor.dialer.ContactsJobsTest.names;
import static com.belletor.dialer.ContactsJobsTest.phoneRows;
import static com.belletor.dialer.ContactsJobsTest.row;
import static com.belletor.dialer.ContactsJobsTest.rowY;
import static com.belletor.dialer.ContactsJobsTest.startOnContacts;
import static com.belletor.dialer.ContactsJobsTest.tap;
import static com.belletor.dialer.ContactsJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.belletor.dialer.ui.m.PageContactsContainer;
import com.belletor.dialer.ui.mcontacts.AsyncImageLoader;
import com.belletor.dialer.ui.mcontacts.ContactPhoneEditAdapter;
import com.belletor.dialer.ui.mcontacts.ContactPhoneInfo;
import com.belletor.dialer.ui.mcontacts.NewContactActivity;
import com.belletor.dialer.ui.mcontacts.PageContactsEdit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the contacts jobs rest on: the editor's rows, the call history, the group menu, the letters, the photos. */
@RunWith(RobolectricTestRunner.class)
public class ContactsRulesTest {
	/**
	 * Set anew before every test and also copied into ContactsJobsTest.context, where the imported
	 * helpers read it.
	 */
	Context context;
	/**
	 * Only the tests that open the main screen assign this.
	 */
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		context = AppHost.prepare();
		// The helpers are static and keep their own context field, so it must point at this test's
		// application before any helper runs.
		ContactsJobsTest.context = context;
		// commit() stores the flag synchronously, so it is already in place when a test launches
		// MainActivity.
		context.getSharedPreferences("enowitSetting", Context.MODE_PRIVATE).edit().putBoolean("isFirstUse", false).commit();
		// Drops the preferences MainActivity holds statically, so a launch in this test does not
		// reuse the object from an earlier test.
		MainActivity.mSharePreferences = null;
	}

	@Test
	public void editorKeepsOneBlankRowAndNeedsAName() throws Exception {
		// Every helper lookup below goes through this activity's views, so it must be opened
		// before the editor's button is clicked.
		main = startOnContacts(0);
		main.findViewById(R.id.IdContactsNewContact).performClick();
		AppHost.idle();
		TableLayout table = (TableLayout) main.findViewById(R.id.tableLayout);
		// A new editor starts with one blank row, and its delete button stays hidden while it is
		// the only row.
		assertEquals(1, table.getChildCount());
		assertEquals(View.INVISIBLE, table.getChildAt(0).findViewById(R.id.btDelete).getVisibility());
		// Typing into the last row adds a blank row after it.
		type(table.getChildAt(0), R.id.phoneNumber, "111");
		type(table.getChildAt(1), R.id.phoneNumber, "222");
		// Each number typed into the last row appends a blank row: 111, 222 and a blank make 3
		// rows, and the first row can now be deleted.
		assertEquals(3, table.getChildCount());
		assertEquals(View.VISIBLE, table.getChildAt(0).findViewById(R.id.btDelete).getVisibility());
		// Clearing a number drops the extra blank row; deleting a row keeps one blank row at the end.
		type(table.getChildAt(1), R.id.phoneNumber, "");
		// Emptying the second number leaves two blank rows, and one of them goes: 111 plus one
		// blank makes 2.
		assertEquals(2, table.getChildCount());
		table.getChildAt(0).findViewById(R.id.btDelete).performClick();
		// Deleting 111 leaves only the trailing blank row, so the table never becomes empty.
		assertEquals(1, table.getChildCount());
		type(table.getChildAt(0), R.id.phoneNumber, "333");
		assertEquals(2, table.getChildCount());
		// Clearing two numbers of three drops only the blank row: the third number stays.
		type(table.getChildAt(1), R.id.phoneNumber, "444");
		type(table.getChildAt(2), R.id.phoneNumber, "555");
		// Trace: 333, 444, 555 and a trailing blank make 4 rows before the first two numbers are
		// cleared.
		assertEquals(4, table.getChildCount());
		type(table.getChildAt(0), R.id.phoneNumber, "");
		type(table.getChildAt(1), R.id.phoneNumber, "");
		assertEquals(3, table.getChildCount());
		assertEquals("555", ((TextView) table.getChildAt(2).findViewById(R.id.phoneNumber)).getText().toString());
		// Without a name nothing is saved and the editor stays.
		main.findViewById(R.id.btSave).performClick();
		// The short settle gives any save in progress time to write before the test checks that no
		// phone row exists.
		AppHost.settle(300);
		assertEquals(0, phoneRows(null).size());
		assertNotNull(main.findViewById(R.id.tableLayout));
		type(main.getWindow().getDecorView(), R.id.contactName, "王五");
		main.findViewById(R.id.btSave).performClick();
		// The save completes after the click returns, so the test polls for up to 5 s instead of
		// checking once.
		assertTrue(AppHost.waitFor(() -> phoneRows(null).size() == 1, 5000));
		// Only 555 is stored, because blank rows are not saved, and its type is 2, which is
		// Phone.TYPE_MOBILE.
		assertEquals("[王五 555 2]", phoneRows(null).toString());
	}

	/** The number list of the phone editor's adapter: a number typed into a row outlives a redraw. */
	@Test
	public void phoneEditAdapterKeepsTypedNumbers() throws Exception {
		// A plain Activity hosts the list, so the adapter is exercised without any of the app's
		// screens.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<ContactPhoneInfo> numbers = new ArrayList<ContactPhoneInfo>();
		numbers.add(new ContactPhoneInfo(new PageContactsEdit.PhoneTypeInfo(Phone.TYPE_MOBILE), "13800138000", 0));
		numbers.add(new ContactPhoneInfo(new PageContactsEdit.PhoneTypeInfo(Phone.TYPE_HOME), "02012345678", 0));
		ListView list = new ListView(activity);
		activity.setContentView(list);
		list.setAdapter(new ContactPhoneEditAdapter(activity, numbers));
		// The list only creates its row views after a layout pass, and getChildAt returns nothing
		// before that.
		ContactsJobsTest.settleAnimations();
		assertEquals(2, list.getChildCount());
		type(list.getChildAt(0), R.id.phoneNumber, "13900139000");
		// Deleting the other number redraws the list.
		list.getChildAt(1).findViewById(R.id.btDelete).performClick();
		ContactsJobsTest.settleAnimations();
		assertEquals(1, list.getChildCount());
		// After the delete, the row for the first entry is rebuilt from the adapter's data.
		assertEquals("13900139000", ((TextView) list.getChildAt(0).findViewById(R.id.phoneNumber)).getText().toString());
		// The typed text was written back into the ContactPhoneInfo object, which is why it
		// survives the redraw instead of living only in the old view.
		assertEquals("13900139000", numbers.get(0).getNumber());
	}

	/** The new-contact editor that a chat opens for a number is opened once, however often its screen comes back. */
	@Test
	public void newContactEditorOpensOnce() throws Exception {
		// These are the extras a chat passes when it asks to save an unknown number.
		Intent intent = new Intent(context, NewContactActivity.class).putExtra("phone", "13912345678").putExtra("operator", "new");
		ActivityController<NewContactActivity> controller = Robolectric.buildActivity(NewContactActivity.class, intent).setup();
		AppHost.idle();
		// A full stop, restart and resume cycle runs the start and resume callbacks a second time.
		// A single back-stack entry afterwards shows that the second pass does not push another
		// editor.
		controller.pause().stop().restart().start().resume();
		AppHost.idle();
		NewContactActivity screen = controller.get();
		assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.contactContainer) instanceof PageContactsEdit);
		assertEquals(1, screen.getSupportFragmentManager().getBackStackEntryCount());
	}

	/**
	 * The bitmap is blank, so only its size matters, and the tests tell photos apart by width (8
	 * against 9).
	 */
	static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Gives a raw contact a photo; returns the photo's data row id. */
	long addPhoto(long raw, byte[] photo) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		values.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		values.put(Photo.PHOTO, photo);
		// The provider returns the new row's URI, and its last path segment is the data row id.
		return ContentUris.parseId(context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values));
	}

	static int width(Drawable drawable) {
		// This assumes the view holds a BitmapDrawable, so the bitmap width identifies which photo
		// is shown.
		return ((BitmapDrawable) drawable).getBitmap().getWidth();
	}

	/** The call screen for a saved number shows that number's contact, with its photo. */
	@Test
	public void callScreenShowsTheNumbersContactPhoto() throws Exception {
		// 张三's number is data row 2, and 李四 is contact 2.
		long zhang = AppHost.addContact(context, "张三", "13800138000");
		long li = AppHost.addContact(context, "李四", "02012345678");
		// The widths differ, so an 8-pixel photo on the call screen proves the photo was found
		// through the number's own contact. If the data row id had been used as a contact id, the
		// screen would show the second contact's 9-pixel photo.
		addPhoto(zhang, png(8, 8));
		addPhoto(li, png(9, 9));
		Intent intent = new Intent(context, CallActivity.class).putExtra("phone", "13800138000");
		// setup() runs create, start and resume, so the views are filled in before the asserts
		// read them.
		CallActivity call = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
		assertEquals("张三", ((TextView) call.findViewById(R.id.nameTv)).getText().toString());
		assertEquals(8, width(((ImageView) call.findViewById(R.id.headImage)).getDrawable()));
	}

	/** Photo loads write the shared cache while holding the loader, as its readers in loadDrawable do. */
	@Test
	public void photoLoadsWriteTheCacheUnderTheLoadersLock() throws Exception {
		long raw = AppHost.addContact(context, "张三", "13800138000");
		long photoId = addPhoto(raw, png(8, 8));
		AsyncImageLoader loader = AsyncImageLoader.getInstance(context);
		final Drawable[] loaded = new Drawable[1];
		// While the test holds the loader's monitor, a loader thread that writes the cache under
		// that same monitor cannot finish.
		synchronized (loader) {
			// Nothing is cached yet, so loadDrawable returns null at once and delivers the photo
			// later through the callback.
			assertNull(loader.loadDrawable(raw, photoId, "张三", (drawable, tag) -> loaded[0] = drawable));
			Thread.sleep(1000);
			// The one-second pause gives the load time to reach the cache write, yet the entry is
			// still missing, so the write is waiting on the monitor.
			assertFalse(AsyncImageLoader.getImageCache().containsKey(photoId));
		}
		// Leaving the synchronized block releases the write, and the callback then receives the
		// drawable.
		assertTrue(AppHost.waitFor(() -> loaded[0] != null, 5000));
		// The cache maps photo ids to references, so get() is needed to reach the drawable.
		assertEquals(8, width(AsyncImageLoader.getImageCache().get(photoId).get()));
	}

	/** A photo picked while editing a contact replaces its photo, also where its contact id is not its raw contact's. */
	@Test
	public void pickedPhotoReplacesTheContactsPhoto() throws Exception {
		long raw = AppHost.addContact(context, "张三", "13800138000");
		addPhoto(raw, png(8, 8));
		// The phone's provider has put the raw contact into a contact of another id.
		ContentValues join = new ContentValues();
		// Moving the raw contact to contact id raw + 10 makes the two ids differ. Code that
		// confused them would then touch the wrong contact.
		join.put(ContactsContract.RawContacts.CONTACT_ID, raw + 10);
		context.getContentResolver().update(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, raw), join, null, null);
		// The contact's detail as a call log row's photo opens it, then its editor.
		Intent intent = new Intent(context, NewContactActivity.class).putExtra("phone", "13800138000").putExtra("uid", raw);
		NewContactActivity detail = Robolectric.buildActivity(NewContactActivity.class, intent).setup().get();
		AppHost.idle();
		detail.findViewById(R.id.btEdit).performClick();
		// The editor replaces the detail page through a fragment transaction, and settling lets
		// that finish before its view is read.
		ContactsJobsTest.settleAnimations();
		View editor = detail.getSupportFragmentManager().findFragmentById(R.id.contactContainer).getView();
		assertEquals("张三", ((TextView) editor.findViewById(R.id.contactName)).getText().toString());
		// A gallery picture, cropped.
		editor.findViewById(R.id.imageView).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		// Returning a media URI from the picker makes the screen start a crop request next, as the
		// following assert checks.
		Intent pick = shadowOf(detail).getNextStartedActivity();
		shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent crop = shadowOf(detail).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop result carries its bitmap in the data extra, here 9 pixels wide, so it can be
		// told apart from the stored 8-pixel photo.
		shadowOf(detail).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888)));
		editor.findViewById(R.id.btSave).performClick();
		AppHost.idle();
		// All photo rows of the raw contact are read, so a second photo row added next to the old
		// one would show up as an extra width.
		Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { Photo.PHOTO },
				ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[] { String.valueOf(raw), Photo.CONTENT_ITEM_TYPE }, null);
		List<Integer> widths = new ArrayList<Integer>();
		while (c.moveToNext()) {
			byte[] photo = c.getBlob(0);
			widths.add(BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
		}
		c.close();
		// Exactly one photo row remains and it is 9 wide, so the old photo was replaced rather
		// than kept beside the new one.
		assertEquals("[9]", widths.toString());
	}

	@Test
	public void callHistoryCoversEveryNumberWithItsType() throws Exception {
		long raw = AppHost.addContact(context, "张三", "13800138000");
		// A second, home-type number on the same raw contact, so the history must cover both
		// numbers.
		ContentValues second = new ContentValues();
		second.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		second.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		second.put(Phone.NUMBER, "02011112222");
		second.put(Phone.TYPE, Phone.TYPE_HOME);
		context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, second);
		long now = System.currentTimeMillis();
		// The calls are one hour apart, newest first. The last number belongs to no contact and
		// must not appear.
		String[] numbers = { "13800138000", "02011112222", "13800138000", "13800138000", "13800138000", "13800138000", "13912345678" };
		// These are CallLog.Calls types: 1 incoming, 2 outgoing, 3 missed, 5 rejected, 6 blocked,
		// 4 voicemail.
		int[] types = { 1, 2, 3, 5, 6, 4, 1 };
		for (int i = 0; i < numbers.length; i++)
			AppHost.addCall(context, numbers[i], types[i], now - (i + 1) * 3600000L);
		main = startOnContacts(1);
		ListView list = (ListView) main.findViewById(R.id.list);
		// Tapping the contact's row opens its detail, which holds the number list and the call
		// history.
		tap(list, list.getWidth() / 2f, rowY(row(list, R.id.contact_name, "张三")));
		assertEquals(2, ((ListView) main.findViewById(R.id.listPhoneView)).getAdapter().getCount());
		ListView calls = (ListView) main.findViewById(R.id.listCallLog);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < calls.getAdapter().getCount(); i++) {
			// Building each row with getView reads every entry, including rows the list has not
			// laid out on screen.
			View v = calls.getAdapter().getView(i, null, calls);
			shown.add(((TextView) v.findViewById(R.id.callTypeName)).getText() + " "
					+ ((TextView) v.findViewById(R.id.duration)).getText());
		}
		// Six rows for the contact's six calls, in the same newest-first order. The stranger's
		// call is left out, and each type is shown with the label asserted here.
		assertEquals("[呼入 30秒, 呼出 30秒, 呼入 30秒, 呼入 30秒, 呼出 30秒, 未知 30秒]", shown.toString());
	}

	@Test
	public void groupMenuAndLetters() throws Exception {
		// The seed adds two contacts, which appear as 张三 and 李四 in the search assert below.
		AppHost.seed();
		AppHost.addContact(context, "007", "13700000007");
		ContentValues group = new ContentValues();
		group.put(ContactsContract.Groups.TITLE, "同事");
		context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, group);
		group.put(ContactsContract.Groups.TITLE, "旧组");
		group.put(ContactsContract.Groups.DELETED, 1);
		context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, group);
		// clear() drops the title and deleted flag from the earlier inserts, so the third group
		// has no title at all.
		group.clear();
		group.put(ContactsContract.Groups.NOTES, "no title");
		context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, group);
		main = startOnContacts(3);
		ListView list = (ListView) main.findViewById(R.id.list);

		// A name that starts with no letter adds no letter to the side bar.
		assertEquals("[#, L, Z]", CrashApplication.CONTACT_ALPHA.toString());
		// One typed letter matches any initial of a name, not only the first.
		((EditText) main.findViewById(R.id.textSearch)).setText("s");
		// "s" starts the second syllable of both seeded names, so matching is not limited to the
		// first initial.
		assertEquals(2, names(list).size());
		assertTrue(names(list).containsAll(Arrays.asList("张三", "李四")));

		// The menu: the all-contacts entry without a count, a titleless group as 未分组, no deleted group.
		main.findViewById(R.id.btnGroupEx).performClick();
		ContactsJobsTest.settleAnimations();
		ListView menu = (ListView) main.findViewById(R.id.menuGroupList);
		List<String> titles = new ArrayList<String>();
		// getChildCount only counts laid-out rows, which is enough here because the menu is short.
		for (int i = 0; i < menu.getChildCount(); i++)
			titles.add(((TextView) menu.getChildAt(i).findViewById(R.id.title)).getText().toString());
		assertEquals("[全部联系人, 同事 (0), 未分组 (0)]", titles.toString());
		// A new group needs a name: an empty one, or cancel, creates nothing.
		for (int button : new int[] { R.id.dialog_positive, R.id.dialog_negative }) {
			main.findViewById(R.id.menuGroupBtnAddGroup).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.dialog_message)).setText(button == R.id.dialog_positive ? "" : "家人");
			dialog.findViewById(button).performClick();
			AppHost.idle();
		}
		// The menu still has its three entries after both attempts.
		assertEquals(3, menu.getAdapter().getCount());
	}

	@Test
	public void recreatedContactsTabKeepsOnePairOfPages() throws Exception {
		AppHost.seed();
		// The name list is static and survives between tests, so it is emptied before the launch
		// refills it.
		CrashApplication.contactNameList.clear();
		ActivityController<MainActivity> controller = AppHost.launch();
		// Two names mean the seeded contacts have loaded before the contacts tab is opened.
		assertTrue(AppHost.waitFor(() -> CrashApplication.contactNameList.size() == 2, 5000));
		controller.get().findViewById(R.id.tabContact).performClick();
		AppHost.idle();
		// A rotation: the contacts container comes back with its pages and makes its view again.
		controller.recreate();
		AppHost.idle();
		List<String> pages = new ArrayList<String>();
		for (Fragment container : controller.get().getSupportFragmentManager().getFragments())
			if (container instanceof PageContactsContainer)
				for (Fragment page : container.getChildFragmentManager().getFragments())
					if (page != null && page.isAdded())
						pages.add(page.getClass().getSimpleName());
		// One default page and one group page, with no duplicates from the restore plus a second
		// creation.
		assertEquals("[PageContactsDefault, PageContactsGroup]", pages.toString());
	}
}
