/*
 * Stand-in for the phone's call log provider (authority "call_log", CallLog.Calls at
 * content://call_log/calls), which belongs to the system and which Robolectric lacks. It keeps the
 * calls in a small SQLite table with the real column names and answers the app's queries,
 * inserts, updates and deletes, with their selections and sort orders as written. A type is kept
 * as it is given: text such as "out" stays text, as SQLite keeps it in an INTEGER column (the app
 * reads such text back itself).
 * Register it with Robolectric.setupContentProvider(CallLogStandIn.class, "call_log").
 */
package standin.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

public class CallLogStandIn extends ContentProvider {
	public static final String AUTHORITY = "call_log";
	public static final Uri CALLS_URI = Uri.parse("content://" + AUTHORITY + "/calls");

	private SQLiteOpenHelper helper;

	public CallLogStandIn() {
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "standin_calllog.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
						+ " duration INTEGER, type INTEGER, new INTEGER, is_read INTEGER, name TEXT,"
						+ " numbertype INTEGER, numberlabel TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The rows a URI names: all calls for calls, one call for calls/N. */
	private String[] where(Uri uri) {
		List<String> seg = uri.getPathSegments();
		if (seg.size() == 1 && seg.get(0).equals("calls"))
			return new String[0];
		if (seg.size() == 2 && seg.get(0).equals("calls"))
			return new String[] { seg.get(1) };
		throw new IllegalArgumentException("Unknown URI " + uri);
	}



	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] w = where(uri);
		Cursor c = helper.getReadableDatabase().query("calls", projection, Selections.and(w.length == 0 ? null : "_id = ?", selection),
				Selections.args(w, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (where(uri).length != 0)
			throw new UnsupportedOperationException("Cannot insert into " + uri);
		long id = helper.getWritableDatabase().insertOrThrow("calls", "number", values);
		Uri result = ContentUris.withAppendedId(CALLS_URI, id);
		notifyChange(result);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] w = where(uri);
		int count = helper.getWritableDatabase().update("calls", values, Selections.and(w.length == 0 ? null : "_id = ?", selection),
				Selections.args(w, selectionArgs));
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] w = where(uri);
		int count = helper.getWritableDatabase().delete("calls", Selections.and(w.length == 0 ? null : "_id = ?", selection),
				Selections.args(w, selectionArgs));
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().getContentResolver().notifyChange(CALLS_URI, null);
	}
}
