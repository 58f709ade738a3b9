/*
 * Captures an activity's decor view into a bitmap without the status bar and writes it as a PNG.
 * shoot and shootToLocal create missing parent directories, capture, then save through savePic;
 * they differ only in returning the bitmap or the saved file.
 */
package com.solverix.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 
 * 截图工具类
 */
public class ScreenShootUtils {
	private final static String TAG = "ScreenShotUtils";
	
	/**
	 * 截取屏幕内容bitmap（去掉状态栏）
	 * @param activity 当前的activity
	 * @return Bitmap 截屏bitmap
	 */
	private static Bitmap takeScreenShot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		
		// The drawing cache must be enabled and built before getDrawingCache returns the rendered
		// view.
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		Rect frame = new Rect();
		// 获取可见区域，用于得到状态栏高度
		activity.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);
		// The top of the visible frame gives the status bar height in pixels.
		int stautsHeight = frame.top;
		
		// The crop spans the full display width and starts below the status bar, for example a
		// 1920 height with a top of 72 keeps 1848 rows.
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		int height = activity.getWindowManager().getDefaultDisplay()
				.getHeight();
		// 根据坐标点和需要的宽和高创建bitmap
		bitmap = Bitmap.createBitmap(bitmap, 0, stautsHeight, width, height
				- stautsHeight);
		
		// Releases the view's cache once the cropped bitmap has been created from it.
		view.destroyDrawingCache();
		
		return bitmap;
	}
	
	/**
	 * 保存bitmap到指定的文件中去
	 * @param bitmap 要保存的图片
	 * @param path 保存的文件，未能完整写入时删除
	 * @return 传入的bitmap
	 */
	public static Bitmap savePic(Bitmap bitmap, File path){
		FileOutputStream os = null;
		boolean saved = false;
		// With a null path nothing is written, and the bitmap is still returned.
		if(path!=null){
			try {
				os = new FileOutputStream(path);
				if(os!=null){
					// 把位图的压缩信息写入到一个指定的输出流中
					saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
				}
			} catch (FileNotFoundException e) {
				Log.e(TAG, "" + e);
			} catch (IOException e) {
				Log.e(TAG, "" + e);
			}
		}
		
		if (os != null) {
			try {
				os.flush();
				os.close();
			} catch (Exception e) {
				saved = false;
				Log.e(TAG, "" + e);
			}
		}
		// A failed compress or a failed close deletes the partial file, so an existing file means
		// a complete write.
		if (path != null && !saved && path.isFile()) {
			path.delete();
		}
		return bitmap;
	}
	
	/**
	 * 截取屏幕内容保存到指定的位置
	 * @param pActivity 当前的activity
	 * @param path 保存的文件，包括文件名，图片格式只要用指定的后缀名即可
	 * @return Bitmap 截屏bitmap
	 */
	public static Bitmap shoot(Activity pActivity, File path) {
		
        // Creates missing parent directories before capturing.
        if((path!=null)&&!path.getParentFile().exists()){
        	path.getParentFile().mkdirs(); 
        }
        
        //截屏
        Bitmap bitmap = takeScreenShot(pActivity);
        
        //将bitmap保存的路径
        return savePic(bitmap, path);
    }
	
	/**
	 * 截取屏幕内容保存到指定的位置
	 * @return 保存的文件，未能保存时为null
	 */
	public static  File shootToLocal(Activity pActivity, File path) {
		if((path!=null)&&!path.getParentFile().exists()){
			path.getParentFile().mkdirs();
		}
		
		Bitmap bitmap = takeScreenShot(pActivity);
		
		savePic(bitmap, path);
		// Because savePic deletes incomplete files, a null return means nothing was saved.
		return path != null && path.isFile() ? path : null;
	}
	
	
}
