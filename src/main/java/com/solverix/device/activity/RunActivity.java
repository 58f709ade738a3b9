/*
 * Main screen that shows today's step count against a step target on an arc view, keeps the step
 * counting service alive and uploads step records stored on the device. While the activity is in
 * the foreground it binds to StepService, and in onPause it switches to a started service so
 * counting goes on after the screen is left. Background threads make the server calls: InitThread
 * fetches the profile, and each StepsUploadThread sends one unsent record. They pass results back
 * to the main thread through handler, which applies the target, name and avatar to the UI. The
 * preferences in sp (userId, targetSteps, deviceNumber), the stored userId and stepOperate are
 * shared by the lifecycle methods and the threads. The menu items and most bottom tabs open the
 * login screen when no userId is stored.
 */
package com.solverix.device.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solverix.R;
import com.solverix.db.StepOperate;
import com.solverix.db.entity.StepData;
import com.solverix.device.view.ArcView;
import com.solverix.device.view.MyScrollView;
import com.solverix.device.view.SlideRunView;
import com.solverix.friend.activity.FriendSelectActivity;
import com.solverix.friend.activity.ShakeFriendActivity;
import com.solverix.google.zxing.CaptureActivity;
import com.solverix.group.activity.GroupCreateActivity;
import com.solverix.group.activity.GroupListActivity;
import com.solverix.group.activity.GroupSelectActivity;
import com.solverix.setting.activity.SettingActivity;
import com.solverix.sports.activity.EventListActivity;
import com.solverix.sports.activity.RecordListActivity;
import com.solverix.sports.activity.ReportActivity;
import com.solverix.sports.activity.RunningActivity;
import com.solverix.sports.listener.RunEventListener;
import com.solverix.sports.receiver.StepReceiver;
import com.solverix.sports.service.StepService;
import com.solverix.sports.service.StepServiceConnection;
import com.solverix.task.DoTask;
import com.solverix.user.activity.MessageCenterListActivity;
import com.solverix.user.activity.PersonalInfoActivity;
import com.solverix.user.activity.UserEditActivity;
import com.solverix.user.activity.UserLoginActivity;
import com.solverix.util.BitmapUtils;
import com.solverix.util.MobileUtils;
import com.solverix.util.NetworkUtils;
import com.solverix.util.PhoneNetworkUtils;
import com.solverix.util.StringUtils;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 运动数据统计
 */
public class RunActivity extends Activity implements MyScrollView.OnScrollListener {

	private String TAG = RunActivity.class.getSimpleName();

	/**
	 * Resized in onCreate to a square whose side is 70% of the screen width.
	 */
	private FrameLayout stepArcFl;
	private ArcView arcView;
	private LinearLayout stepArcLl;
	private LinearLayout homeLl;
	private LinearLayout reportLl;
	private LinearLayout activityLl;
	private LinearLayout socialLl;
	private TextView targetTv;
	private TextView currentStepsTv;
	private SlideRunView slideRunView;

	private ImageView groupBottomTabIB;
	private ImageView homeBottomTabIB;
	private ImageView reportBottomTabIB;
	private ImageView eventBottomTabIB;

	private ActionBar actionBar;

	/**
	 * timer and timerTask are created in onStart and cancelled and nulled in onStop, so each
	 * onStart builds new ones.
	 */
	private Timer timer;
	private TimerTask timerTask;
	private StepReceiver receiver;
	/**
	 * The current service binding. startBindServcie replaces it and onDestroy unbinds it.
	 */
	private StepServiceConnection connection;

	private RunEventListener.StepListener stepListener;

	/**
	 * Passed to BitmapUtils.getCircleBitmap as all three size arguments when the avatar is cropped
	 * for the action bar icon.
	 */
	private float barRadius = 100;
	/**
	 * Stops onStart from rebuilding the timer objects. onStop clears it again.
	 */
	private boolean isStart = false;
	/**
	 * runTime and currentSteps are set only from the server data in handler case 0.
	 */
	private Long runTime = 0L;
	private int currentSteps = 0;

