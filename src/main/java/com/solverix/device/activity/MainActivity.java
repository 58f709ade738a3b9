/*
 * Checks at launch whether this phone is already bound to a device number and, if not, runs a
 * two-step bind in which the user enters step counts. onCreate goes straight to RunActivity when
 * the shared preferences already hold deviceNumber. Otherwise it asks the server at /device/isBind
 * on a worker thread, or shows the bind form at once when launched with the isCommingBind extra.
 * The worker threads and both button listeners post their results to one Handler on the main
 * thread, keyed by what (2 check, 1 step one, 0 step two). A successful check or step two stores
 * deviceNumber and starts RunActivity. The form's views and listeners are set up only in the
 * handler's what-2 branch, so the listeners and handler branches 0 and 1 depend on that branch
 * having run first.
 */
package com.solverix.device.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MainActivity extends Activity {

	private static final String TAG = "MainActivity";
	
	private Button sendStepsBtn;
	private Button bindBtn;
	
	/**
	 * Holds the first step count, which the step-one request sends; secondText holds the count
	 * sent by step two. Both stay null until the bind form is shown.
	 */
	private EditText fistText;
	private EditText secondText;
	
	private SharedPreferences sp;
	
	private Context context;
	
	private TextView tv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Preferences file "solverix" in private mode. The other activities use the same file, and
		// its deviceNumber key decides where a launch goes.
		sp = getSharedPreferences("solverix", MODE_PRIVATE);
		ActionBar actionBar = getActionBar();  
		actionBar.hide();
		Intent intent = getIntent();
		boolean isCommingBind = false;
		try {
			// A missing extra leaves isCommingBind false, and any exception while reading it is
			// swallowed with the same result.
			isCommingBind = intent.getBooleanExtra("isCommingBind",false);
		} catch (Exception e) {

		}
		// Launched for binding: the form is shown without asking the server.
		if (isCommingBind) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("tag", 0);
			data.putBoolean("isBind", false);
			// This message carries no data, so the handler reads tag as 0 and isBind as false,
			// which selects the branch that shows the bind form.
			msg.what = 2;
			handler.sendMessage(msg);
		} else {
			// A stored deviceNumber means the phone was bound before; null means the server has to
			// be asked.
			final String deviceNumber = sp.getString("deviceNumber", null);
			if (deviceNumber == null) {
				//是否已经绑定
				new Thread(new Runnable() {
					public void run() {
						try {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							// The UUID from MobileUtils identifies the phone, and both bind steps
							// send the same key.
							params.add(new BasicNameValuePair("UUID",MobileUtils.getUUID(context, getContentResolver())));
							JSONObject json = NetworkUtils.requestUrlByGet(params, "/device/isBind", sp);
							JSONObject deviceJson = json.getJSONObject("datas");
							Message msg = new Message();
							Bundle bundle = new Bundle();
							// resultCode travels as tag; the handler acts on isBind only when it
							// is 0.
							bundle.putInt("tag", json.getInt("resultCode"));
							bundle.putBoolean("isBind", deviceJson.getBoolean("isBind"));
							bundle.putString("deviceNumber", deviceJson.getString("deviceNumber"));
							msg.setData(bundle);
							msg.what = 2;
							handler.sendMessage(msg);
						} catch (Exception e) {
							// Any failure, network or a missing JSON key, is logged, and the bind
							// form is shown as for a phone that the server does not know.
							Log.e(TAG,""+e);
							handler.sendEmptyMessage(2);
						}
					}
				}).start();
			} else {
				// Already bound: RunActivity starts directly and no layout is set on this
				// activity.
				Intent it = new Intent(this, RunActivity.class);
				startActivity(it);
			}
		}
	}
	
	/**
	 * Step one. An empty first field only shows the please_input_steps toast; otherwise the count
	 * is sent on a worker thread and the result goes to handler what 1.
	 */
	private View.OnClickListener sendStepsListener = new Button.OnClickListener() {
		public void onClick(View arg0) {
			if ("".equals(fistText.getText().toString())) {
				Toast.makeText(context, getResources().getString(R.string.please_input_steps), Toast.LENGTH_SHORT).show();
			} else {
				new Thread(new Runnable() {
					public void run() {
						try {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("UUID",MobileUtils.getUUID(context, getContentResolver())));
							// The field's text is read on the worker thread, when the request is
							// built.
							params.add(new BasicNameValuePair("steps",fistText.getText().toString()));
							JSONObject json = NetworkUtils.requestUrlByGet(params, "/device/stepOneBind", sp);
							Message msg = new Message();
							Bundle bundle = new Bundle();
							bundle.putInt("tag", json.getInt("resultCode"));
							msg.setData(bundle);
							msg.what = 1;
							handler.sendMessage(msg);
						} catch (Exception e) {
							Log.e(TAG,""+e);
							Message msg = handler.obtainMessage(1);
							// getData creates an empty bundle on a fresh message, so tag -1
							// reaches the handler and selects the p_error toast.
							msg.getData().putInt("tag", -1);
							handler.sendMessage(msg);
						}
					}
				}).start();
			}
		}
	};
	
	/**
	 * Step two. Both fields must be filled, but only secondText's count is sent, since the first
	 * count went out in step one. A stored non-empty userId is added. The reply's datas object
	 * goes to handler what 0 as a JSON string, with its deviceNumber and with resultCode as tag.
	 */
	private View.OnClickListener bindListener = new Button.OnClickListener() {
		public void onClick(View arg0) {
			if (!"".equals(fistText.getText().toString()) && null != fistText.getText() && !"".equals(secondText.getText().toString()) && null != secondText.getText()) {
				new Thread(new Runnable() {
					public void run() {
						try {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("UUID",MobileUtils.getUUID(context, getContentResolver())));
							params.add(new BasicNameValuePair("steps",secondText.getText().toString()));
							String userId = sp.getString("userId", null);
							if (StringUtils.isNotEmpty(userId)) {
								params.add(new BasicNameValuePair("userId",userId));
							}
							JSONObject json = NetworkUtils.requestUrlByGet(params, "/device/stepTwoBind", sp);
							JSONObject deviceJson = json.getJSONObject("datas");
							Message msg = new Message();
							Bundle bundle = new Bundle();
							bundle.putString("deviceNumber", deviceJson.getString("deviceNumber"));
							bundle.putString("json", deviceJson.toString());
							bundle.putInt("tag", json.getInt("resultCode"));
							msg.setData(bundle);
							msg.what = 0;
							handler.sendMessage(msg);
						} catch (Exception e) {
							Log.e(TAG,""+e);
							Message msg = handler.obtainMessage(0);
							// As in step one, tag -1 selects the p_error toast.
							msg.getData().putInt("tag", -1);
							handler.sendMessage(msg);
						}
					}
				}).start();
			} else {
				Toast.makeText(context, getResources().getString(R.string.please_input_steps), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	
	/**
	 * Created on the main thread, so handleMessage runs there. what 0 is the step-two result, 1
	 * the step-one result, 2 the bind check. In each case tag holds the server resultCode (-1 when
	 * the request failed): 0 success, 1 failure, anything else p_error.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			switch (msg.what) {
				case 0:
					// The phone counts as bound only when resultCode is 0, deviceNumber is
					// non-empty and datas.status is "1". Any other status does nothing, and a JSON
					// error is only logged.
					if (data.getInt("tag") == 0) {
						if (StringUtils.isNotEmpty(data.getString("deviceNumber"))) {
							try {
								JSONObject json = new JSONObject(data.getString("json"));
								if (!json.isNull("status") && "1".equals(json.getString("status"))) {
									// When the device was bound to another user before, a long
									// toast fills bind_desc with the earlier bind time and that
									// user's name.
									if (!json.isNull("beforeBindUserName") && StringUtils.isNotEmpty(json.getString("beforeBindUserName"))) {
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
										// beforeBindDate is parsed as epoch milliseconds. A
										// non-numeric value throws NumberFormatException into the
										// catch below, so the number is not stored and RunActivity
										// does not start.
										Date date = new Date(Long.parseLong(json.getString("beforeBindDate")));
										Toast.makeText(context, MessageFormat.format(getResources().getString(R.string.bind_desc), sdf.format(date), json.getString("beforeBindUserName")), Toast.LENGTH_LONG).show();
									}
									// From here the bind button ignores clicks.
									bindBtn.setClickable(false);
									SharedPreferences sp = context.getSharedPreferences("solverix", MODE_PRIVATE);
									SharedPreferences.Editor editor = sp.edit();
									editor.putString("deviceNumber", data.getString("deviceNumber"));
									// commit writes synchronously, so deviceNumber is on disk
									// before RunActivity starts. Later launches then skip the
									// server check.
									editor.commit();
									Intent intent = new Intent(MainActivity.this, RunActivity.class);
									startActivity(intent);
								}
							} catch (Exception e) {
								Log.e(TAG,""+e);
							}
						} else {
							Toast.makeText(context, getResources().getString(R.string.bind_fail), Toast.LENGTH_SHORT).show();
						}
					} else if (data.getInt("tag") == 1) {
						Toast.makeText(context, getResources().getString(R.string.bind_fail), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, getResources().getString(R.string.p_error), Toast.LENGTH_SHORT).show();
					}
					break;
				case 1:
					if (data.getInt("tag") == 0) {
						// After step one succeeds the send button ignores clicks, while step two
						// stays open.
						sendStepsBtn.setClickable(false);
						Toast.makeText(context, getResources().getString(R.string.send_success), Toast.LENGTH_SHORT).show();
					} else if (data.getInt("tag") == 1) {
						Toast.makeText(context, getResources().getString(R.string.send_fail), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, getResources().getString(R.string.p_error), Toast.LENGTH_SHORT).show();
					}
					break;
				case 2:
					if (data.getInt("tag") == 0) {
						// The server already knows this phone, so its deviceNumber is stored and
						// RunActivity starts without the form.
						if (data.getBoolean("isBind")) {
							SharedPreferences sp = context.getSharedPreferences("solverix", MODE_PRIVATE); 
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("deviceNumber", data.getString("deviceNumber"));
							editor.commit();
							Intent it = new Intent(MainActivity.this, RunActivity.class);
							startActivity(it);
						} else {
							// This branch is reached when the phone is not bound, the check
							// failed, or the activity was launched for binding. It inflates the
							// form and wires both buttons, and it replaces any earlier form each
							// time it runs.
							setContentView(R.layout.bind_device);
							sendStepsBtn = (Button) findViewById(R.id.fist_steps_btn);
							sendStepsBtn.setOnClickListener(sendStepsListener);
							bindBtn = (Button)findViewById(R.id.bind_device_btn);
							bindBtn.setOnClickListener(bindListener);
							fistText = (EditText)findViewById(R.id.first_steps);
							secondText = (EditText)findViewById(R.id.second_steps);
						}
					} else if (data.getInt("tag") == 1) {
						// A resultCode of 1 from the check shows send_fail, and the form is not
						// shown.
						Toast.makeText(context, getResources().getString(R.string.send_fail), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, getResources().getString(R.string.p_error), Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};
}
