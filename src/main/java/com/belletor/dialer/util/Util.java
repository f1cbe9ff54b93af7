/*
 * Static helpers used by the dialer for several small tasks. bytesToHexString turns bytes into
 * upper-case hex, and unicodeToString restores backslash-u escapes to characters. readTxtFile
 * looks up a city's area code from an asset file, dip2px converts density-independent pixels to
 * pixels, and isMobileNumber checks for an 11-digit mobile number.
 */
package com.belletor.dialer.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	/**
	 * 城市区号数据文件（assets），每行“城市 区号”
	 */
	public static final String AREA_CODE_FILE = "areacode.txt";

	/**
	 * 字节数组转为十六进制字符串，大写，不加分隔，如 {0xa5, 0x41} 转成 "A541"
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder sb = new StringBuilder();
		if (src == null) {
			return "";
		}
		for (byte b : src) {
			// Masking with 0xFF keeps a negative byte from printing with a sign, e.g. (byte) 0xA5,
			// which is -91, becomes 165 and prints as "A5".
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * 把 Unicode 转义文字（反斜杠、u、4位十六进制，PC 端发来的格式）还原成字符，其他字符原样保留
	 */
	public static String unicodeToString(String str) {
		Pattern pattern = Pattern.compile("\\\\u(\\p{XDigit}{4})");
		Matcher matcher = pattern.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			char ch = (char) Integer.parseInt(matcher.group(1), 16);
			// quoteReplacement stops a resulting '$' or '\' from being read as a group reference.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(ch)));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 读取城市的区号，找不到返回 ""
	 * 
	 * @param city 城市名（不带“市”），如“深圳”
	 */
	public static String readTxtFile(Context context, String city) {
		String code = "";
		if (city == null) {
			return code;
		}
		city = city.trim();
		BufferedReader reader = null;
		try {
			InputStream in = context.getAssets().open(AREA_CODE_FILE);
			reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Splits on any run of whitespace; the first matching line wins, and lines with
				// fewer than two fields are skipped.
				String[] items = line.trim().split("\\s+");
				if (items.length >= 2 && items[0].equals(city)) {
					code = items[1];
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
		return code;
	}

	/**
	 * dip 转为像素
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5, not 4.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 是否为11位手机号码（1开头，第二位3-9）
	 */
	public static boolean isMobileNumber(String number) {
		if (number == null) {
			return false;
		}
		// For example, "13800138000" matches, while "12800138000" and "1380013800" do not.
		return number.matches("^1[3-9]\\d{9}$");
	}
}
