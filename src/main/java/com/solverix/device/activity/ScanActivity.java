/*
 * Displays the scan layout when created and keeps no other behavior or state of its own.
 */
package com.solverix.device.activity;

import android.app.Activity;
import android.os.Bundle;

import com.solverix.R;

public class ScanActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan);
	}
	
}
