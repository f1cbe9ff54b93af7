/*
 * Stand-in for the phone's SMS provider (authority "sms": content://sms/, content://sms/inbox,
 * content://sms/sent, content://sms/conversations/N), which belongs to the system and which
 * Robolectric lacks. It keeps the messages in a small SQLite table with the real column names and
 * answers the app's queries, inserts, updates and deletes with their selections and sort orders as
 * written. Each address gets its own conversation (thread_id) on insert; a message inserted under
 * inbox or sent gets that box's type (1 or 2); a missing date is the time of the insert.
 * Register it with Robolectric.setupContentProvider(SmsStandIn.class, "sms").
 */
package standin.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class SmsStandIn extends ContentProvider {
	public static final String AUTHORITY = "sms";
	public static final Uri ROOT_URI = Uri.parse("content://" + AUTHORITY);

	private SQLiteOpenHelper helper;

	public SmsStandIn() {
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "standin_sms.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
						+ " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0,"
						+ " seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, subject TEXT, body TEXT,"
						+ " service_center TEXT, locked INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT UNIQUE)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The rows a URI names, as a where clause and its arguments (index 0 is the clause). */
	private String[] where(Uri uri) {
		List<String> seg = uri.getPathSegments();
		int n = seg.size();
		if (n == 0)
			return new String[] { null };
		String first = seg.get(0);
		String box = first.equals("inbox") ? "1" : first.equals("sent") ? "2" : null;
		if (box != null && n == 1)
			return new String[] { "type = ?", box };
		if (box != null && n == 2)
			return new String[] { "type = ? AND _id = ?", box, seg.get(1) };
		if (first.equals("conversations") && n == 2)
			return new String[] { "thread_id = ?", seg.get(1) };
		if (n == 1 && TextUtils.isDigitsOnly(first))
			return new String[] { "_id = ?", first };
		throw new IllegalArgumentException("Unknown URI " + uri);
	}



	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] w = where(uri);
		Cursor c = helper.getReadableDatabase().query("sms", projection, Selections.and(w[0], selection),
				Selections.args(Arrays.copyOfRange(w, 1, w.length), selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<String> seg = uri.getPathSegments();
		String box = seg.size() == 0 ? null : seg.size() == 1 && seg.get(0).equals("inbox") ? "1"
				: seg.size() == 1 && seg.get(0).equals("sent") ? "2" : "";
		if ("".equals(box))
			throw new UnsupportedOperationException("Cannot insert into " + uri);
		ContentValues row = new ContentValues(values);
		if (box != null)
			row.put("type", Integer.valueOf(box));
		if (row.get("date") == null)
			row.put("date", System.currentTimeMillis());
		SQLiteDatabase db = helper.getWritableDatabase();
		long id;
		db.beginTransaction();
		try {
			row.put("thread_id", threadId(db, row.getAsString("address")));
			id = db.insertOrThrow("sms", null, row);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		Uri result = ContentUris.withAppendedId(box == null ? ROOT_URI : uri, id);
		notifyChange(result);
		return result;
	}

	/** The conversation of an address: the one it already has, else a new one. */
	private static long threadId(SQLiteDatabase db, String address) {
		String key = address == null ? "" : address;
		Cursor c = db.query("threads", new String[] { "_id" }, "address = ?", new String[] { key }, null, null, null);
		try {
			if (c.moveToFirst())
				return c.getLong(0);
		} finally {
			c.close();
		}
		ContentValues v = new ContentValues();
		v.put("address", key);
		return db.insertOrThrow("threads", null, v);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] w = where(uri);
		int count = helper.getWritableDatabase().update("sms", values, Selections.and(w[0], selection), Selections.args(Arrays.copyOfRange(w, 1, w.length), selectionArgs));
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] w = where(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		int count = db.delete("sms", Selections.and(w[0], selection), Selections.args(Arrays.copyOfRange(w, 1, w.length), selectionArgs));
		// A conversation whose last message is gone is gone too.
		db.delete("threads", "_id NOT IN (SELECT thread_id FROM sms WHERE thread_id IS NOT NULL)", null);
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().getContentResolver().notifyChange(ROOT_URI, null);
	}
}
