/*
 * Stand-in for the phone's contacts provider (authority "com.android.contacts", ContactsContract),
 * which belongs to the system and which Robolectric lacks. It keeps raw contacts, their data rows
 * (name, phone, email, postal address, organization, note, group membership, photo) and groups in
 * a small SQLite database and answers the URIs, columns, selections and sort orders that the app's
 * own queries use. One contact per raw contact: a contact's _id is its raw contact's _id. Derived
 * columns (display_name, sort_key, photo_id, has_phone_number) are worked out from the data rows
 * on every change, the sort key with pinyin for Chinese names as a phone in the Chinese locale
 * does. applyBatch runs each operation through insert, update and delete below, in one
 * transaction. Register it with Robolectric.setupContentProvider(ContactsStandIn.class,
 * "com.android.contacts").
 */
package standin.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ContactsStandIn extends ContentProvider {
	public static final String AUTHORITY = "com.android.contacts";
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	static final String MIME_NAME = "vnd.android.cursor.item/name";
	static final String MIME_PHONE = "vnd.android.cursor.item/phone_v2";
	static final String MIME_EMAIL = "vnd.android.cursor.item/email_v2";
	static final String MIME_POSTAL = "vnd.android.cursor.item/postal-address_v2";
	static final String MIME_PHOTO = "vnd.android.cursor.item/photo";

	private static final Uri CONTACTS_URI = Uri.withAppendedPath(AUTHORITY_URI, "contacts");

	private SQLiteOpenHelper helper;
	/** Set while applyBatch runs on this thread: its operations notify once, when it ends. */
	private final ThreadLocal<Boolean> inBatch = new ThreadLocal<Boolean>();

	public ContactsStandIn() {
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "standin_contacts.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
						+ " display_name TEXT, sort_key TEXT, photo_id INTEGER,"
						+ " has_phone_number INTEGER NOT NULL DEFAULT 0)");
				StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL");
				for (int i = 1; i <= 14; i++) {
					data.append(", data").append(i).append(" TEXT");
				}
				data.append(", data15 BLOB)");
				db.execSQL(data.toString());
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT,"
						+ " deleted INTEGER NOT NULL DEFAULT 0)");
				db.execSQL("CREATE VIEW view_contacts AS SELECT _id, display_name, sort_key, photo_id, has_phone_number"
						+ " FROM raw_contacts");
				db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
						+ " raw_contacts.display_name AS display_name, raw_contacts.sort_key AS sort_key,"
						+ " raw_contacts.photo_id AS photo_id, raw_contacts.has_phone_number AS has_phone_number"
						+ " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** What a URI names: the table or view to read, and the rows of it that the URI narrows to. */
	private static class Target {
		final String view;
		final String where;
		final String[] args;

		Target(String view, String where, String... args) {
			this.view = view;
			this.where = where;
			this.args = args;
		}
	}

	private Target target(Uri uri) {
		List<String> seg = uri.getPathSegments();
		int n = seg.size();
		String first = n > 0 ? seg.get(0) : "";
		if (first.equals("contacts")) {
			if (n == 1)
				return new Target("view_contacts", null);
			if (n == 2)
				return new Target("view_contacts", "_id = ?", seg.get(1));
			if (n == 3 && seg.get(2).equals("data"))
				return new Target("view_data", "contact_id = ?", seg.get(1));
			if (n == 3 && seg.get(2).equals("photo"))
				return new Target("view_data", "contact_id = ? AND _id = photo_id", seg.get(1));
		} else if (first.equals("raw_contacts")) {
			if (n == 1)
				return new Target("raw_contacts", null);
			if (n == 2)
				return new Target("raw_contacts", "_id = ?", seg.get(1));
		} else if (first.equals("data")) {
			if (n == 1)
				return new Target("view_data", null);
			String kind = seg.get(1);
			String mime = kind.equals("phones") ? MIME_PHONE : kind.equals("emails") ? MIME_EMAIL
					: kind.equals("postals") ? MIME_POSTAL : null;
			if (n == 2 && mime == null)
				return new Target("view_data", "_id = ?", kind);
			if (n == 2)
				return new Target("view_data", "mimetype = ?", mime);
			if (n == 3 && mime != null)
				return new Target("view_data", "mimetype = ? AND _id = ?", mime, seg.get(2));
		} else if (first.equals("groups")) {
			if (n == 1)
				return new Target("groups", null);
			if (n == 2)
				return new Target("groups", "_id = ?", seg.get(1));
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}



	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Target t = target(uri);
		Cursor c = helper.getReadableDatabase().query(t.view, projection, Selections.and(t.where, selection),
				Selections.args(t.args, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String table = target(uri).view;
		long id;
		if (uri.getPathSegments().size() != 1) {
			throw new UnsupportedOperationException("Cannot insert into " + uri);
		} else if (table.equals("raw_contacts")) {
			id = db.insertOrThrow("raw_contacts", "contact_id", values);
			ContentValues self = new ContentValues();
			self.put("contact_id", id);
			db.update("raw_contacts", self, "_id = ?", new String[] { String.valueOf(id) });
		} else if (table.equals("view_data")) {
			ContentValues row = new ContentValues(values);
			if (MIME_NAME.equals(row.getAsString("mimetype")) && TextUtils.isEmpty(row.getAsString("data1"))) {
				row.put("data1", joinName(row));
			}
			id = db.insertOrThrow("data", null, row);
			refresh(db, row.getAsLong("raw_contact_id"));
		} else if (table.equals("groups")) {
			id = db.insertOrThrow("groups", "title", values);
		} else {
			throw new UnsupportedOperationException("Cannot insert into " + uri);
		}
		Uri result = ContentUris.withAppendedId(uri, id);
		notifyChange(result);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Target t = target(uri);
		String where = Selections.and(t.where, selection);
		String[] args = Selections.args(t.args, selectionArgs);
		int count;
		if (t.view.equals("view_data")) {
			count = 0;
			Set<Long> rawIds = new LinkedHashSet<Long>();
			Cursor c = db.query("view_data", new String[] { "_id", "raw_contact_id", "mimetype" }, where, args, null, null, null);
			try {
				while (c.moveToNext()) {
					String[] id = new String[] { c.getString(0) };
					count += db.update("data", values, "_id = ?", id);
					// A name whose parts changed without a new display name gets its display name again.
					if (MIME_NAME.equals(c.getString(2)) && !values.containsKey("data1")) {
						Cursor parts = db.query("data", null, "_id = ?", id, null, null, null);
						if (parts.moveToFirst()) {
							ContentValues row = new ContentValues();
							DatabaseUtils.cursorRowToContentValues(parts, row);
							ContentValues name = new ContentValues();
							name.put("data1", joinName(row));
							db.update("data", name, "_id = ?", id);
						}
						parts.close();
					}
					rawIds.add(c.getLong(1));
				}
			} finally {
				c.close();
			}
			for (Long rawId : rawIds) {
				refresh(db, rawId);
			}
		} else if (t.view.equals("raw_contacts") || t.view.equals("groups")) {
			count = db.update(t.view, values, where, args);
		} else {
			throw new UnsupportedOperationException("Cannot update " + uri);
		}
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Target t = target(uri);
		String where = Selections.and(t.where, selection);
		String[] args = Selections.args(t.args, selectionArgs);
		int count = 0;
		if (t.view.equals("view_data")) {
			Set<Long> rawIds = new LinkedHashSet<Long>();
			Cursor c = db.query("view_data", new String[] { "_id", "raw_contact_id" }, where, args, null, null, null);
			try {
				while (c.moveToNext()) {
					count += db.delete("data", "_id = ?", new String[] { c.getString(0) });
					rawIds.add(c.getLong(1));
				}
			} finally {
				c.close();
			}
			for (Long rawId : rawIds) {
				refresh(db, rawId);
			}
		} else if (t.view.equals("raw_contacts") || t.view.equals("view_contacts")) {
			// A contact is its one raw contact: both go, and their data rows with them.
			List<String> ids = new ArrayList<String>();
			Cursor c = db.query(t.view, new String[] { "_id" }, where, args, null, null, null);
			try {
				while (c.moveToNext()) {
					ids.add(c.getString(0));
				}
			} finally {
				c.close();
			}
			for (String id : ids) {
				db.delete("data", "raw_contact_id = ?", new String[] { id });
				count += db.delete("raw_contacts", "_id = ?", new String[] { id });
			}
		} else {
			throw new UnsupportedOperationException("Cannot delete " + uri);
		}
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	/**
	 * Runs the operations in one transaction and notifies once at the end, as the phone's provider
	 * does: all of a batch or none of it lands.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentProviderResult[] results;
		db.beginTransaction();
		inBatch.set(Boolean.TRUE);
		try {
			results = super.applyBatch(operations);
			db.setTransactionSuccessful();
		} finally {
			inBatch.set(Boolean.FALSE);
			db.endTransaction();
		}
		notifyChange(AUTHORITY_URI);
		return results;
	}

	/**
	 * Notifies the changed URI, the authority's root and the contacts URI. On a phone a change
	 * notified at the root also reaches observers registered below it, such as MainActivity's on
	 * Contacts.CONTENT_URI; Robolectric's resolver reaches an observer only from its own URI or one
	 * below it, so the contacts URI is notified as well.
	 */
	private void notifyChange(Uri uri) {
		if (inBatch.get() == Boolean.TRUE)
			return;
		ContentResolver resolver = getContext().getContentResolver();
		if (!uri.equals(AUTHORITY_URI))
			resolver.notifyChange(uri, null);
		resolver.notifyChange(AUTHORITY_URI, null);
		resolver.notifyChange(CONTACTS_URI, null);
	}

	/** Works out a raw contact's display name, sort key, photo id and has_phone_number from its data rows. */
	private void refresh(SQLiteDatabase db, Long rawId) {
		if (rawId == null)
			return;
		String[] arg = new String[] { String.valueOf(rawId) };
		// The name row first, else a number, else an email address, as a phone shows a nameless contact.
		String name = null;
		for (String mime : new String[] { MIME_NAME, MIME_PHONE, MIME_EMAIL }) {
			name = firstString(db, "SELECT data1 FROM data WHERE raw_contact_id = ? AND mimetype = ?"
					+ " AND data1 IS NOT NULL AND data1 <> '' ORDER BY _id LIMIT 1", rawId, mime);
			if (name != null)
				break;
		}
		String photoId = firstString(db, "SELECT _id FROM data WHERE raw_contact_id = ? AND mimetype = ?"
				+ " AND data15 IS NOT NULL ORDER BY _id LIMIT 1", rawId, MIME_PHOTO);
		String phones = firstString(db, "SELECT COUNT(*) FROM data WHERE raw_contact_id = ? AND mimetype = ?"
				+ " AND data1 IS NOT NULL AND data1 <> ''", rawId, MIME_PHONE);
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		v.put("sort_key", sortKey(name));
		v.put("photo_id", photoId == null ? null : Long.valueOf(photoId));
		v.put("has_phone_number", "0".equals(phones) ? 0 : 1);
		db.update("raw_contacts", v, "_id = ?", arg);
	}

	private static String firstString(SQLiteDatabase db, String sql, Long rawId, String mime) {
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(rawId), mime });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** A structured name's display form from its parts: Chinese names family name first, with no spaces. */
	static String joinName(ContentValues row) {
		String prefix = row.getAsString("data4"), given = row.getAsString("data2"), middle = row.getAsString("data5");
		String family = row.getAsString("data3"), suffix = row.getAsString("data6");
		String all = "" + prefix + given + middle + family + suffix;
		boolean chinese = false;
		for (int i = 0; i < all.length(); i++) {
			if (Character.UnicodeScript.of(all.charAt(i)) == Character.UnicodeScript.HAN)
				chinese = true;
		}
		StringBuilder sb = new StringBuilder();
		String[] order = chinese ? new String[] { prefix, family, middle, given, suffix }
				: new String[] { prefix, given, middle, family, suffix };
		for (String part : order) {
			if (TextUtils.isEmpty(part))
				continue;
			if (sb.length() > 0 && !chinese)
				sb.append(' ');
			sb.append(part);
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	/**
	 * The sort key of a display name: each Chinese character as its pinyin followed by the character
	 * ("张三" gives "ZHANG 张 SAN 三"), other runs of text as they are.
	 */
	static String sortKey(String name) {
		if (name == null)
			return null;
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		List<String> tokens = new ArrayList<String>();
		StringBuilder run = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			String[] pinyin = null;
			try {
				pinyin = PinyinHelper.toHanyuPinyinStringArray(ch, format);
			} catch (Exception e) {
			}
			if ((pinyin != null && pinyin.length > 0) || Character.isWhitespace(ch)) {
				if (run.length() > 0)
					tokens.add(run.toString());
				run.setLength(0);
				if (pinyin != null && pinyin.length > 0)
					tokens.add(pinyin[0] + " " + ch);
			} else {
				run.append(ch);
			}
		}
		if (run.length() > 0)
			tokens.add(run.toString());
		return TextUtils.join(" ", tokens);
	}
}
