// Stand-in for the Tencent QQ SDK's sign-in token (returned by Tencent.getQQToken()), not the SDK: it holds what the
// app sets; no sign-in is made.
package com.tencent.tauth;

public class QQToken {
	public final String appId;
	public String accessToken;
	public String expiresIn;
	public String openId;

	public QQToken(String appId) {
		this.appId = appId;
	}
}
