package com.belletor.dialer.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of names (pinyin4j): the full pinyin for search and the initials that
 * CrashApplication.alpha2Number turns into keypad digits. A character with no pinyin (letters,
 * digits, signs) stands for itself, lower case, so "Jim" gives "jim" both ways.
 */
public class PinyinUtil {
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Full pinyin in lower case, each Chinese character by its first reading: "张三" gives
	 * "zhangsan", "吕A" gives "lva".
	 */
	public static String getPingYin(String src) {
		if (src == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : src.toCharArray()) {
			String[] readings = readings(c);
			if (readings == null) {
				sb.append(Character.toLowerCase(c));
			} else {
				sb.append(readings[0]);
			}
		}
		return sb.toString();
	}

	/**
	 * [0] the lower-case initials, one per character, by each character's first reading: "张三"
	 * gives "zs". When a character has another reading with a different initial (polyphones such as
	 * 曾 ceng/zeng), [1] holds the initials with that reading instead: "曾三" gives {"cs", "zs"}.
	 */
	public static String[] getPinYinHeadChar(String src) {
		if (src == null) {
			src = "";
		}
		StringBuilder first = new StringBuilder();
		StringBuilder second = new StringBuilder();
		for (char c : src.toCharArray()) {
			String[] readings = readings(c);
			if (readings == null) {
				char l = Character.toLowerCase(c);
				first.append(l);
				second.append(l);
				continue;
			}
			char head = readings[0].charAt(0);
			char other = head;
			for (String r : readings) {
				if (r.charAt(0) != head) {
					other = r.charAt(0);
					break;
				}
			}
			first.append(head);
			second.append(other);
		}
		if (first.toString().equals(second.toString())) {
			return new String[] { first.toString() };
		}
		return new String[] { first.toString(), second.toString() };
	}

	/**
	 * The readings of a Chinese character without tones, or null for any other character.
	 */
	private static String[] readings(char c) {
		if (c < 0x80) {
			return null;
		}
		try {
			String[] r = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			if (r == null || r.length == 0 || r[0].length() == 0) {
				return null;
			}
			return r;
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			return null;
		}
	}
}
