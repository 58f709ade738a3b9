// Stand-in for the WeChat SDK's API handle (com.tencent.mm.sdk.openapi.IWXAPI), not the SDK: WeChat is never
// reached. Every call answers as when WeChat is not installed on the phone: false.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	/** Sends a request to WeChat; false when it was not sent. */
	boolean sendReq(BaseReq req);
}
