/*
 * Opens the SQLite file that holds the map_contacts table through SQLiteOpenHelper, which calls
 * onCreate when the file is first built and onUpgrade when DATABASE_VERSION rises above the stored
 * version. getInstance hands out one shared helper.
 */
package com.belletor.dialer.ui.mcenter.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	// 表名
	public static final String TABLE_NAME_CONTACTS = "map_contacts";
	// 数据库表版本号
	private static final int DATABASE_VERSION = 1;
	// 数据库名称
	private static final String DATABASE_NAME_BACKUP = "map_backup.db";

	/**
	 * Filled by the first getInstance call; later calls return it and ignore their Context
	 * argument.
	 */
	private static DBHelper mInstance = null;

	public DBHelper(Context context) {
		// 第三个参数CursorFactory指定在执行查询时获得一个游标实例的工厂类,设置为null,代表使用系统默认的工厂类
		super(context, DATABASE_NAME_BACKUP, null, DATABASE_VERSION);
	}

	/**
	 * 将获得的Instance类的唯一实例，防止初始化多次
	 */
	public static DBHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DBHelper(context);
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " // 如果数据表不存在时：创建数据表
				+ TABLE_NAME_CONTACTS + "(" // 表名
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "// id,自增的主键
				+ "GUID" + " VARCHAR, "
				+ "MID" + " VARCHAR" + ")");
	}

	// 更新：数据库升级时调用
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// With DATABASE_VERSION at 1, this runs only once that constant is raised.
		db.execSQL("ALTER TABLE " + TABLE_NAME_CONTACTS + " ADD COLUMN other STRING");

	}

	// 删除数据库文件
	public void deleteDatabase(Context context) {
		// Removes the file by its name through the Context, apart from any connection this helper
		// holds.
		context.deleteDatabase(DATABASE_NAME_BACKUP);
	}

}
