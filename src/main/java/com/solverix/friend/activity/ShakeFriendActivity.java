/*
 * Finds a user by shaking the phone, using accelerometer readings to drive two counters that mark
 * the start and end of a shake. The sensor listener is registered in onResume and removed in
 * onPause, and it posts message 0 or 1 to handler for each reading. On the first strong reading
 * handler tells the server a shake began. On the first weak reading after that, it resets the
 * counters and asks /user/endShake for a match on a worker thread. The reply's datas object goes
 * to shakeUserHandler, which fills the head, name, gender and steps views; tapping the head opens
 * FriendInfoActivity for the matched user.
 */
package com.solverix.friend.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solverix.R;
import com.solverix.task.ImageDownloadTask;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ShakeFriendActivity extends Activity {

	private ActionBar actionBar;
	private SharedPreferences sp;
	private String tag = "ShakeFriendActivity";
	private SensorManager sm = null; // 传感器
	private Vibrator vibrator; // 震动
	/**
	 * startShakeCount counts readings above the threshold and stopShakeCount those below it.
	 * Both are reset only when a stop is handled.
	 */
	private int startShakeCount = 0, // 是否开始摇动
			stopShakeCount = 0; // 是否停止摇动
	private GridLayout shakeUserGl; // 摇到的人容器
	private ImageView headIV;// 头像
	private TextView nameTV;// 名字
	private ImageView genderIV; // 性别
	private TextView stepsTv;// 步数
	/**
	 * Id of the last matched user, set by shakeUserHandler. The head click does nothing while this
	 * is empty.
	 */
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shake_friends);
		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(getBaseContext().getResources()
				.getDrawable(R.drawable.actionbar_bg));

		sm = (SensorManager) this.getSystemService(SENSOR_SERVICE);
		vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
		sp = this.getSharedPreferences("solverix", Activity.MODE_PRIVATE);

		headIV = (ImageView) findViewById(R.id.shake_user_head_iv);
		headIV.setOnClickListener(clickListener);
		nameTV = (TextView) findViewById(R.id.shake_user_name_tv);
		genderIV = (ImageView) findViewById(R.id.shake_user_gender_iv);
		stepsTv = (TextView) findViewById(R.id.shake_user_steps_tv);

		shakeUserGl = (GridLayout) findViewById(R.id.shake_user_gl);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listens only while the screen is in front; onPause unregisters the same listener.
		if (sm != null) {
			sm.registerListener(sensorListener,
					sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (sm != null) {
			sm.unregisterListener(sensorListener);
		}
	}

	/**
	 * 摇一摇Listener
	 */
	private SensorEventListener sensorListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[SensorManager.DATA_X];
			float y = event.values[SensorManager.DATA_Y];
			float z = event.values[SensorManager.DATA_Z];

			// Threshold in m/s² on any single axis. Readings (3, 20, 9) exceed it on y; readings
			// (10, 10, 18) exceed it on no axis.
			int shake_Medumvalue = 19; // 摇晃力度
			Message msg = new Message();
			if (Math.abs(x) > shake_Medumvalue
					|| Math.abs(y) > shake_Medumvalue
					|| Math.abs(z) > shake_Medumvalue) {
				startShakeCount++;
				// Each strong reading vibrates for 200 ms and hides the last result, so a long
				// shake vibrates again and again.
				vibrator.vibrate(200);
				msg.what = 0; // 开始摇晃
				shakeUserGl.setVisibility(View.INVISIBLE);
			} else {
				stopShakeCount++; // 停止摇晃
				msg.what = 1;
			}
			// Every reading posts a message, and handler decides from the counters whether to act.
			handler.sendMessage(msg);
		}

	};

	/**
	 * 点击头像查看用户信息
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (StringUtils.isNotEmpty(userId)) {
				Intent intent = new Intent(ShakeFriendActivity.this,
						FriendInfoActivity.class);
				intent.putExtra("userId", userId);
				startActivity(intent);
			}
		}
	};

	private Handler shakeUserHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();

			switch (msg.what) {
			case 0: {
				try {
					// A reply with no userId, or an empty one, leaves the grid hidden and keeps
					// the previous userId.
					JSONObject json = new JSONObject(data.getString("json"));
					if (!json.isNull("userId")
							&& StringUtils.isNotEmpty(json.getString("userId"))) {
						shakeUserGl.setVisibility(View.VISIBLE);
						userId = json.getString("userId");

						String steps = json.getString("steps");
						// An empty steps string shows as 0 followed by the step label.
						stepsTv.setText((StringUtils.isNotEmpty(steps) ? steps
								: "0")
								+ getResources().getString(R.string.step));
						String headUrl = json.getString("headUrl");
						// 获取头像//
						new ImageDownloadTask().execute(headUrl, headIV);

						nameTV.setText(json.getString("userName"));
						String gender = json.getString("gender");
						// Gender "0" shows the male icon; any other value shows the female icon.
						if ("0".equals(gender)) {
							genderIV.setImageResource(R.drawable.male);
						} else {
							genderIV.setImageResource(R.drawable.female);
						}
					}
				} catch (Exception ex) {
					Log.e(tag, "" + ex);
				}
				break;
			}
			}
			super.handleMessage(msg);
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: { // 开始摇晃
				// Only the first strong reading after a reset calls /user/beginShake. Later strong
				// readings push the count past 1 and send nothing. The reply is not read.
				if (startShakeCount == 1) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								List<NameValuePair> params = new ArrayList<NameValuePair>();
								String userId = sp.getString("userId", null);
								if (StringUtils.isNotEmpty(userId)) {
									params.add(new BasicNameValuePair("userId",
											userId));
									NetworkUtils.requestUrlByGet(params,
											"/user/beginShake", null);
								}
							} catch (Exception ex) {
								Log.e(tag, "" + ex);
							}
						}
					}).start();
				}
				break;
			}
			case 1: { // 停止摇晃
				// Trace: strong, strong, weak gives start 2 and stop 1, so the weak reading ends
				// the shake and both counters reset to 0. Weak readings before any strong one only
				// raise stopShakeCount.
				if (stopShakeCount != 0 && startShakeCount != 0) { // 停止摇晃
					startShakeCount = 0;
					stopShakeCount = 0;
					// The id is read before the thread starts. With no id, the counters are still
					// reset but no request is made.
					final String userId = sp.getString("userId", null);
					if (StringUtils.isNotEmpty(userId)) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									List<NameValuePair> params = new ArrayList<NameValuePair>();
									params.add(new BasicNameValuePair("userId",
											userId));
									JSONObject json = NetworkUtils
											.requestUrlByGet(
													params,
													"/user/endShake",
													sp);
									// A reply with no datas object throws and is only logged, so
									// no result is shown.
									JSONObject datas = json
											.getJSONObject("datas");
									Message msg = new Message();
									msg.what = 0;
									Bundle data = new Bundle();
									data.putString("json", datas.toString());
									msg.setData(data);
									shakeUserHandler.sendMessage(msg);
								} catch (Exception ex) {
									Log.e(tag, "" + ex);
								}
							}
						}).start();
					}
				}
				break;
			}
			}
			super.handleMessage(msg);
		}

	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow just closes this screen.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
