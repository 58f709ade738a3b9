/*
 * Checks email syntax with one precompiled regex; null gives false instead of an exception.
 */
package com.solverix.util;

import java.util.regex.Pattern;

/**
 * 邮箱工具类
 */
public class EmailUtils {
	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/**
	 * 判断邮箱格式是否正确
	 */
	public static boolean emailFormat(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
