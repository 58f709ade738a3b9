/*
 * Null-tolerant string checks. Empty means null or length zero, so a string of spaces is not
 * empty; only the whitespace test looks at the characters.
 */
package com.solverix.util;

/**
 * 字符串工具类
 */
public class StringUtils {
	/**
	 * 判断字符串是否为空（null或""）
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 判断字符串是否不为空
	 */
	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * 判断字符串是否含有空白字符
	 */
	public static boolean isContaninsSpace(String str) {
		if (str == null) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			// isWhitespace also counts tabs and line breaks.
			if (Character.isWhitespace(str.charAt(i))) {
				return true;
			}
		}
		return false;
	}
}
