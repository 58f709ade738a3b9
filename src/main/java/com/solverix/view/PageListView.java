/*
 * A ListView that listens to its own scrolling and asks its callback for more rows once the last
 * row comes into view. refreshCount remembers the row total at the last request. That blocks
 * repeat requests until new rows arrive, and a new adapter or a shrunken list resets it.
 */
package com.solverix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 分页列表：滚动到最后一行时调用一次refresh()加载下一页，
 * 直到列表的行数增加后才会再次调用。不加头部和底部行，位置即数据下标。
 */
public class PageListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * 加载下一页的回调
	 */
	public interface RefreshPageListView {
		public void refresh();
	}

	private RefreshPageListView refreshPageListView;
	/**
	 * 上次调用refresh()时列表的行数
	 */
	private int refreshCount = 0;

	public PageListView(Context context) {
		super(context);
		setOnScrollListener(this);
	}

	public PageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public void setRefreshPageListView(RefreshPageListView refreshPageListView) {
		this.refreshPageListView = refreshPageListView;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		refreshCount = 0;
		super.setAdapter(adapter);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// 列表被清空重新加载时重新计数
		if (totalItemCount < refreshCount) {
			refreshCount = 0;
		}
		// Example: with 20 rows and rows 12 to 19 visible, 12 + 8 = 20, so refresh fires and
		// refreshCount becomes 20. Further scrolling at 20 rows does nothing until the adapter
		// reports more.
		if (refreshPageListView != null && totalItemCount > refreshCount
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			refreshCount = totalItemCount;
			refreshPageListView.refresh();
		}
	}
}
