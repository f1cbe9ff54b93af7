package com.belletor.dialer.util;

/**
 * String helpers for the list rows and the SMS screens.
 */
public class StringUtil {

	/**
	 * True for null and for "".
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Display length: a character outside ASCII (Chinese, full-width) counts 2, any other 1. For
	 * example "张三ab" gives 6.
	 */
	public static int strLength(String str) {
		if (str == null) {
			return 0;
		}
		int len = 0;
		for (int i = 0; i < str.length(); i++) {
			len += charLength(str.charAt(i));
		}
		return len;
	}

	/**
	 * The longest start of str whose strLength is at most len. For example ("张三李四", 5) gives
	 * "张三".
	 */
	public static String subString(String str, int len) {
		if (str == null) {
			return null;
		}
		int count = 0;
		int i = 0;
		while (i < str.length()) {
			int next = count + charLength(str.charAt(i));
			if (next > len) {
				break;
			}
			count = next;
			i++;
		}
		return str.substring(0, i);
	}

	/**
	 * The digits of a text in order, e.g. "138-0013 8000" gives "13800138000"; "" when there are
	 * none.
	 */
	public static String getNumbers(String content) {
		if (content == null) {
			return "";
		}
		return content.replaceAll("[^0-9]", "");
	}

	private static int charLength(char c) {
		return c < 0x80 ? 1 : 2;
	}
}
