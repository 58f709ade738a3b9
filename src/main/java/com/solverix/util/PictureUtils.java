/*
 * Prepares pictures in two ways. One method masks a bitmap to rounded corners at its own size. The
 * other shrinks a picture file by power-of-two sampling until its longer side is at most MAX_SIZE,
 * then writes it as a quality-80 JPEG to a new temp file.
 */
package com.solverix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理工具类
 */
public class PictureUtils {
	/**
	 * 上传图片的最大边长
	 */
	private static final int MAX_SIZE = 1024;

	/**
	 * 圆角图片，bitmap为null时返回null
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The same rect is used as source and destination, so the bitmap is drawn unscaled into
		// the mask.
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 上传前处理图片：按比例缩小后压缩成JPEG，写到一个临时文件中并返回。
	 * 返回的是副本，调用者上传后可以删除，原图不受影响。
	 */
	public static File saveBefore(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// The first pass reads only the bounds. Example: for 3000 x 2000, 3000/1 and 3000/2 are
		// still above 1024 but 3000/4 is 750, so sample is 4 and the result is about 750 x 500.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// A path that is not a decodable image ends here as FileNotFoundException, before any temp
		// file is created.
		if (bitmap == null) {
			throw new FileNotFoundException(path);
		}
		File file = File.createTempFile("upload", ".jpg");
		FileOutputStream os = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
		} finally {
			// finally closes the stream and recycles the bitmap even when compress throws.
			os.close();
			bitmap.recycle();
		}
		return file;
	}
}
