/*
 * Validates an 11-digit mobile number: a 1, then 3 to 9, then nine more digits; null gives false.
 */
package com.solverix.util;

import java.util.regex.Pattern;

/**
 * 手机号工具类
 */
public class PhoneUtils {
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	/**
	 * 判断是否为中国大陆11位手机号
	 */
	public static boolean isMobile(String mobile) {
		return mobile != null && MOBILE.matcher(mobile).matches();
	}
}
