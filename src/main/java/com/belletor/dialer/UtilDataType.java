/*
 * Static helpers convert between digit strings, raw byte arrays and space-separated hex text, and
 * format a duration in seconds. The methods do not share state. hexStringBytesToBytes picks one of
 * three text layouts by length and markers, parses each pair with Integer.decode, and passes each
 * result through HexIntToByte to narrow it to one byte.
 */
package com.belletor.dialer;

import java.util.Formatter;

/**
 * 数据类型转换工具类
 */
public class UtilDataType {

    /**
     * 截取byte数组的指定部分
     * 
     * @param buffer
     * @param offset
     * @param length
     */
    public static byte[] trimToLength(byte[] buffer, int offset, int length) {
        // The source must hold offset + length bytes, or the copy throws
        // ArrayIndexOutOfBoundsException; a negative length throws NegativeArraySizeException.
        byte buf[] = new byte[length];
        for (int i = 0; i < length; i++) {
            buf[i] = buffer[i + offset];
        }
        return buf;
    }

    /**
     * 将数字字符串的每一位转换成一个byte,如:“98”转换成 {0x09, 0x08}
     * 
     * @param number
     */
    public static byte[] numberStringToHexBytes(String number) {
        int len = number.length();
        byte numHexBytes[] = new byte[len];
        for (int i = 0; i < len; i++) {
            // Subtracting '0' maps '0'..'9' to 0..9; other characters are not rejected, so 'a'
            // becomes 49.
            char num = (char) (number.charAt(i) - '0');
            numHexBytes[i] = (byte) num;
        }
        return numHexBytes;
    }

    /**
     * 将包含有*和#的数字字符串转成16进制byte 将*、#分别转成0x0b、0x0c
     * 
     * @param number
     */
    public static byte[] digitalKeyStringToHexBytes(String number) {
        int len = number.length();
        byte[] numHexBytes = new byte[len];
        for (int i = 0; i < len; i++) {
            char c = number.charAt(i);
            if (c == '*') {
                numHexBytes[i] = 0x0b;
            } else if (c == '#') {
                numHexBytes[i] = 0x0c;
            } else {
                numHexBytes[i] = (byte) (c - '0');
            }
        }
        return numHexBytes;
    }

    /**
     * 将*、#分别转成0x0b、0x0c,其余字符保留原字符编码
     * 
     * @param number
     */
    public static byte[] digitalKeyStringToHexBytesEx(String number) {
        int len = number.length();
        byte[] numHexBytes = new byte[len];
        for (int i = 0; i < len; i++) {
            char c = number.charAt(i);
            if (c == '*') {
                numHexBytes[i] = 0x0b;// *
            } else if (c == '#') {
                numHexBytes[i] = 0x0c;// #
            } else {
                // Other characters keep the low 8 bits of their char code, so '5' stays 0x35
                // rather than becoming 5.
                numHexBytes[i] = (byte) c;
            }
        }
        return numHexBytes;
    }

    /**
     * bytes[] 转为16进制字符串byte[],字节间空格隔开 如: 0x98 转成"98",并以空格隔开
     * 
     * @param data
     */
    public static byte[] bytesToHexStringBytes(byte data[]) {
        if (data != null) {
            StringBuilder sb = new StringBuilder(data.length);
            Formatter formatter = new Formatter(sb);
            for (byte b : data) {
                // Formatter prints a negative byte as its unsigned value, so 0x98 becomes "98";
                // every byte is followed by a space, including the last, so {0x98, 0x01} gives "98
                // 01 ".
                formatter.format("%02x ", b);
            }
            // getBytes uses the platform default charset; the text is plain ASCII hex digits and
            // spaces.
            return sb.toString().getBytes();
        }
        return null;
    }

    /**
     * 十六进制字符串转byte[]，支持“## ##”、“0x## 0x##”、“####”格式
     * 
     * @param hexStringBytes
     */
    public static byte[] hexStringBytesToBytes(byte[] hexStringBytes) {
        String str = new String(hexStringBytes);
        byte data_b[] = null;

        int len = str.length();
        int index_space = str.indexOf(" ");
        int index_0x = str.indexOf("0x");

        // For "12 ab", len 5 gives (5+1)%3 == 0, a space is present and "0x" is absent, so num is
        // 2 and each pair starts at i*3.
        if (((len + 1) % 3 == 0) && (index_space != -1) && (index_0x == -1)) {
            // 如是 “## ## ## ......”格式
            int num = (len + 1) / 3;
            int[] data = new int[num];
            data_b = new byte[num];
            for (int i = 0; i < num; i++) {
                data[i] = Integer.decode("0x" + str.substring(i * 3, i * 3 + 2));
                data_b[i] = HexIntToByte(data[i]);
            }
        } else if (((len + 1) % 5 == 0) && (index_space != -1) && (index_0x != -1)) {
            // 如是 “0x## 0x## 0x## ......”格式
            int num = (len + 1) / 5;
            // For "0x12 0xab", len 9 gives (9+1)%5 == 0, so num is 2; each four-character token
            // keeps its 0x prefix, which Integer.decode accepts.
            int[] data = new int[num];
            data_b = new byte[num];
            for (int i = 0; i < num; i++) {
                data[i] = Integer.decode(str.substring(i * 5, i * 5 + 4));
                data_b[i] = HexIntToByte(data[i]);
            }
        } else if (((len) % 2 == 0) && (index_space == -1)) {
            // 如是“%%%%”（连续的2位十六进制数）格式
            int num = len / 2;
            // For "12ab", len 4 gives two pairs; a lone "12" also lands here. Non-hex characters
            // make Integer.decode throw NumberFormatException.
            int[] data = new int[num];
            data_b = new byte[num];
            for (int i = 0; i < num; i++) {
                data[i] = Integer.decode("0x" + str.substring(i * 2, i * 2 + 2));
                data_b[i] = HexIntToByte(data[i]);
            }

        } else {
            // Any other layout leaves data_b null, so callers get null instead of an array.
            System.out.println("Warning:The Hex data formated unnormally");
        }
        return data_b;
    }

    /**
     * Keeps only the lowest 8 bits: the loop fills the array big-endian, so b[3] is the low byte,
     * e.g. 0x1ab gives 0xab, which is -85 as a signed byte.
     */
    public static byte HexIntToByte(int number) {
        int temp = number;
        byte[] b = new byte[4];
        for (int i = b.length - 1; i > -1; i--) {
            b[i] = new Integer(temp & 0xff).byteValue();// 最低字节保存在数组末尾
            temp = temp >> 8; // 向右移8位
        }
        return b[3];
    }

    /**
     * 将秒数转换成“X分X秒”字符串
     * 
     * @param duration
     */
    public static String timeToString(int duration) {
        // Negative durations are clamped so the result is "0秒".
        if (duration < 0) {
            duration = 0;
        }
        int min = duration / 60;
        int sec = duration % 60;
        // Under a minute only seconds are shown, e.g. 45 gives "45秒"; 125 gives min 2 and sec 5,
        // so "2分5秒".
        return (min == 0) ? sec + "秒" : String.format("%s分%s秒", min, sec);
    }
}
