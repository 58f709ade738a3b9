/*
 * ScrollView subclass that keeps both standard constructors, so it can be created from code or
 * inflated from XML. It declares OnScrollListener for reporting the vertical scroll offset.
 */
package com.solverix.device.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 可以监听滚动位置的ScrollView
 */
public class MyScrollView extends ScrollView {

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 滚动回调，scrollY为当前的纵向滚动距离
	 */
	public interface OnScrollListener {
		public void onScroll(int scrollY);
	}
}
