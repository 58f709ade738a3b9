// Stand-in for the WeChat SDK's message (com.tencent.mm.sdk.openapi.WXMediaMessage), not the SDK: a media object
// with a title, a description and thumbnail bytes.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
