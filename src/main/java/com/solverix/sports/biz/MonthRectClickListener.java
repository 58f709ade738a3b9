/*
 * Shows the date string passed by a RectView click as a short toast, in the context given at
 * construction.
 */
package com.solverix.sports.biz;

import android.content.Context;
import android.widget.Toast;

import com.solverix.sports.view.RectView;

public class MonthRectClickListener implements RectView.RectClick{
	private Context context;
	
	

	public MonthRectClickListener(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void onClickListener(String date) {
		Toast.makeText(context, date, Toast.LENGTH_SHORT).show();
	}

}
