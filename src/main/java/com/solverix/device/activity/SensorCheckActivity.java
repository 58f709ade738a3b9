/*
 * Checks whether the accelerometer keeps reporting while the screen is off, and stores the answer
 * so the check runs only while the isSupportSensor preference is unset. When that preference is
 * already set, onCreate goes straight to RunActivity; otherwise it shows the check screen. The
 * lifecycle drives the check: onStop registers a SupportSensorCheckListener when the screen is
 * off, onRestart reads its isSupport flag and unregisters it, and onStart then stores "1" or "0",
 * reports the result to the server and shows the result text and the continue button.
 */
package com.solverix.device.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solverix.R;
import com.solverix.device.listener.SupportSensorCheckListener;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SensorCheckActivity extends Activity {

	private String TAG = "SensorCheckActivity";
	
	/**
	 * Sampled in onStop. It starts as true, so the first onStart does nothing; isSupport is copied
	 * from the listener in onRestart and stays false when no listener was registered.
	 */
	private boolean isScreenOn = true;
	private boolean isSupport = false;
	
	private SharedPreferences sp;
	
	private Button commintAppBtn;
	private TextView resultTv;
	
	private SensorManager mSensorMgr;
	private SupportSensorCheckListener checkListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		sp = getSharedPreferences("solverix", MODE_PRIVATE);
		String isSupportSensor = sp.getString("isSupportSensor", null);
		// An empty or missing isSupportSensor means the check has not run yet.
		if (StringUtils.isEmpty(isSupportSensor)) {
			setContentView(R.layout.sensor_check);
			commintAppBtn = (Button) findViewById(R.id.comming_app_btn);
			commintAppBtn.setOnClickListener(clickListener);
			resultTv = (TextView) findViewById(R.id.result_tv);
		} else {
			Intent intent = new Intent(this, RunActivity.class);
			startActivity(intent);
		}
		super.onCreate(savedInstanceState);
	}
	
	protected void onStart() {
		super.onStart();
		String isSupportSensor = sp.getString("isSupportSensor", null);
		// Acts only after a stop with the screen off and only while no result is stored.
		if (!isScreenOn && StringUtils.isEmpty(isSupportSensor)) {
			SharedPreferences.Editor editor = sp.edit();
			// "1" means supported and "0" not. The value is stored before the report is sent, so a
			// failed report is never retried.
			editor.putString("isSupportSensor", isSupport ? "1" : "0");
			editor.commit();
			new CheckThread(isSupport ? "1" : "0").start();
			if (isSupport) {
				resultTv.setText("恭喜您的手机支持后台计步！");
			} else {
				resultTv.setText("不要伤心，虽说不支持您手机后台计步，但是您可以打开屏幕计步呀！");
			}
			resultTv.setVisibility(Button.VISIBLE);
			commintAppBtn.setVisibility(Button.VISIBLE);
		}
	}
	
	protected void onStop() {
		super.onStop();
		PowerManager pm =  (PowerManager)getSystemService(Context.POWER_SERVICE);
		// false here means the screen was off when the activity stopped.
		isScreenOn = pm.isScreenOn();
		String isSupportSensor = sp.getString("isSupportSensor", null);
		if (!isScreenOn && StringUtils.isEmpty(isSupportSensor)) {
			//熄屏时注册加速度传感器，检测是否支持后台计步
			mSensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);  
			checkListener = new SupportSensorCheckListener();
	        Sensor mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	        // The listener's isSupport field is read back in onRestart, when the user returns.
	        mSensorMgr.registerListener(checkListener, mSensor, SensorManager.SENSOR_DELAY_FASTEST );
		}
	}
	
	protected void onRestart() {
		// onRestart runs before onStart, so isSupport is set before onStart stores it. The null
		// check skips this when onStop registered no listener.
		if (mSensorMgr != null && checkListener != null) {
			isSupport = checkListener.isSupport;
			mSensorMgr.unregisterListener(checkListener);
		}
		super.onRestart();
	}
	
	/**
	 * Sends model, brand, the line-one phone number and the result to /device/savePhoneModel
	 * without preferences. The reply is ignored and failures are only logged.
	 */
	private class CheckThread extends Thread implements Runnable {

		private String isSupportSensor;
		
		public CheckThread(String isSupportSensor) {
			this.isSupportSensor = isSupportSensor;
		}
		
		public void run() {
			try {
				TelephonyManager mTm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("model",Build.MODEL));
				params.add(new BasicNameValuePair("brand",Build.BRAND));
				params.add(new BasicNameValuePair("number",mTm.getLine1Number()));
				params.add(new BasicNameValuePair("isSupportSensor",isSupportSensor));
				NetworkUtils.requestUrlByGet(params, "/device/savePhoneModel", null);
			} catch (Exception e) {
				Log.e(TAG,""+e);
			}
		}
	}
	
	/**
	 * The continue button, made visible after the check, opens RunActivity.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			Intent intent = new Intent(SensorCheckActivity.this, RunActivity.class);
			startActivity(intent);
		}
	};
}
