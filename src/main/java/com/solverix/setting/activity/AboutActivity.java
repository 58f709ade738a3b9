/*
 * Static About screen showing the about layout, with an action-bar Up button that finishes the
 * activity and returns to the previous screen.
 */
package com.solverix.setting.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.solverix.R;

/**
 * 关于
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.about);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
