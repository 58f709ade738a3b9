// Stand-in for the WeChat SDK's send-message request (com.tencent.mm.sdk.openapi.SendMessageToWX), not the SDK:
// Req carries a WXMediaMessage to a chat (scene WXSceneSession, 0) or to the timeline (WXSceneTimeline, 1).
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;
		public WXMediaMessage message;
		public int scene;
	}
}
