/*
 * Binds the phone to a device from the step counts the user enters for the three previous days.
 * onCreate shows the form, labels its three rows with those dates and enables the action bar's up
 * button, which finishes the activity. A click copies the three fields into firstSteps,
 * secondSteps and thirdSteps, disables the bind button and starts a BindThread that reads them.
 * The thread posts the reply to the handler on the main thread. On success the handler stores
 * deviceNumber in the shared preferences and starts RunActivity.
 */
package com.solverix.device.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solverix.R;
import com.solverix.util.MobileUtils;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class YTKBindActivity extends Activity {

	private static final String TAG = "YTKBindActivity";
	private TextView firstDateTv;
	private TextView secondDateTv;
	private TextView thirdDateTv;
	
	private ActionBar actionBar;
	
	private EditText firstStepsEt;
	private EditText secondStepsEt;
	private EditText threeStepsEt;

	private Button bindDeviceBtn;
	
	private SharedPreferences sp;
	
	/**
	 * Written by the click listener on the main thread and read by BindThread. The button stays
	 * unclickable while a request is running.
	 */
	private String firstSteps;
	private String secondSteps;
	private String thirdSteps;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.bind_device);
		sp = getSharedPreferences("solverix", MODE_PRIVATE);
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		
		firstDateTv = (TextView) findViewById(R.id.first_date_tv);
		secondDateTv = (TextView) findViewById(R.id.second_date_tv);
		thirdDateTv = (TextView) findViewById(R.id.third_date_tv);
		
		Calendar cal = Calendar.getInstance();
		// Each add of -1 steps back one day and rolls the month and year as needed, and MONTH is
		// zero-based, hence the +1. On 1 March of a non-leap year the rows read 2/28, 2/27 and
		// 2/26.
		cal.add(Calendar.DAY_OF_MONTH, -1);
		int firstMonth = cal.get(Calendar.MONTH) + 1;
		int firstDay = cal.get(Calendar.DAY_OF_MONTH);
		cal.add(Calendar.DAY_OF_MONTH, -1);
		int secondMonth = cal.get(Calendar.MONTH) + 1;
		int secondDay = cal.get(Calendar.DAY_OF_MONTH);
		cal.add(Calendar.DAY_OF_MONTH, -1);
		int thirdMonth = cal.get(Calendar.MONTH) + 1;
		int thirdDay = cal.get(Calendar.DAY_OF_MONTH);
		// Labels use M/D without zero padding, e.g. 12/5.
		firstDateTv.setText(new StringBuilder(String.valueOf(firstMonth)).append("/").append(firstDay).toString());
		secondDateTv.setText(new StringBuilder(String.valueOf(secondMonth)).append("/").append(secondDay).toString());
		thirdDateTv.setText(new StringBuilder(String.valueOf(thirdMonth)).append("/").append(thirdDay).toString());
		
		firstStepsEt = (EditText) findViewById(R.id.first_steps_et);
		secondStepsEt = (EditText) findViewById(R.id.second_steps_et);
		threeStepsEt = (EditText) findViewById(R.id.third_steps_et);
		
		bindDeviceBtn = (Button) findViewById(R.id.bind_device_btn);
		bindDeviceBtn.setOnClickListener(bindClickListener);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		    // The up arrow enabled in onCreate finishes this activity.
		    case android.R.id.home: {
		        finish();
		        break;
		    }
		    default:
		        break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Sends the three counts with deviceType "0". Without a stored non-empty userId no request is
	 * sent. Then, or on any failure, an empty message is posted, which the handler answers as a
	 * failed request.
	 */
	private class BindThread extends Thread implements Runnable {
		public void run() {
			try {
				String userId = sp.getString("userId", null);
				if (StringUtils.isNotEmpty(userId)) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// As in MainActivity's bind requests, the UUID identifies this phone.
					params.add(new BasicNameValuePair("UUID",MobileUtils.getUUID(YTKBindActivity.this, getContentResolver())));
					params.add(new BasicNameValuePair("firstSteps",firstSteps));
					params.add(new BasicNameValuePair("secondSteps",secondSteps));
					params.add(new BasicNameValuePair("thirdSteps",thirdSteps));
					params.add(new BasicNameValuePair("deviceType","0"));
					params.add(new BasicNameValuePair("userId",userId));
					JSONObject json = NetworkUtils.requestUrlByGet(params, "/device/bindYTKDevice", sp);
					Message msg = new Message();
					Bundle bundle = new Bundle();
					// The whole reply is passed as a string, and the handler extracts datas from
					// it.
					bundle.putString("json", json.toString());
					msg.setData(bundle);
					msg.what = 0;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				Log.e(TAG,""+e);
				handler.sendEmptyMessage(0);
			}
		}
	}
	
	private View.OnClickListener bindClickListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			// Copied into fields that BindThread reads later.
			firstSteps = firstStepsEt.getText().toString();
			secondSteps = secondStepsEt.getText().toString();
			thirdSteps = threeStepsEt.getText().toString();
			if (StringUtils.isNotEmpty(firstSteps) && StringUtils.isNotEmpty(secondSteps) && StringUtils.isNotEmpty(thirdSteps)) {
				// Disabled before the request to prevent duplicate binds. A reply with status "0"
				// or a failed request makes it clickable again.
				bindDeviceBtn.setClickable(false);
				new BindThread().start();
			} else {
				Toast.makeText(YTKBindActivity.this, getResources().getString(R.string.please_input_steps), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Runs on the main thread. The reply's datas object holds status: "1" means bound, "0" failed,
	 * and any other value changes nothing. A missing reply or datas object throws, and the button is
	 * enabled again with an error toast.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
				case 0:
					try {
						// A message with no data lacks json, so the default "{}" gives an object
						// without datas and getJSONObject throws.
						JSONObject json = new JSONObject(data.getString("json", "{}")).getJSONObject("datas");
						if ("1".equals(json.getString("status"))) {
							// Both earlier-bind fields must be present for the notice.
							// beforeBindDate is epoch milliseconds, and a non-numeric value throws
							// into the catch, which enables the button again and skips the bind.
							if (!json.isNull("beforeBindUserName") && !json.isNull("beforeBindDate")) {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
								Date date = new Date(Long.parseLong(json.getString("beforeBindDate")));
								Toast.makeText(YTKBindActivity.this, MessageFormat.format(getResources().getString(R.string.bind_desc), sdf.format(date), json.getString("beforeBindUserName")), Toast.LENGTH_LONG).show();
							}
							// The button stays unclickable once the bind has succeeded.
							bindDeviceBtn.setClickable(false);
							SharedPreferences.Editor editor = sp.edit();
							// MainActivity checks this same key at launch and goes straight to
							// RunActivity when it is set.
							editor.putString("deviceNumber", json.getString("deviceNumber"));
							editor.commit();
							Intent intent = new Intent(YTKBindActivity.this, RunActivity.class);
							startActivity(intent);
						} else if ("0".equals(json.getString("status"))) {
							bindDeviceBtn.setClickable(true);
							Toast.makeText(YTKBindActivity.this, getResources().getString(R.string.bind_fail), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Log.e(TAG,""+e);
						bindDeviceBtn.setClickable(true);
						Toast.makeText(YTKBindActivity.this, getResources().getString(R.string.p_error), Toast.LENGTH_SHORT).show();
					}
					break;
			}
			// super.handleMessage runs after the switch, and the base Handler implementation does
			// nothing.
			super.handleMessage(msg);
		};
	};
	
}
