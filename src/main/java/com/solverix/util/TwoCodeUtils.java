/*
 * Encodes text as a QR code with ZXing's QRCodeWriter using UTF-8. It then copies the resulting
 * bit matrix, pixel by pixel, into an ARGB bitmap of the requested size.
 */
package com.solverix.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 二维码工具类
 */
public class TwoCodeUtils {
	/**
	 * 把文本生成为width x height的二维码图片（黑色码点，白色底）
	 */
	public static Bitmap generateTwoCode(String text, int width, int height)
			throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE,
				width, height, hints);
		// The array is row-major to match setPixels with stride width. Point (x, y) lands at y *
		// width + x, so for width 200 the point (3, 1) is index 203.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Set bits become opaque black and clear bits opaque white.
				pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
