/*
 * Keeps one process-wide instance, created by initManager, that opens databases shipped in assets
 * and caches each one by its asset name. On first use, getDatabase copies the asset into the app's
 * database directory through a ".tmp" file, renames it into place, and then opens it read-only.
 */
package com.belletor.dialer.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 打开 assets 里的 SQLite 数据库：第一次使用时复制到应用的数据库目录，再以只读方式打开
 */
public class AssetsDatabaseManager {
	private static AssetsDatabaseManager mInstance = null;

	private Context context;
	private Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();

	private AssetsDatabaseManager(Context context) {
		this.context = context;
	}

	public static void initManager(Context context) {
		if (mInstance == null) {
			// Stores the application context when one exists, so the singleton does not hold on to
			// an activity.
			mInstance = new AssetsDatabaseManager(context.getApplicationContext() != null
					? context.getApplicationContext() : context);
		}
	}

	public static AssetsDatabaseManager getAssetsDatabaseManager() {
		// Returns null until initManager has run.
		return mInstance;
	}

	/**
	 * @param dbfile assets 里的数据库文件名，如 "mobile_area.zip"
	 * @return 打开的数据库，失败返回 null
	 */
	public synchronized SQLiteDatabase getDatabase(String dbfile) {
		SQLiteDatabase db = databases.get(dbfile);
		// A cached database that has been closed is opened again from the file.
		if (db != null && db.isOpen()) {
			return db;
		}
		File file = context.getDatabasePath(dbfile);
		if (!file.exists() && !copyAssetsToFile(dbfile, file)) {
			return null;
		}
		db = SQLiteDatabase.openDatabase(file.getPath(), null,
				SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		databases.put(dbfile, db);
		return db;
	}

	private boolean copyAssetsToFile(String dbfile, File file) {
		InputStream in = null;
		OutputStream out = null;
		// The copy goes to a temporary file first, so an interrupted copy never leaves a partial
		// file under the real name, and the next call copies again.
		File tmp = new File(file.getPath() + ".tmp");
		try {
			file.getParentFile().mkdirs();
			in = context.getAssets().open(dbfile);
			out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			out.close();
			out = null;
			return tmp.renameTo(file);
		} catch (Exception e) {
			e.printStackTrace();
			tmp.delete();
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
