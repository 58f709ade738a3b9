/*
 * Builds each row exactly as SimpleImageAdapter does, then walks the row's view tree and gives
 * every Button a click listener. The listener reports the row position, the button's id and the
 * button itself to the LvBtnClickListener passed in. getView rebinds on every call, so a recycled
 * row's buttons always report the position of the row they now show.
 */
package com.solverix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.List;
import java.util.Map;

/**
 * 与SimpleImageAdapter绑定方式相同，另外把每行中按钮的点击回调给LvBtnClickListener
 */
public class SimpleButtonAdapter extends SimpleImageAdapter {
	private LvBtnClickListener listener;

	/**
	 * 行内按钮点击回调
	 * @param position 所在行
	 * @param viewId 按钮的id
	 * @param view 按钮
	 */
	public interface LvBtnClickListener {
		public void onClick(int position, int viewId, View view);
	}

	public SimpleButtonAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to, LvBtnClickListener listener) {
		super(context, data, resource, from, to);
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		setButtonListener(view, position);
		return view;
	}

	/**
	 * Depth-first recursion: a Button gets the listener and is not descended into, any other
	 * ViewGroup has each child visited, and plain views are left alone. position is final so the
	 * anonymous listener captures the row at bind time.
	 */
	private void setButtonListener(View view, final int position) {
		if (view instanceof Button) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClick(position, v.getId(), v);
				}
			});
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setButtonListener(group.getChildAt(i), position);
			}
		}
	}
}
