/*
 * Sends a bitmap to the WX SDK as an image message for the given scene; a null bitmap is ignored.
 */
package com.solverix.util;

import android.graphics.Bitmap;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

/**
 * 分享工具类
 */
public class ShareUtils {
	/**
	 * 把图片分享到微信
	 * @param scene 0：好友会话，1：朋友圈
	 */
	public static void shareWX(Bitmap bitmap, IWXAPI api, int scene) {
		if (bitmap == null) {
			return;
		}
		// WXImageObject在构造时就把图片压缩成数据，调用者随后可以回收bitmap
		WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The tag is "img" plus the current milliseconds, so two requests sent in the same
		// millisecond share a tag.
		req.transaction = "img" + System.currentTimeMillis();
		req.message = msg;
		req.scene = scene;
		api.sendReq(req);
	}
}
