/*
 * Gives the external storage root path and a UTF-8 text writer that replaces a file's contents;
 * write failures are logged, not thrown.
 */
package com.solverix.util;

import android.os.Environment;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 文件工具类
 */
public class FileUtils {
	private static final String TAG = "FileUtils";

	/**
	 * SD卡根目录（末尾不带"/"）
	 */
	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * 把文本写入文件（覆盖原内容），失败时只记日志
	 */
	public static void writeText(String path, String text) {
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
			writer.write(text);
		} catch (Exception e) {
			Log.e(TAG, "" + e);
		} finally {
			// The writer is null only when the stream could not be opened. So only an opened
			// writer is closed, and closing it also flushes the written text.
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					Log.e(TAG, "" + e);
				}
			}
		}
	}
}
