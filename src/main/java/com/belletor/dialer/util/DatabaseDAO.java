package com.belletor.dialer.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 归属地数据库（assets/mobile_area.zip）的查询：
 * operators(prefix 号码前3位, operator 运营商)，
 * mobile_area(prefix 手机号前7位, area 归属地)，
 * area_code(code 固话区号, area 归属地)。
 * 归属地写作“省 市”，直辖市只写市名，如“广东 深圳市”、“北京市”。
 */
public class DatabaseDAO {
	private SQLiteDatabase db;

	public DatabaseDAO(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * @param prefix 手机号前3位
	 * @return 运营商，如“移动”，查不到返回 null
	 */
	public String queryMobileOperators(String prefix) {
		return queryOne("SELECT operator FROM operators WHERE prefix = ?", prefix);
	}

	/**
	 * @param code 区号，如“0755”
	 * @return 归属地，查不到返回 null
	 */
	public String getAreaByCode(String code) {
		return queryOne("SELECT area FROM area_code WHERE code = ?", code);
	}

	/**
	 * @param prefix 手机号前7位
	 * @return 归属地，查不到返回 null
	 */
	public String getAttributionByMobile(String prefix) {
		return queryOne("SELECT area FROM mobile_area WHERE prefix = ?", prefix);
	}

	private String queryOne(String sql, String arg) {
		if (db == null || arg == null) {
			return null;
		}
		String result = null;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, new String[] { arg });
			if (cursor.moveToFirst()) {
				result = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
}
