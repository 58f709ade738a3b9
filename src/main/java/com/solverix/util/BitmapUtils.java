/*
 * Turns a source bitmap into a rounded or circular one of a given size. It first draws a
 * rounded-rectangle mask on a transparent ARGB canvas, then paints the scaled source through that
 * mask.
 */
package com.solverix.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * 图片工具类
 */
public class BitmapUtils {
	/**
	 * 把图片缩放到width x height，再裁成圆角；radius不小于宽高的一半时即为圆形
	 */
	public static Bitmap getCircleBitmap(Bitmap bitmap, float width, float height, float radius) {
		// Fractions are cut off, so a width of 99.7 gives 99 pixels.
		int w = (int) width;
		int h = (int) height;
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		RectF rect = new RectF(0, 0, w, h);
		// Each radius is capped at half its side. For 100 x 60 with radius 80, the radii become 50
		// and 30, which gives an ellipse.
		canvas.drawRoundRect(rect, Math.min(radius, w / 2f), Math.min(radius, h / 2f), paint);
		// SRC_IN keeps source pixels only where the mask was drawn, so the corners stay
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, w, h, true), 0, 0, paint);
		return output;
	}
}
