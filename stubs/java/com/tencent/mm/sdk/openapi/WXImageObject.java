// Stand-in for the WeChat SDK's image object (com.tencent.mm.sdk.openapi.WXImageObject), not the SDK: it copies the
// bitmap as PNG bytes at once, so the caller may recycle the bitmap afterwards.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public byte[] imageData;

	public WXImageObject(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		imageData = out.toByteArray();
	}
}
