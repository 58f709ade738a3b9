/*
 * Reports connectivity from the active network; when there is no active network, the result is
 * false rather than a null dereference.
 */
package com.solverix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 手机网络工具类
 */
public class PhoneNetworkUtils {
	/**
	 * 判断当前是否有已连接的网络
	 */
	public static boolean isConnect(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
