/*
 * Shows a full-width list dialog anchored to the bottom of the screen. The rows are an optional
 * grey title, one row per item, and a final cancel row. The caller's callback gets the tapped
 * row's index in items, shifted past the title row; the title and cancel rows never reach it. Any
 * row tap or a touch outside closes the dialog. The shown dialog is returned so the caller can
 * also dismiss it.
 */
package com.solverix.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solverix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 屏幕底部弹出的选择列表：标题、各选项和取消
 */
public class MMAlert {

	/**
	 * 选项点击回调，whichButton为选项在items中的下标
	 */
	public interface OnAlertSelectId {
		public void onClick(int whichButton);
	}

	/**
	 * 显示列表对话框
	 * @param title 标题，为空时不显示
	 * @param items 选项
	 * @param exit 取消按钮的文字，为null时用默认的“取消”
	 */
	public static Dialog showAlert(Context context, String title, final String[] items,
			String exit, final OnAlertSelectId alertDo) {
		final Dialog dlg = new Dialog(context, R.style.MMTheme_DataSheet);
		View layout = LayoutInflater.from(context).inflate(R.layout.alert_dialog_menu_layout, null);
		ListView list = (ListView) layout.findViewById(R.id.content_list);

		final boolean hasTitle = StringUtils.isNotEmpty(title);
		List<String> rows = new ArrayList<String>();
		if (hasTitle) {
			rows.add(title);
		}
		rows.addAll(Arrays.asList(items));
		// Cancel is always the last row, so once the title offset is removed its index equals
		// items.length.
		rows.add(exit != null ? exit : context.getString(R.string.support_cancel));

		list.setAdapter(new ArrayAdapter<String>(context, R.layout.alert_dialog_menu_list_layout,
				R.id.popup_text, rows) {
			@Override
			public boolean isEnabled(int position) {
				// 标题行不可点击
				return !(hasTitle && position == 0);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				// The colour follows isEnabled, so only the title row is grey.
				tv.setTextColor(isEnabled(position) ? 0xff333333 : 0xff999999);
				return tv;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismissal comes first, so every tappable row, cancel included, closes the
				// dialog.
				dlg.dismiss();
				// Example with a title and items {A, B}: the rows are title, A, B, cancel. Tapping
				// B at position 2 gives which 1. Tapping cancel at position 3 gives 2, which is
				// not below 2, so it is skipped.
				int which = hasTitle ? position - 1 : position;
				// 最后一行是取消，只关闭对话框
				if (which < items.length) {
					alertDo.onClick(which);
				}
			}
		});

		// The attributes are set before show, so the dialog opens at the bottom and spans the
		// screen width.
		Window window = dlg.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.BOTTOM;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(layout);
		dlg.show();
		return dlg;
	}
}
