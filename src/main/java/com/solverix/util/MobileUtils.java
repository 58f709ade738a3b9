/*
 * Resolves a device identifier that stays the same across calls. It reads the secure setting
 * first. If that is empty, it falls back to a random UUID kept in the private "solverix"
 * preferences.
 */
package com.solverix.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * 手机标识工具类
 */
public class MobileUtils {
	/**
	 * 取本机的唯一标识：优先用ANDROID_ID，取不到时用第一次生成并保存在配置中的UUID
	 */
	public static String getUUID(Context context, ContentResolver resolver) {
		String id = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
		if (StringUtils.isNotEmpty(id)) {
			return id;
		}
		SharedPreferences sp = context.getSharedPreferences("solverix", Context.MODE_PRIVATE);
		id = sp.getString("UUID", null);
		if (StringUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString();
			// commit writes synchronously, so a call made right after returns the same stored
			// UUID.
			sp.edit().putString("UUID", id).commit();
		}
		return id;
	}
}
