/*
 * Screen for choosing the device type to bind. Tapping the ytk_iv image starts YTKBindActivity,
 * and the action-bar Up button closes this screen, returning to whatever started it.
 */
package com.solverix.device.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.solverix.R;

/**
 * 选择要绑定的设备类型，目前只有YTK计步器（YTKBindActivity）
 */
public class DeviceBindActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.device_choose);
		findViewById(R.id.ytk_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(DeviceBindActivity.this, YTKBindActivity.class));
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is handled by finish() rather than by a declared parent activity, so Back and Up
		// behave the same.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
