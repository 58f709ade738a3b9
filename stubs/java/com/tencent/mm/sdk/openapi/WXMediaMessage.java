// Stand-in for the WeChat SDK's message (com.tencent.mm.sdk.openapi.WXMediaMessage), not the SDK: a message
// that holds the shared media object.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public interface IMediaObject {
	}

	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
