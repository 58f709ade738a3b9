/*
 * Extends SimpleAdapter so that string values bound to an ImageView are treated as image
 * addresses. SimpleAdapter calls setViewImage with such values, and this override starts an
 * ImageDownloadTask for them instead of the default handling.
 */
package com.solverix.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.solverix.task.ImageDownloadTask;
import com.solverix.util.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 与SimpleAdapter用法相同，另外可以显示网络图片：
 * 文字绑定到TextView，Integer作为图片资源id绑定到ImageView，
 * 字符串作为图片地址在后台下载后显示到ImageView（为空时保留原图）。
 */
public class SimpleImageAdapter extends SimpleAdapter {

	public SimpleImageAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		// When StringUtils.isNotEmpty rejects the value, no task starts and the ImageView keeps
		// its current image.
		if (StringUtils.isNotEmpty(value)) {
			new ImageDownloadTask().execute(value, v);
		}
	}
}
