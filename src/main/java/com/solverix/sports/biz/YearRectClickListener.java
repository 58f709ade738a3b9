/*
 * Shows the date string passed by a RectView click as a short toast, using the context stored by
 * the constructor.
 */
package com.solverix.sports.biz;

import android.content.Context;
import android.widget.Toast;

import com.solverix.sports.view.RectView;

public class YearRectClickListener implements RectView.RectClick{
	
	private Context context;
	public YearRectClickListener(Context context){
		this.context=context;
	}

	@Override
	public void onClickListener(String date) {
		Toast.makeText(context, date, Toast.LENGTH_SHORT).show();
	}

}
