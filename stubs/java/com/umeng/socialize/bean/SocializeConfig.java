// Stand-in for the Umeng social SDK's share configuration (UMSocialService.getConfig()), not the SDK: it keeps
// the single sign-on handler the app sets.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.SinaSsoHandler;

public class SocializeConfig {
	private SinaSsoHandler ssoHandler;

	public void setSsoHandler(SinaSsoHandler handler) {
		ssoHandler = handler;
	}
}
