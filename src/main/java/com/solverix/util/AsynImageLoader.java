/*
 * Downloads one image per instance. The constructor starts a new thread at once. That thread reads
 * the URL's stream through NetworkUtils.getHttpStream, decodes it into a Bitmap, and posts the
 * callback to a Handler on the main looper.
 */
package com.solverix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;

/**
 * 异步加载网络图片：创建即在子线程中下载，下载成功后在主线程回调
 */
public class AsynImageLoader {
	private static final String TAG = "AsynImageLoader";

	/**
	 * 图片加载完成的回调（在主线程中调用）
	 */
	public interface ImageCallback {
		public void loadImage(Bitmap bitmap);
	}

	public AsynImageLoader(final String url, final ImageCallback callback) {
		// The Handler is tied to the main looper rather than to the caller's thread, so the
		// callback runs on the UI thread whichever thread builds the loader.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream is = NetworkUtils.getHttpStream(url);
					final Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close();
					// 解码失败时不回调，保留原来的图片
					if (bitmap != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.loadImage(bitmap);
							}
						});
					}
				} catch (Exception e) {
					// A network or read failure is only logged, and the callback is then never
					// called.
					Log.e(TAG, "" + e);
				}
			}
		}).start();
	}
}
