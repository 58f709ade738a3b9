// Stand-in for the Umeng push SDK's UmengRegistrar (com.umeng.message.UmengRegistrar), not the SDK: the
// registration id is a UUID made on first registration and kept in this install's preferences.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UmengRegistrar {
	private static final String PREFS = "push_registration";
	private static final String KEY = "registrationId";

	/** The id, or "" before PushAgent.enable has registered. */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
	}

	static synchronized String register(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = sp.getString(KEY, "");
		if (id.length() == 0) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(KEY, id).commit();
		}
		return id;
	}
}