	/** 推送相关 */
	private PushAgent mPushAgent;
	/**
	 * Read from the registrar in onCreate and sent as the deviceToken parameter by InitThread.
	 */
	private String deviceToken;

	/**
	 * Helper for the local step records, built in onCreate. The upload threads and the step-count
	 * queries use it.
	 */
	private StepOperate stepOperate;

	/**
	 * The "solverix" preferences, opened in onCreate before anything reads userId or targetSteps.
	 * They are also passed to every NetworkUtils request.
	 */
	private SharedPreferences sp;
	/**
	 * Read only in onCreate. The menus, the tabs and InitThread use this stored value.
	 */
	String userId;

	private Button stepsBtn;

	/**
	 * Opens the report screen when clicked.
	 */
	private View.OnClickListener targetListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			Intent intent = new Intent(RunActivity.this, ReportActivity.class);
			startActivity(intent);
		}
	};

	private IUmengRegisterCallback mRegisterCallback = new IUmengRegisterCallback() {

		@Override
		public void onRegistered(String registrationId) {
			// Posting through handler runs the body on the main thread, because handler was
			// created with the activity.
			handler.post(new Runnable() {
				@Override
				public void run() {
					String.format(
							"enabled:%s  isRegistered:%s  DeviceToken:%s",
							mPushAgent.isEnabled(), mPushAgent.isRegistered(),
							mPushAgent.getRegistrationId());
				}
			});
		}
	};

	/**
	 * Unchecks the slide control so it shows as off after returning from RunningActivity, then
	 * rebinds the service that onPause had started.
	 */
	protected void onResume() {
		super.onResume();
		isLoadSteps = false;
		initSteps = 0;
		slideRunView.setChecked(false);
		slideRunView.postInvalidate();
		startBindServcie();
	}

	/**
	 * 启动服务
	 */
	private void startBindServcie() {

		// Scans every running service for StepService by class name. If one is found it is stopped
		// before the new binding is made.
		boolean isServiceRunning = false;
		ActivityManager manager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.solverix.sports.service.StepService"
					.equals(service.service.getClassName())) {
				isServiceRunning = true;
			}
		}
		if (isServiceRunning) {
			Intent intent = new Intent(this, StepService.class);
			stopService(intent);
			// Clearing the flag means the binding block below always runs.
			isServiceRunning = false;
		}
		if (!isServiceRunning) {
			Intent intent = new Intent(this, StepService.class);
			// 新的连接绑定后，释放上一次的连接
			StepServiceConnection before = connection;
			connection = new StepServiceConnection(stepListener);
			bindService(intent, connection, Context.BIND_AUTO_CREATE);
			if (before != null) {
				unbindService(before);
			}
			System.out.println("*******使用bindService方式启动服务*******");
		}
	}

	/**
	 * 启动服务
	 */
	private void startServcie() {

		// Same check as startBindServcie. It then uses startService, so the service keeps running
		// without any bound client after the activity leaves the foreground.
		boolean isServiceRunning = false;
		ActivityManager manager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.solverix.sports.service.StepService"
					.equals(service.service.getClassName())) {
				isServiceRunning = true;
			}
		}
		if (isServiceRunning) {
			Intent intent = new Intent(this, StepService.class);
			stopService(intent);
			isServiceRunning = false;
		}
		if (!isServiceRunning) {
			Intent intent = new Intent(this, StepService.class);
			startService(intent);
			System.out.println("*******使用startService方式启动服务*******");
		}
	}

	protected void onPause() {
		// Runs before super.onPause, so the started service is requested while the activity is
		// still in the foreground.
		startServcie();
		super.onPause();
	}

	/**
	 * 上传未发送的计步数据
	 */
	public void uploadSteps() {
		try {
			List<StepData> stepsDataList = stepOperate.findNotSendStep();
			for (StepData stepData : stepsDataList) {
				if (stepData.getUserId() != null) {
					// all data send; the thread sets status = 1 once the server has it
					new StepsUploadThread(stepData.getStepsHour(), stepData.getRunDate().toString(), stepData).start();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "" + e);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		stepOperate = new StepOperate(this);
		sp = getSharedPreferences("solverix", MODE_PRIVATE);

		// serveur
		uploadSteps();
		/** umeng推送 */
		mPushAgent = PushAgent.getInstance(this);
		// 注册推送服务
		if (mPushAgent != null) {
			mPushAgent.enable(mRegisterCallback);
			mPushAgent.onAppStart();

			deviceToken = UmengRegistrar.getRegistrationId(this);
		}
		userId = sp.getString("userId", null);
		// assign local step records to the logged-in user
		if (StringUtils.isNotEmpty(userId)) {
			stepOperate.updateStepOfLoginUser(userId);
		}
		stepArcFl = (FrameLayout) findViewById(R.id.step_arc_fl);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) stepArcFl
				.getLayoutParams();
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		// For example, a screen 1080 px wide gives a square of 756 by 756 px for the arc.
		int width = (int) (screenWidth * 0.7);
		params.width = width;
		params.height = width;
		stepArcFl.setLayoutParams(params);

		arcView = (ArcView) findViewById(R.id.progess_av);

		stepArcLl = (LinearLayout) findViewById(R.id.show_steps_ll);
		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) stepArcLl
				.getLayoutParams();
		// The top margin is a fixed share of the screen height. For example, 1920 px gives 1920 *
		// 2.5 / 15.5 = 309 px.
		params1.setMargins(0, (int) (screenHeight * 2.5 / 15.5), 0, 0);
		stepArcLl.setLayoutParams(params1);

		actionBar = getActionBar();
		// 使左上角图标可点击
		actionBar.setHomeButtonEnabled(true);

		homeLl = (LinearLayout) findViewById(R.id.home_bottom_tab_ll);
		activityLl = (LinearLayout) findViewById(R.id.event_bottom_tab_ll);
		socialLl = (LinearLayout) findViewById(R.id.group_bottom_tab_ll);
		reportLl = (LinearLayout) findViewById(R.id.report_bottom_tab_ll);

		homeLl.setOnClickListener(tabClickListener);
		activityLl.setOnClickListener(tabClickListener);
		socialLl.setOnClickListener(tabClickListener);
		reportLl.setOnClickListener(tabClickListener);

		ImageView image1 = new ImageView(this);
		image1.setImageResource(R.drawable.add);
		image1.setId(1000);
		image1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Toast.makeText(RunActivity.this, "nihao", Toast.LENGTH_SHORT)
						.show();
			}
		});

		groupBottomTabIB = (ImageView) findViewById(R.id.group_bottom_tab_ib);
		homeBottomTabIB = (ImageView) findViewById(R.id.home_bottom_tab_ib);
		reportBottomTabIB = (ImageView) findViewById(R.id.report_bottom_tab_ib);
		eventBottomTabIB = (ImageView) findViewById(R.id.event_bottom_tab_ib);

		targetTv = (TextView) findViewById(R.id.target_tv);
		targetTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		// Tapping the target text opens UserEditActivity.
		targetTv.setOnClickListener(targetClickListener);

		slideRunView = (SlideRunView) findViewById(R.id.slide_run_srv);
		// When the control is slid to checked, SlideRun opens RunningActivity.
		slideRunView.setOnChangedListener(new SlideRun());

		currentStepsTv = (TextView) findViewById(R.id.current_steps_tv);
		currentStepsTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		actionBar.setIcon(R.drawable.notlogged);
		actionBar.setTitle(getResources().getString(R.string.not_logged));
		stepListener = new StepListener();
		// 每分钟检查计步服务，没有运行时重新绑定
		receiver = new StepReceiver(stepListener);
		// ACTION_TIME_TICK is sent once a minute and only reaches receivers registered in code, so
		// it is registered here and unregistered in onDestroy.
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		try {
			String targetSteps = sp.getString("targetSteps", null);
			// Defaults to "0" so that parseInt below never gets null.
			if(targetSteps == null){
				targetSteps = "0";
			}
			targetTv.setText(targetSteps);
			// Formatting and then parsing with sdf cuts the current time down to 00:00 of today in
			// local time, so findSteps gets the start of the day in milliseconds.
			int steps = stepOperate.findSteps(
					sdf.parse(sdf.format(new Date())).getTime(), userId);
			currentStepsTv.setText(steps
					+ getResources().getString(R.string.step));
			// parseInt throws on a target that is not a number. The catch below then also skips
			// the InitThread start.
			arcView.setTarget(Integer.parseInt(targetSteps));
			arcView.setProgress(steps);
			arcView.postInvalidate();
			String deviceNumber = sp.getString("deviceNumber", null);
			// The server profile is fetched only when the phone is online and either a userId or a
			// deviceNumber is stored.
			if (PhoneNetworkUtils.isConnect(this)
					&& (StringUtils.isNotEmpty(userId) || StringUtils
							.isNotEmpty(deviceNumber))) {
				new InitThread().start();
			}

		} catch (Exception e) {
			Log.e(TAG, "" + e);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		Intent intent = null;
		switch (item.getItemId()) {
		// 左上角图标的回调
		case android.R.id.home:
			if (StringUtils.isNotEmpty(userId)) {
				intent = new Intent(this, PersonalInfoActivity.class);
				intent.putExtra("userId", userId);
			} else {
				intent = new Intent(this, UserLoginActivity.class);
			}
			break;
		case R.id.scan_button:
			intent = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.create_group_item:
			if (StringUtils.isNotEmpty(userId)) {
				intent = new Intent(this, GroupCreateActivity.class);
			} else {
				intent = new Intent(this, UserLoginActivity.class);
			}
			break;
		case R.id.select_group_item:
			if (StringUtils.isNotEmpty(userId)) {
				intent = new Intent(this, GroupSelectActivity.class);
			} else {
				intent = new Intent(this, UserLoginActivity.class);
			}
			break;
		case R.id.select_friend_item:
			if (StringUtils.isNotEmpty(userId)) {
				intent = new Intent(this, FriendSelectActivity.class);
			} else {
				intent = new Intent(this, UserLoginActivity.class);
			}
			break;
		case R.id.shake_friend_item:
			if (StringUtils.isNotEmpty(userId)) {
				intent = new Intent(this, ShakeFriendActivity.class);
			} else {
				intent = new Intent(this, UserLoginActivity.class);
			}
			break;
		case R.id.message_center_item:
			if (StringUtils.isNotEmpty(userId)) {
				intent = new Intent(this, MessageCenterListActivity.class);
			} else {
				intent = new Intent(this, UserLoginActivity.class);
			}
			break;
		case R.id.setting_item:
			if (StringUtils.isNotEmpty(userId)) {
				intent = new Intent(this, SettingActivity.class);
			} else {
				intent = new Intent(this, UserLoginActivity.class);
			}
			break;
		case R.id.device_manager_item:
			if (StringUtils.isNotEmpty(userId)) {
				intent = new Intent(this, DeviceBindedListActivity.class);
			} else {
				intent = new Intent(this, UserLoginActivity.class);
			}
			break;
		case R.id.record_item:
			if (StringUtils.isNotEmpty(userId)) {
				intent = new Intent(this, RecordListActivity.class);
			} else {
				intent = new Intent(this, UserLoginActivity.class);
			}
			break;
		}
		if (intent != null && R.id.scan_button != item.getItemId()) {
			startActivity(intent);
		}

		// Returns the superclass result instead of true, even for the items handled above.
		return super.onOptionsItemSelected(item);
	}

	private View.OnClickListener targetClickListener = new View.OnClickListener() {

		public void onClick(View arg0) {
			Intent intent = new Intent(RunActivity.this,
					UserEditActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * Switches the four tab icons so the chosen tab shows its "2" image. The home tab only changes
	 * icons and opens nothing. The group tab changes icons only when a user is logged in.
	 */
	private View.OnClickListener tabClickListener = new View.OnClickListener() {

		public void onClick(View view) {
			Intent intent = null;
			switch (view.getId()) {
			case R.id.home_bottom_tab_ll:
				groupBottomTabIB.setImageResource(R.drawable.social1);
				homeBottomTabIB.setImageResource(R.drawable.home2);
				reportBottomTabIB.setImageResource(R.drawable.record1);
				eventBottomTabIB.setImageResource(R.drawable.activity1);
				break;
			case R.id.event_bottom_tab_ll:
				groupBottomTabIB.setImageResource(R.drawable.social1);
				homeBottomTabIB.setImageResource(R.drawable.home1);
				reportBottomTabIB.setImageResource(R.drawable.record1);
				eventBottomTabIB.setImageResource(R.drawable.activity2);
				if (StringUtils.isNotEmpty(userId)) {
					intent = new Intent(RunActivity.this,
							EventListActivity.class);
				} else {
					intent = new Intent(RunActivity.this,
							UserLoginActivity.class);
				}
				break;
			case R.id.group_bottom_tab_ll:
				if (StringUtils.isNotEmpty(userId)) {
					intent = new Intent(RunActivity.this,
							GroupListActivity.class);
					groupBottomTabIB.setImageResource(R.drawable.social2);
					homeBottomTabIB.setImageResource(R.drawable.home1);
					reportBottomTabIB.setImageResource(R.drawable.record1);
					eventBottomTabIB.setImageResource(R.drawable.activity1);
				} else {
					intent = new Intent(RunActivity.this,
							UserLoginActivity.class);
				}
				break;
			case R.id.report_bottom_tab_ll:
				intent = new Intent(RunActivity.this, ReportActivity.class);
				groupBottomTabIB.setImageResource(R.drawable.social1);
				homeBottomTabIB.setImageResource(R.drawable.home1);
				reportBottomTabIB.setImageResource(R.drawable.record2);
				eventBottomTabIB.setImageResource(R.drawable.activity1);
				break;
			}
			if (intent != null) {
				startActivity(intent);
			}
		}
	};

	/**
	 * Handles only what == 0, the profile sent by InitThread. Its keys are userId, userName,
	 * headUrl, target, currentSteps, runTime and defaultGroupId.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				Bundle bundle = msg.getData();
				// This local userId hides the field of the same name. The field is not updated
				// from the server value.
				final String userId = bundle.getString("userId");
				String userName = bundle.getString("userName");
				final String headUrl = bundle.getString("headUrl");
				String target = bundle.getString("target");
				String current = bundle.getString("currentSteps");
				currentSteps = Integer.parseInt(current);
				runTime = bundle.getLong("runTime");
				final String defaultGroupId = bundle.getString("defaultGroupId");
				if (StringUtils.isNotEmpty(defaultGroupId)
						&& StringUtils.isNotEmpty(userId)) {
					// The request runs on its own thread because the platform rejects network
					// access on the main thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								List<NameValuePair> params = new ArrayList<NameValuePair>();
								params.add(new BasicNameValuePair("userId",
										userId));
								params.add(new BasicNameValuePair("groupId",
										defaultGroupId));
								JSONObject json = NetworkUtils.requestUrlByGet(
										params, "/user/getPreUser", sp);
								JSONObject datas = json
										.getJSONObject("datas");
								datas.getString("userId");
								datas.getString("userName");
								datas.getString("headUrl");
								datas.getString("aveSteps");
								datas.getString("ranking");
								datas.getString("totalPeople");
							} catch (Exception e) {
							}
						}
					}).start();
				}
				if (StringUtils.isNotEmpty(target)) {
					// The target is saved so that the next onCreate can show it before the server
					// answers.
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("targetSteps", target);
					editor.commit();
					arcView.setTarget(Integer.parseInt(target));
				}
				arcView.postInvalidate();
				// The label is followed by the server target, or by "0" when the target is empty.
				targetTv.setText(getResources().getString(R.string.target)
						+ (StringUtils.isNotEmpty(target) ? target : "0"));
				if (StringUtils.isNotEmpty(userId)) {
					actionBar.setTitle(userName);
				}
				if (!StringUtils.isEmpty(headUrl)) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Takes the text from one character before the last '/'. For
								// example, ".../a/b.png" gives "a/b.png", which is used only as
								// the stream's source name. A URL with no '/' throws here, and the
								// exception is swallowed.
								String headName = headUrl
										.substring(headUrl.lastIndexOf("/") - 1);
								Drawable d = Drawable.createFromStream(
										NetworkUtils.getHttpStream(headUrl),
										headName);
								// The cast fails if the downloaded image is not a bitmap. The
								// exception is swallowed and the icon stays as it was.
								BitmapDrawable bitmapD = (BitmapDrawable) d;
								Bitmap bitmap = bitmapD.getBitmap();
								final Drawable drawable = new BitmapDrawable(BitmapUtils.getCircleBitmap(bitmap, barRadius, barRadius, barRadius));
								
								// 界面只能在主线程中修改
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										actionBar.setIcon(drawable);
									}
								});

							} catch (Exception e) {
							}
						}
					}).start();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Date-only pattern used to find the start of the day. It is used only from onCreate and
	 * onStart on the main thread, because SimpleDateFormat is not thread-safe.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	protected void onStart() {
		// 将计步信息显示TextView上
		try {
			// Refreshes the count each time the activity becomes visible, because steps may have
			// been counted while it was hidden.
			int steps = stepOperate.findSteps(
					sdf.parse(sdf.format(new Date())).getTime(), userId);
			currentStepsTv.setText(steps
					+ getResources().getString(R.string.step));
		} catch (Exception e) {
			Log.e(TAG, "" + e);
		}
		if (isStart == false) {
			if (timer == null) {
				timer = new Timer();
			}

			if (timerTask == null) {
				timerTask = new DoTask(new RunDataDoTask());
			}
			isStart = true;
		}
		super.onStart();
	}

	@Override
	protected void onStop() {

		// A cancelled Timer cannot schedule tasks again, so both references are dropped and
		// onStart creates new ones.
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		isStart = false;

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate. The connection unbound here is the
		// latest one made in onResume.
		unregisterReceiver(receiver);
		if (connection != null) {
			unbindService(connection);
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * Both are reset to false and 0 on every onResume.
	 */
	private boolean isLoadSteps = false;
	private int initSteps = 0;

	/**
	 * The same instance is given to the service connection and to the minute-tick receiver. Both
	 * push the new step total to the arc and the text view.
	 */
	private class StepListener implements RunEventListener.StepListener {

		private int beforeSteps = 0;

		@Override
		public void stepsChange(int steps, int count) {
			try {
				arcView.setProgress(steps);
				arcView.postInvalidate();
				currentStepsTv.setText(steps
						+ getResources().getString(R.string.step));

			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
		}
	}

	/**
	 * 数据上传的线程
	 */
	private class StepsUploadThread extends Thread implements Runnable {

		private String steps;
		private String time;
		private StepData stepData;

		public StepsUploadThread(String steps, String time, StepData stepData) {
			this.steps = steps;
			this.time = time;
			this.stepData = stepData;
		}

		@Override
		public void run() {
			try {
				// Reads userId from the preferences at run time, not from the field. If nobody is
				// logged in, nothing is sent.
				String userId = sp.getString("userId", null);
				if (StringUtils.isNotEmpty(userId)) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", userId));
					params.add(new BasicNameValuePair("UUID",
							MobileUtils.getUUID(RunActivity.this, RunActivity.this.getContentResolver())));
					if (StringUtils.isNotEmpty(steps)) {
						// 补足24小时的步数
						String[] stepsArray = steps.split(",");
						// For example, "5,3,0" has 3 values, so ",0" is added 21 times to make 24.
						// A string with 24 or more values is left as it is.
						for (int stepsIndex = 0; stepsIndex < 24
								- stepsArray.length; stepsIndex++) {
							steps += ",0";
						}
					}
					params.add(new BasicNameValuePair("steps", steps));
					params.add(new BasicNameValuePair("time", time));
					JSONObject json = NetworkUtils.requestUrlByGet(params,
							"/report/mobileRunning", sp);
					// Only resultCode "0" marks the record as sent. Any other answer leaves isSend
					// unchanged, so the next uploadSteps tries the record again.
					if (!json.isNull("resultCode") && "0".equals(json.getString("resultCode"))) {
						// set status = 1, update db
						stepData.setIsSend("1");
						stepOperate.updateStepOperate(stepData);
					}
					// Sends a what == 1 message carrying the response JSON text to handler.
					Message msg = new Message();
					msg.what = 1;
					Bundle data = new Bundle();
					data.putString("json", json.toString());
					msg.setData(data);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
		}
	}

	/**
	 * Fetches the profile for the stored deviceNumber, userId and push token. If any key is
	 * missing from "datas", the JSON call throws, the error is logged and no message is sent, so
	 * the screen keeps its local values.
	 */
	private class InitThread extends Thread implements Runnable {
		@Override
		public void run() {
			try {
				String deviceNumber = sp.getString("deviceNumber", null);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("deviceNumber", deviceNumber));
				params.add(new BasicNameValuePair("userId", userId));
				params.add(new BasicNameValuePair("deviceToken", deviceToken));
				JSONObject json = NetworkUtils.requestUrlByGet(params,
						"/user/getUserInfo", sp);
				JSONObject datas = json.getJSONObject("datas");
				Message msg = new Message();
				msg.what = 0;
				Bundle b = new Bundle();
				b.putString("userId", datas.getString("userId"));
				b.putString("userName", datas.getString("userName"));
				b.putString("headUrl", datas.getString("headUrl"));
				b.putString("target", datas.getString("target"));
				b.putString("currentSteps", datas.getString("currentSteps"));
				b.putLong("runTime", datas.getLong("runTime"));
				b.putString("defaultGroupId", datas.getString("defaultGroupId"));
				msg.setData(b);
				handler.sendMessage(msg);
			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
		}
	}

	private class SlideRun implements SlideRunView.OnChangedListener {
		@Override
		public void OnChanged(SlideRunView slideRunView, boolean checkState) {
			// Only the change to checked opens RunningActivity. onResume unchecks the control
			// again.
			if (checkState) {
				Intent intent = new Intent(RunActivity.this,
						RunningActivity.class);
				startActivity(intent);
			}
		}
	}

	private class RunDataDoTask implements DoTask.IDoTask {

		@Override
		public void excute() {
			try {
				String deviceNumber = sp.getString("deviceNumber", null);
				if (PhoneNetworkUtils.isConnect(RunActivity.this)
						&& (StringUtils.isNotEmpty(userId) || StringUtils
								.isNotEmpty(deviceNumber))) {

				}

			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
		}

	}

	/**
	 * 判断用户是否点击了“返回键”
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back opens the home screen instead of finishing, so the activity stays alive and
		// onDestroy is not reached from Back.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// 调用系统的“Home”桌面
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onScroll(int scrollY) {
	}
}
