/*
 * Reads and writes map_contacts rows, each a GUID and MID pair, through the shared DBHelper. The
 * constructor opens one writable connection that every method uses until closeDB closes it. Rows
 * come back as MapContacts objects built from a cursor.
 */
package com.belletor.dialer.ui.mcenter.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

// 本地数据库：添加、查询数据
public class DBManager {
	private DBHelper helper;
	private SQLiteDatabase db;

	public DBManager(Context context) {
		this.helper = DBHelper.getInstance(context); // 调用初始化类
		this.db = this.helper.getWritableDatabase(); // 打开数据库，对数据库进行读写
	}

	// 添加数据
	public void add(List<MapContacts> list) {
		// All rows share one transaction: if any insert throws, endTransaction runs without the
		// success mark and none of the list is kept.
		this.db.beginTransaction(); // 开始事务处理
		try {
			for (MapContacts contact : list)
				this.db.execSQL("INSERT INTO map_contacts VALUES(null, ?, ?)",
						new Object[] { contact.GUID, contact.MID });
			this.db.setTransactionSuccessful(); // 将要求执行的命令执行完
		} finally {
			this.db.endTransaction(); // 结束事务处理
		}
	}

	// 增加数据
	public void insert(MapContacts contact) {
		this.db.beginTransaction();
		try {
			// The null goes to _id so SQLite assigns the next key; the two values fill GUID and
			// MID by column order.
			this.db.execSQL("INSERT INTO map_contacts VALUES(null, ?, ?)",
					new Object[] { contact.GUID, contact.MID });
			this.db.setTransactionSuccessful();
		} finally {
			this.db.endTransaction();
		}
	}
	// 删除旧数据
	public void deleteOldLog(String guid) {
		// String.valueOf turns a null guid into the text "null", so only rows holding that text
		// would match.
		this.db.delete("map_contacts", "GUID == ?", new String[] { String.valueOf(guid) });
	}

	// 清空数据表
	public void deleteAll() {
		this.db.delete("map_contacts", null, null);
	}

	// 数据库查询
	public List<MapContacts> query() {
		// 创建链表存储数据库查询的结果
		ArrayList<MapContacts> list = new ArrayList<MapContacts>();
		// 查表
		Cursor c = queryTheCursor();
		// moveToNext()使游标逐行向后移动
		if (c != null && c.getCount() > 0) {
			while (c.moveToNext()) {
				MapContacts pvo = new MapContacts();
				pvo._id = c.getInt(c.getColumnIndex("_id")); // id
				pvo.GUID = c.getString(c.getColumnIndex("GUID"));
				pvo.MID = c.getString(c.getColumnIndex("MID"));

				list.add(pvo);
			}
		}
		// Closed after reading, including for an empty table, which gives an empty list.
		if (c != null) {
			c.close();
		}
		return list;
	};

	// 查询数据
	public Cursor queryTheCursor() {
		// rawQuery处理查询后的数据
		return this.db.rawQuery("SELECT * FROM map_contacts", null);
	}

	// 关闭连接
	public void closeDB() {
		// 释放数据库资源
		this.db.close();
	}

	// 成员数据类:存储表属性数据,数据中的一行
	public static class MapContacts {
		/**
		 * Stays -1 unless query fills it from the _id column.
		 */
		public int _id = -1;
		public String GUID = "";
		public String MID = "";

		public MapContacts() {
		}

		public MapContacts(String guid, String mid) {
			this.GUID = guid;
			this.MID = mid;
		}

	}
}
