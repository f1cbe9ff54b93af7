/*
 * Part of the stand-in providers (see ContactsStandIn, CallLogStandIn, SmsStandIn): joins the rows
 * that a URI names with the caller's selection, for the stand-ins' SQLite tables.
 */
package standin.provider;

import android.text.TextUtils;

final class Selections {
	private Selections() {
	}

	/** Both clauses, either one alone when the other is empty. */
	static String and(String a, String b) {
		if (TextUtils.isEmpty(a))
			return b;
		if (TextUtils.isEmpty(b))
			return a;
		return "(" + a + ") AND (" + b + ")";
	}

	/** The URI's arguments, then the caller's. */
	static String[] args(String[] uriArgs, String[] selectionArgs) {
		if (uriArgs == null || uriArgs.length == 0)
			return selectionArgs;
		if (selectionArgs == null || selectionArgs.length == 0)
			return uriArgs;
		String[] all = new String[uriArgs.length + selectionArgs.length];
		System.arraycopy(uriArgs, 0, all, 0, uriArgs.length);
		System.arraycopy(selectionArgs, 0, all, uriArgs.length, selectionArgs.length);
		return all;
	}
}
