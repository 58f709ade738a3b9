// Stand-in for the Umeng social SDK's platform enum (com.umeng.socialize.bean.SHARE_MEDIA), not the SDK:
// only the platform the app shares to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SINA
}
