package com.belletor.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.provider.CallLogStandIn;
import standin.provider.ContactsStandIn;
import standin.provider.SmsStandIn;
import standin.server.CloudServer;

/**
 * The host's part of a start, shared by the start runner and the tests: what Android and the
 * phone would give the app (installed permissions, the system's contacts, call-log and SMS
 * providers, running the services it starts) plus the stand-in cloud server on 127.0.0.1.
 */
public final class AppHost {
	public static CloudServer server;
	private static final Map<String, Service> services = new HashMap<String, Service>();

	private AppHost() {
	}

	/** Grants the manifest's permissions, registers the providers and points the app at the server. */
	public static Application prepare() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(CallLogStandIn.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(SmsStandIn.class, "sms");
		if (server == null) {
			server = CloudServer.start();
		}
		app.getSharedPreferences("enowitSetting", Context.MODE_PRIVATE).edit()
				.putString("server_address", "127.0.0.1:" + server.getPort()).commit();
		services.clear();
		return app;
	}

	/** Puts a few contacts, calls and messages into the phone's providers, as a phone would hold. */
	public static void seed() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		addContact(context, "张三", "13800138000");
		addContact(context, "李四", "02012345678");
		long now = System.currentTimeMillis();
		addCall(context, "13800138000", CallLog.Calls.INCOMING_TYPE, now - 3600000L);
		addCall(context, "13912345678", CallLog.Calls.MISSED_TYPE, now - 600000L);
		addSms(context, "13800138000", "你好，明天见", 1, now - 7200000L, 1);
		addSms(context, "13800138000", "好的", 2, now - 7000000L, 1);
		addSms(context, "10086", "您的话费余额为10元", 1, now - 60000L, 0);
	}

	public static long addContact(Context context, String name, String number) throws Exception {
		ContentResolver resolver = context.getContentResolver();
		long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		return rawId;
	}

	public static void addCall(Context context, String number, int type, long date) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DATE, date);
		values.put(CallLog.Calls.DURATION, 30);
		values.put(CallLog.Calls.NEW, 1);
		context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	public static void addSms(Context context, String address, String body, int type, long date, int read) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("type", type);
		values.put("date", date);
		values.put("read", read);
		context.getContentResolver().insert(Uri.parse("content://sms/"), values);
	}

	/** Launches the activity of the manifest's launcher entry and waits for the start's data load and update check. */
	public static ActivityController<MainActivity> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
		int checks = server.getVersionChecks();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(launcher, intent).setup();
		// The start asks the server for a newer version 3 s after it begins: waiting for that request
		// keeps it inside this run, while the server_address setting is in place.
		waitFor(() -> server.getVersionChecks() > checks, 8000);
		return controller;
	}

	/** Runs the main looper and the services the app started for about the given time. */
	public static void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			idle();
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		idle();
	}

	/** Runs the main looper and the services until the condition holds; false after the timeout. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Runs the main looper until the load thread has done each reload that the observers sent it. The
	 * dial list's data is the shared call-log list, which a reload refills there, so a test taps after.
	 */
	public static void reloaded(MainActivity main) throws Exception {
		idle();
		Field loader = MainActivity.class.getDeclaredField("mLoadDataHandler");
		loader.setAccessible(true);
		CountDownLatch done = new CountDownLatch(1);
		((Handler) loader.get(main)).post(done::countDown);
		if (!done.await(5, TimeUnit.SECONDS))
			throw new AssertionError("the load thread is still busy");
		idle();
	}

	/** Runs what is due on the main looper and hands each startService intent to its service. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
		Intent started;
		while ((started = shadow.getNextStartedService()) != null) {
			runService(started);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@SuppressWarnings("unchecked")
	private static void runService(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			return;
		}
		Service service = services.get(component.getClassName());
		try {
			if (service == null) {
				service = Robolectric.buildService((Class<Service>) Class.forName(component.getClassName()), intent)
						.create().get();
				services.put(component.getClassName(), service);
			}
			service.onStartCommand(intent, 0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The running instance of a service the app started, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> type) {
		return (T) services.get(type.getName());
	}
}
