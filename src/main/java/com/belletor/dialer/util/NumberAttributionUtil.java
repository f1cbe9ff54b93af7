/*
 * Looks up the home area or carrier of a phone number in a database that AssetsDatabaseManager
 * opens by the name "mobile_area.zip". Numbers starting with 0 are looked up by their 3- or
 * 4-digit area code, and other numbers of 7 or more digits by a prefix. Shorter numbers give null.
 */
package com.belletor.dialer.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class NumberAttributionUtil {
	private static volatile NumberAttributionUtil numberAttribution = null;

	private NumberAttributionUtil() {
	}

	/**
	 * Double-checked locking: the volatile field is set only after initDB finishes, so no thread
	 * sees a half-built instance. The context from the first call is kept for good.
	 */
	public static NumberAttributionUtil getInstance(Context context) {
		if (numberAttribution == null) {
			synchronized (NumberAttributionUtil.class) {
				if (numberAttribution == null) {
					NumberAttributionUtil instance = new NumberAttributionUtil();
					instance.context = context;
					instance.initDB();
					numberAttribution = instance;
				}
			}
		}
		return numberAttribution;
	}

	/**
	 * 归属地数据库及其访问对象
	 */
	private Context context;
	private SQLiteDatabase sqliteDB;
	private DatabaseDAO dao;

	private void initDB() {
		AssetsDatabaseManager.initManager(context);
		AssetsDatabaseManager mg = AssetsDatabaseManager
				.getAssetsDatabaseManager();
		sqliteDB = mg.getDatabase("mobile_area.zip");
		dao = new DatabaseDAO(sqliteDB);
	}
	public String getMobileOperators(String num){
		String operators = null;
		if (isZeroStarted(num)) {
			//若被0开始,则不处理
		} else if (getNumLength(num) > 6) {//7位以上的号码
			// 按号码前3位查询运营商
			String nums = getMobilePrefix(num);
			// Only the first three digits are sent for the carrier lookup; numbers starting with
			// 0, or with at most 6 digits, return null.
			operators = dao.queryMobileOperators(nums);
		} else {
			//号码过短,则不处理
		}
		return operators;
	}

	/**
	 * 逻辑处理
	 * 
	 * @param num
	 * @return
	 */
	public String getNumberAttribution(String num) {
		String area = null;
		if (dao != null) {
			if (isZeroStarted(num)) {//以0开头,按区号查询
				if (getNumLength(num) > 2) {
					// 截取区号
					String nums = getAreaCodePrefix(num);
					// The caller requires more than 2 digits, so a 3-character prefix always fits;
					// for example "01012345678" gives "010" and "05711234567" gives "0571".
					area = dao.getAreaByCode(nums);
				}
			} else if (getNumLength(num) > 6) {//7位以上，
				// 电话号码前7位才是要查询的，所以需要截取
				String nums = getCenterNumber(num);
				area = dao.getAttributionByMobile(nums);
			} else {//未达到7位，放弃查询
			}
		}
		return area;
	}

	/**
	 * 获取区号-3位或者4位
	 * 
	 * @param num
	 * @return
	 */
	private String getAreaCodePrefix(String num) {
		// 先判断第二个字符

		return (num.charAt(1) != '1' && num.charAt(1) != '2') ? (num
				.substring(0, Math.min(4, num.length()))) : (num.substring(0, 3));
	}

	/**
	 * 获取手机号前3位
	 * 
	 * @param num
	 * @return
	 */
	private String getMobilePrefix(String num) {
        return num.substring(0, 3);
	}
	// 获取号码前7位
	private String getCenterNumber(String num) {
		return num.substring(0, 7);
	}

	private boolean isZeroStarted(String num) {
		return (num != null && !num.equals("") && num.charAt(0) == '0') ? true
				: false;
	}

	private int getNumLength(String num) {
		return (num != null && !num.equals("")) ? num.length() : 0;
	}

	public static void main(String[] args) {
	}
}
