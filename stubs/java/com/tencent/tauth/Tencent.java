// Stand-in for the Tencent QQ SDK's entry class (com.tencent.tauth.Tencent), not the SDK: QQ sign-in is not
// rebuilt; it only keeps the app id and the token values the app sets.
package com.tencent.tauth;

import android.content.Context;

public class Tencent {
	private final QQToken token;

	private Tencent(String appId) {
		token = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public QQToken getQQToken() {
		return token;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		token.accessToken = accessToken;
		token.expiresIn = expiresIn;
	}

	public void setOpenId(String openId) {
		token.openId = openId;
	}
}
