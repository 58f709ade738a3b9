/*
 * Runs the three-tab home screen: a social tab, a home tab that shows today's step count against a
 * target on a progress ring, and a personal tab whose entries open other screens. onCreate loads
 * the shared preferences, builds the tabs and wires views to listener objects that each receive
 * this activity. onResume redraws the step display and starts a server sync when the network is
 * up. It starts the step service unless the isRunStep preference is false, and hands the last
 * known coordinates to a LocationPostThread. onPause stops the step service again.
 * toggleScreenLock switches a lock mode that holds a wake lock; while locked, touches reaching the
 * activity and the back, home and menu keys do nothing.
 */
package com.solverix.device.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.solverix.R;
import com.solverix.data.StepDataManager;
import com.solverix.data.model.StepRecord;
import com.solverix.device.helper.ServerStepSyncer;
import com.solverix.device.helper.StepServiceHelper;
import com.solverix.device.view.ArcView;
import com.solverix.device.view.GradientCircleView;
import com.solverix.device.view.HorizontalLineView;
import com.solverix.device.view.LockRingView;
import com.solverix.device.view.WhileCircleView;
import com.solverix.device.view.WrapRingView;
import com.solverix.friend.activity.FriendSelectActivity;
import com.solverix.group.activity.GroupCreateActivity;
import com.solverix.group.activity.GroupSelectActivity;
import com.solverix.setting.activity.SettingActivity;
import com.solverix.sports.activity.RecordListActivity;
import com.solverix.sports.activity.RunHistoryLoader;
import com.solverix.sports.activity.RunningActivity;
import com.solverix.sports.listener.StepCounterListener;
import com.solverix.sports.receiver.TimeTickReceiver;
import com.solverix.sports.service.StepSensorService;
import com.solverix.umeng.service.PushIntentService;
import com.solverix.user.activity.MessageCenterListActivity;
import com.solverix.user.activity.PersonalInfoActivity;
import com.solverix.user.activity.UserLoginActivity;
import com.solverix.util.ImageLoader;
import com.solverix.util.LocationUtil;
import com.solverix.util.NetworkUtil;
import com.solverix.util.ResultCallback;
import com.solverix.util.StringUtil;
import com.solverix.zxing.client.android.CaptureActivity;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 主页面tab页面
 *
 */
public class MyTabActivity extends Activity {
	String logTag = "MyTabActivity";
	Long lastTick = 0L;
	int counter = 0;
	/**
	 * Day-only pattern. showStepCount and refreshSteps format the current time through it and
	 * parse the result back. That gives the epoch milliseconds of today's local midnight, which is
	 * the key used to look up the day's steps.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * tab容器
	 */
	private TabHost tabHost;
	
	/**
	 * 社交tab
	 */
	private ImageView socialTabIcon;
	
	/**
	 * 主页tab
	 */
	private ImageView homeTabIcon;
	
	/**
	 * 记录tab
	 */
	private ImageView recordTabIcon;
	
	private ActionBar actionBar;
    /**
     * Created once in onCreate as a StepSensorObserver bound to this activity. It is handed to
     * each new StepSensorService that onResume builds.
     */
    private StepCounterListener stepCounterListener; 
    /**
     * Replaced on every onResume when step counting is on, and passed to StepServiceHelper.start.
     */
    private ServiceConnection serviceConnection;
    
    /**
     * 全局参数缓存
     */
    SharedPreferences prefs;
    
    /**
     * 个人信息编号
     */
	String userId;
	
	/**
	 * 步数管理对象
	 */
	StepDataManager stepDataManager;
	
	/**
	 * 进度圆环布局framelayout
	 */
	private FrameLayout stepArcLayout;
	
	/**
	 * 显示步数的布局
	 */
	private LinearLayout showStepsLayout;
	
	/**
	 * 目标号
	 */
	TextView targetText;
	
	/**
	 * 进度圆环
	 */
	ArcView stepArcView;
	
	/**
	 * 当前步数
	 */
	private TextView currentStepsText;
	
	/**
	 * Labels beside the large number. showStepCount makes exactly one of this and
	 * currentKcalStrText visible, depending on showSteps.
	 */
	private TextView currentStepStrText;
	private TextView currentKcalStrText;
	
	/**
	 * 是否显示步数，否显示卡路里
	 */
	private boolean showSteps=true;
	
	/**
	 * 锁屏提示信息
	 */
	LinearLayout lockScreenDescLayout;
	/**
	 * 解锁提示信息
	 */
	LinearLayout unlockScreenDescLayout;
	
	/**
	 * 锁屏白色圆圈层
	 */
	WhileCircleView lockWhileCircleView;
	
	/**
	 * 锁屏黑色圆圈层
	 */
	ImageView blackLockImage;
	LockRingView lockRingView;
	
	/**
	 * 开始跑步
	 */
	TextView fullScreenText;
	
	/**
	 * 显示步数
	 */
	TextView fullScreenStepText;
	
	/**
	 * 目标达成
	 */
	ImageView targetChapterImage;

	/**
	 * 步数进度分层动画
	 */
	GradientCircleView senseStepsView;
	
	/**
	 * 屏幕遮罩
	 */
	TextView screenMaskText;
	
	/**
	 * 开始跑步按钮
	 */
	private ImageView beginRunImage;
	
	/**
	 * 开始跑步的环
	 */
	WrapRingView wrapRingView;
	
	/**
	 * 锁屏的环
	 */
	WrapRingView blackWrapRingView;
	
	/**
	 * Created on demand in toggleScreenLock and set back to null right after it is released. Each
	 * new lock therefore gets a fresh wake lock object.
	 */
	PowerManager.WakeLock wakeLock;
	
	/**
	 * 屏幕亮度遮罩
	 */
	FrameLayout screenLightLayout;
	
	/**
	 * 锁屏状态
	 */
	boolean screenLocked = false;
	
	/**
	 * 屏幕灯光图片
	 */
	ImageView lightImage;
	
	/**
	 * 推送注册码
	 */
	String deviceToken;
	
	/**
	 * 推送控制对象
	 */
	com.umeng.message.i pushAgent;
	
	/**
	 * 友盟推送监听器
	 */
	private com.umeng.message.a_2 pushListener = new PushMessageListener(this);
	
	/**
	 * 标题日期文本
	 */
	private TextView homeTitleText;
	
	/**
	 * 群组菜单箭头
	 */
	private ImageView groupMoreImage;
	
	/**
	 * 群菜单弹出层
	 */
	private LinearLayout groupMenuLayout;
	/**
	 * 时间广播接收器
	 */
	private TimeTickReceiver timeTickReceiver;
	/**
	 * 是否展示标题菜单
	 */
	private boolean menuVisible = false;
	
	/**
	 * 我的tab头像
	 */
	private ImageView headImage;
	
	/**
	 * 我的tab昵称文本
	 */
	private TextView nicknameText;
	
	/**
	 * 我的tab个人信息布局
	 */
	private LinearLayout personalInfoLayout;
	
	/**
	 * 我的tab消息中心布局
	 */
	private LinearLayout msgCenterLayout;
	
	/**
	 * 我的tab设备管理布局
	 */
	private LinearLayout deviceManagerLayout;
	
	/**
	 * 我的tab步数记录布局
	 */
	private LinearLayout stepRecordLayout;
	
	/**
	 * 我的tab跑步记录布局
	 */
	private LinearLayout runRecordLayout;
	
	/**
	 * 我的tab设置布局
	 */
	private LinearLayout settingLayout;
	
	/**
	 * Wired to the same runClickListener as the target text, the step count text and the group
	 * arrow.
	 */
	private ImageView scanImage;

	/**
	 * Assigned only when the system calls onCreateOptionsMenu, so it is null before then.
	 */
	private Menu menu;
	
	/**
	 * 跑步记录加载对象
	 */
	RunHistoryLoader runHistoryLoader;
	
	/**
	 * 初始化“个人”tab信息
	 */
	private void initMeTab() {
		// Reads prefs, so it must run after onCreate has loaded them; onCreate calls this near its
		// end.
		headImage = (ImageView)findViewById(R.id.me_head_iv);
		nicknameText = (TextView)findViewById(R.id.me_nickname_tv);
		
		personalInfoLayout = (LinearLayout)findViewById(R.id.me_personal_info_ll);
		msgCenterLayout = (LinearLayout)findViewById(R.id.me_msg_center_ll);
		deviceManagerLayout = (LinearLayout)findViewById(R.id.me_device_manager_ll);
		stepRecordLayout = (LinearLayout)findViewById(R.id.me_step_record_ll);
		runRecordLayout = (LinearLayout)findViewById(R.id.me_run_record_ll);
		settingLayout = (LinearLayout)findViewById(R.id.me_setting_ll);
		
		headImage.setOnClickListener(meMenuClickListener);
		personalInfoLayout.setOnClickListener(meMenuClickListener);
		msgCenterLayout.setOnClickListener(meMenuClickListener);
		deviceManagerLayout.setOnClickListener(meMenuClickListener);
		stepRecordLayout.setOnClickListener(meMenuClickListener);
		runRecordLayout.setOnClickListener(meMenuClickListener);
		settingLayout.setOnClickListener(meMenuClickListener);
		
		// The avatar and nickname views keep their layout defaults when the cached headUrl or
		// userName is missing or empty.
		String headUrl = prefs.getString("headUrl", null);
		String userName = prefs.getString("userName", null);
		if(StringUtil.isNotEmpty(headUrl)){
			ImageLoader.load(this, headImage, headUrl, 360);
		}
		if(StringUtil.isNotEmpty(userName)){
			nicknameText.setText(userName);
		}
		
		
		// The three group-menu icons share groupMenuClickListener.
		ImageView createGroupIcon = (ImageView)findViewById(R.id.create_group_iv);
		ImageView selectGroupIcon = (ImageView)findViewById(R.id.select_group_iv);
		ImageView selectFriendIcon = (ImageView)findViewById(R.id.select_friend_iv);
		createGroupIcon.setOnClickListener(groupMenuClickListener);
		selectGroupIcon.setOnClickListener(groupMenuClickListener);
		selectFriendIcon.setOnClickListener(groupMenuClickListener);
		
		HorizontalLineView horizontalLineView = (HorizontalLineView)findViewById(R.id.split_horizontal_line);
		horizontalLineView.setLineColor(Color.rgb(120, 120, 120));
	}
	
    
    /**
     * 直接发起跑步
     */
    final void startRunning() {
		// Checks run in order: GPS, then network, then the stored userId. RunningActivity opens
		// only when all three pass; otherwise exactly one dialog is shown, and its negative button
		// just dismisses it.
		if (!LocationUtil.isGpsEnabled(MyTabActivity.this)) {
			new AlertDialog.Builder(MyTabActivity.this).setTitle(getResources().getString(R.string.confirm))
					.setMessage(getResources().getString(R.string.is_to_open_gps))
					.setPositiveButton(getResources().getString(R.string.confirm_yes), new GpsDialogListener(MyTabActivity.this))
					.setNegativeButton(getResources().getString(R.string.confirm_no), null).show();
		} else {
			try {
				// 判断网络
				if (!NetworkUtil.isNetworkAvailable(this)) {
					new AlertDialog.Builder(MyTabActivity.this)
							.setTitle(getResources().getString(R.string.confirm))
							.setMessage(getResources().getString(R.string.network_is_not_work))
							.setPositiveButton(getResources().getString(R.string.confirm_yes), new NetworkDialogConfirmListener(MyTabActivity.this))
							.setNegativeButton(getResources().getString(R.string.confirm_no), null)
							.show();
				} else {
					// A local that shadows the userId field, so this check does not update the
					// field.
					String userId = prefs.getString("userId", null);
					// 可以开始跑步
					if (StringUtil.isNotEmpty(userId)) {
						Intent showMapIntent = new Intent(this, RunningActivity.class);
						startActivity(showMapIntent);
					} else {
						// Without a userId the user chooses between LoginDialogListener and
						// LoginDialogCancelListener, which both receive this activity.
						new AlertDialog.Builder(this)
								.setTitle(getResources().getString(R.string.prompt))
								.setMessage(getResources().getString(R.string.no_login_run_remind))
								.setPositiveButton(getResources().getString(R.string.login), new LoginDialogListener(this))
								.setNegativeButton(getResources().getString(R.string.contiue), new LoginDialogCancelListener(this))
								.show();
					}
				}
			} catch (Exception ex) {
				// An exception from the network check, the prefs read or startActivity is logged
				// and swallowed, leaving the screen unchanged.
				Log.e(logTag, "" + ex);
			}
		}
	}
    
    /**
     * 初始化下方的导航
     */
	private void initTabs(){
		tabHost = (TabHost) findViewById(R.id.tabhost);
    	// setup() must come before addTab because this TabHost is found by id rather than hosted
    	// by a TabActivity.
    	tabHost.setup();
    	tabHost.setBackgroundResource(R.drawable.bottom_navigation_bg);
    	// Runs before any tab exists, while the current tab index is still -1. None of the
    	// branches that touch the still-null tab icons run, and only the group menu is hidden,
    	// which is why groupMenuLayout must be set first.
    	this.updateTabState();
    	
    	// Tabs are added in the order social, home, record, giving indices 0, 1 and 2. Both
    	// updateTabState and the setCurrentTab(1) call below rely on those numbers.
    	socialTabIcon = new ImageView(this);
    	socialTabIcon.setImageResource(R.drawable.social1);
        TabHost.TabSpec socialSpec = tabHost.newTabSpec("social");
        socialSpec.setIndicator(socialTabIcon);
        socialSpec.setContent(R.id.group_list_il);
        tabHost.addTab(socialSpec);
        
        homeTabIcon = new ImageView(this);
        homeTabIcon.setImageResource(R.drawable.home2);
        TabHost.TabSpec homeSpec = tabHost.newTabSpec("home");
        homeSpec.setIndicator(homeTabIcon);
        homeSpec.setContent(R.id.main_il);
        tabHost.addTab(homeSpec);
        
        recordTabIcon = new ImageView(this);
        recordTabIcon.setImageResource(R.drawable.me1);
        TabHost.TabSpec recordSpec = tabHost.newTabSpec("record");
        recordSpec.setIndicator(recordTabIcon);
        recordSpec.setContent(R.id.run_report_il);
        tabHost.addTab(recordSpec);
        // Attached only after all three tabs exist, so the automatic selection of the first added
        // tab does not reach it. The setCurrentTab(1) call below switches to the home tab with the
        // listener in place.
        tabHost.setOnTabChangedListener(tabChangeListener);
        
        //设置默认tab
        tabHost.setCurrentTab(1);
	}
	
	/**
	 * tab变换监听器
	 */
	private TabHost.OnTabChangeListener tabChangeListener = new TabChangeListener(this);
	
	/**
	 * Login here is judged by a non-empty JSESSIONID value in prefs, not by userId. When it is
	 * missing, UserLoginActivity is opened without stopping the caller's remaining work.
	 */
	private void requireLogin(){
		String userId = prefs.getString("JSESSIONID", null);
        if(StringUtil.isEmpty(userId)){
        	Intent loginIntent = new Intent(this, UserLoginActivity.class);
        	startActivity(loginIntent);
        }
	}
	
	/**
	 * 切换屏幕状态
	 */
	final synchronized void toggleScreenLock(){
        // Each call flips the state. Locking acquires a dim wake lock with ON_AFTER_RELEASE and
        // stores the system brightness in savedBrightness, or 255 if the setting is absent.
        // Unlocking releases the wake lock and drops the reference.
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);//获取电源管理器对象
        if(wakeLock==null){
        	//保持屏幕常亮
        	wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "DPA");
        };
        if(wakeLock!=null&&!screenLocked){
        	savedBrightness = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);  //获取系统亮度
        	wakeLock.acquire();
        	screenLocked = true;
        }else if(wakeLock!=null&& screenLocked){
        	wakeLock.release();
        	wakeLock = null;
        	screenLocked = false;
        }
        
    	
    	//启动渐变动画
    	AlphaAnimation animation = new AlphaAnimation(1, 0);
    	animation.setDuration(1000);	
		animation.setAnimationListener(new AnimationEndListener(this));
		if(screenLocked){
			lockScreenDescLayout.setVisibility(View.VISIBLE);
			lockScreenDescLayout.startAnimation(animation);
		}else{
			unlockScreenDescLayout.setVisibility(View.VISIBLE);
			unlockScreenDescLayout.startAnimation(animation);
		}
	}
	
	/**
	 * 更改tab图标
	 */
	final void updateTabState(){
		// Every call first hides the group menu and clears menuVisible, whichever tab is selected.
		try{
			//隐藏群菜单
	        this.groupMenuLayout.setVisibility(View.INVISIBLE);
	        this.menuVisible = false;
	        // Social tab: requires a session, then swaps the icons. The RunHistoryLoader is
	        // created only on the first visit and is given runHandler.
	        if(tabHost.getCurrentTab()==0){
	        	this.requireLogin();
	    		this.socialTabIcon.setImageResource(R.drawable.social2);
	        	this.homeTabIcon.setImageResource(R.drawable.home1);
	        	this.recordTabIcon.setImageResource(R.drawable.me1);
	        	
	        	if(this.runHistoryLoader==null){
	        		this.runHistoryLoader = new RunHistoryLoader(MyTabActivity.this, this.runHandler);
	        	}
	        }else if(tabHost.getCurrentTab()==1){
	        	this.socialTabIcon.setImageResource(R.drawable.social1);
	    		this.homeTabIcon.setImageResource(R.drawable.home2);
	        	this.recordTabIcon.setImageResource(R.drawable.me1);
	        	
	        	// Home tab: rereads the userId field from prefs. A StepSyncThread starts only when
	        	// the network is up and either userId or deviceNumber is stored; offline, or with
	        	// neither value stored, nothing is synced.
	        	String deviceNumber = prefs.getString("deviceNumber", null);
	        	userId = prefs.getString("userId", null);
	        	boolean netAvailble = NetworkUtil.isNetworkAvailable(this);
	        	
	        	if(netAvailble&&(StringUtil.isNotEmpty(userId)||StringUtil.isNotEmpty(deviceNumber))){
	        		StepSyncThread syncThread = new StepSyncThread(MyTabActivity.this);
	        		syncThread.start();
	        	}
	        }else if(tabHost.getCurrentTab()==2){
	        	this.requireLogin();
	        	this.socialTabIcon.setImageResource(R.drawable.social1);
	        	this.homeTabIcon.setImageResource(R.drawable.home1);
	        	this.recordTabIcon.setImageResource(R.drawable.me2);
	        }
		}catch(Exception ex){
			Log.e(logTag, ""+ex);
		}
		
	}
	
	/**
	 * 服务端调用处理器
	 */
	private ResultCallback resultCallback = new ServerResultHandler(this);
	
	/**
	 * 群组标题菜单的处理事件
	 */
	private View.OnClickListener groupMenuClickListener = new GroupMenuClickListener(this);
	
	/**
	 * 进入个人中心的菜单项
	 */
	private View.OnClickListener meMenuClickListener = new MeMenuClickListener(this);
	
	/**
	 * 直接启动跑步监听器
	 */
	private View.OnClickListener extraClickListener = new ExtraClickListener(this);
	
	/**
	 * prefs and groupMenuLayout must be set before initTabs. Selecting the home tab there calls
	 * updateTabState, which reads prefs and hides groupMenuLayout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		prefs = this.getSharedPreferences("solverix", Context.MODE_PRIVATE);
		setContentView(R.layout.home_tab);
        this.groupMenuLayout = (LinearLayout)this.findViewById(R.id.group_menu_ll);
    	this.initTabs();
    	
		actionBar = getActionBar();
        actionBar.hide();
        // Must be set before loadUser below, and before onResume calls refreshSteps, which reads
        // it.
        stepDataManager = StepDataManager.getInstance(this);
        
        //初始化友盟推送参数
		pushAgent = com.umeng.message.i.a(this);
		if(!pushAgent.b()){
			pushAgent.a(PushIntentService.class);
			pushAgent.a(); 
	    }
		pushAgent.h();
		deviceToken = com.umeng.message.w.e(this);
		
		com.f.a.a_2.a((Context) this);
    	
    	//判断是否初始化当前客户端id
        this.userId = prefs.getString("userId", null);
		// loadUser runs only here, and only for a stored non-empty id.
		if(StringUtil.isNotEmpty(userId)){
			//加载当前用户记录
			stepDataManager.loadUser(userId);
		}
		//初始化进度圆环布局
		this.stepArcLayout = (FrameLayout)this.findViewById(R.id.step_arc_fl);
		LinearLayout.LayoutParams arcLayoutParam = (LinearLayout.LayoutParams)stepArcLayout.getLayoutParams();
		Display display = this.getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		// The ring area is square, with both sides 70% of the screen width truncated to int. For
		// example, a 720-pixel-wide display gives about 504 pixels per side.
		arcLayoutParam.width = (int)(0.7*screenWidth);
		arcLayoutParam.height = (int)(0.7*screenWidth);
		stepArcLayout.setLayoutParams(arcLayoutParam);
		//初始化进度弧
		this.stepArcView = (ArcView)this.findViewById(R.id.progess_av);
		//初始化步数显示布局
		showStepsLayout = (LinearLayout)this.findViewById(R.id.show_steps_ll);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)showStepsLayout.getLayoutParams();
		// The top margin uses integer math, so a 1280-pixel-tall screen gives 1280*3/15 = 256
		// pixels. The black lock layout below uses the same offset plus 240 pixels.
		layoutParams.setMargins(0, screenHeight*3/15, 0, 0);
		showStepsLayout.setLayoutParams(layoutParams);
		//初始化当前步数布局
		currentStepsText = (TextView)this.findViewById(R.id.current_steps_tv);
		RelativeLayout.LayoutParams currentStepsLayoutParams = (RelativeLayout.LayoutParams)currentStepsText.getLayoutParams();
		//初始化锁屏黑色布局
		RelativeLayout blackScreenLayout = (RelativeLayout)this.findViewById(R.id.black_screen_rl);
		android.widget.FrameLayout.LayoutParams blackScreenLayoutParams = (android.widget.FrameLayout.LayoutParams)blackScreenLayout.getLayoutParams();
		blackScreenLayoutParams.setMargins(0, screenHeight*3/15+240, 0, 0);
		blackScreenLayout.setLayoutParams(blackScreenLayoutParams);
		
		ImageView addImageView = new ImageView(this);
		addImageView.setImageResource(R.drawable.add);
		addImageView.setId(1000);
		addImageView.setOnClickListener(new FullScreenClickListener(this));
		
		this.targetText = (TextView)this.findViewById(R.id.target_tv);
		this.targetText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		// targetText, currentStepsText, scanImage and groupMoreImage all share runClickListener.
		this.targetText.setOnClickListener(runClickListener);
		this.targetText.setTypeface(Typeface.DEFAULT_BOLD);
		
		this.currentStepsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 70);
		this.currentStepsText.setOnClickListener(runClickListener);
		this.currentStepsText.setTypeface(Typeface.DEFAULT_BOLD);
		
		this.currentStepsText.getPaint().setFakeBoldText(true);
		
		
		this.screenMaskText = (TextView)this.findViewById(R.id.screen_mask_tv);
		this.beginRunImage = (ImageView)this.findViewById(R.id.begin_run_iv);
		this.beginRunImage.setOnTouchListener(beginRunTouchListener);
		this.screenMaskText.setOnTouchListener(new ScreenMaskTouchListener(this));
		this.senseStepsView = (GradientCircleView)this.findViewById(R.id.sense_steps_change_cv);
		// Starts fully transparent, so it is invisible but still takes its place in the layout.
		this.senseStepsView.setAlpha(0);
		this.stepCounterListener = new StepSensorObserver(this);
		
        this.wrapRingView = (WrapRingView)this.findViewById(R.id.wrap_ring_view);
        // Each ring gets its own RingCallbackImpl instance, both bound to this activity.
        this.wrapRingView.setRingCallback(new RingCallbackImpl(this));
        
        this.blackWrapRingView = (WrapRingView)this.findViewById(R.id.black_wrap_ring_view);
        this.blackWrapRingView.setRingCallback(new RingCallbackImpl(this));
        
        this.screenLightLayout = (FrameLayout)this.findViewById(R.id.screen_light_fl);
        this.currentStepStrText = (TextView)this.findViewById(R.id.current_step_str_tv);
        this.currentStepStrText.setTypeface(Typeface.DEFAULT_BOLD);
        
        this.currentKcalStrText = (TextView)this.findViewById(R.id.current_kcal_str_tv);
        this.currentKcalStrText.setTypeface(Typeface.DEFAULT_BOLD);
        
        this.lockScreenDescLayout = (LinearLayout)this.findViewById(R.id.lock_screen_desc_ll);
        this.unlockScreenDescLayout = (LinearLayout)this.findViewById(R.id.unlock_screen_desc_ll);
        
        this.lockWhileCircleView = (WhileCircleView)this.findViewById(R.id.lock_while_circle_view);
        this.blackLockImage = (ImageView)this.findViewById(R.id.black_lock_iv);
        this.lockRingView = (LockRingView)this.findViewById(R.id.lock_ring_view);
        
        this.fullScreenText = (TextView)this.findViewById(R.id.full_screen_tv);
        this.fullScreenStepText = (TextView)this.findViewById(R.id.full_screen_step_tv);
        
        this.targetChapterImage = (ImageView)this.findViewById(R.id.target_chapter_iv);
        
        this.scanImage = (ImageView)this.findViewById(R.id.scan_iv);
        scanImage.setOnClickListener(runClickListener);
        
        //标题
        this.homeTitleText = (TextView)this.findViewById(R.id.home_title_tv);
        
        //点击触发
        this.groupMoreImage = (ImageView)this.findViewById(R.id.group_more_iv);
        this.groupMoreImage.setOnClickListener(runClickListener);
        
        // Runs after prefs are loaded at the top of onCreate, which initMeTab depends on.
        this.initMeTab();
        
        //注册时间广播接收器
        IntentFilter tickFilter = new IntentFilter("android.intent.action.TIME_TICK");
        this.timeTickReceiver = new TimeTickReceiver();
        this.registerReceiver(timeTickReceiver, tickFilter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home_menu, menu);
		// Keeps the inflated menu in the menu field; returning true lets the system show it.
		this.menu = menu;
		return true;
	}
	
	/**
	 * Unregisters the tick receiver and clears the loaded run records so neither outlives the
	 * screen.
	 */
	@Override
	protected void onDestroy(){
		// Pairs with the registration in onCreate; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		this.unregisterReceiver(this.timeTickReceiver);
		super.onDestroy();
		//释放跑步记录占用的内存
		if(this.runHistoryLoader!=null&&this.runHistoryLoader.records!=null){
			this.runHistoryLoader.records.clear();
		}
	}

	/**
	 * 显示步数
	 * @param stepCount 当前步数
	 */
	public void showStepCount(Integer stepCount){
		try{
			// A null count means the day's total is read from storage, keyed by today's midnight
			// and the userId field. When there is no record for today, 0 is shown.
			if(stepCount==null){
				int currentStep = 0;
				StepRecord stepRecord = this.stepDataManager.getStepRecord(dateFormat.parse(dateFormat.format(new Date())).getTime(), this.userId);
				if(stepRecord!=null){
					currentStep = stepRecord.getSteps();
				}
				stepCount = currentStep;
			}
			
			if(showSteps){
				currentStepsText.setText(""+stepCount);
				this.currentStepStrText.setVisibility(View.VISIBLE);
				this.currentKcalStrText.setVisibility(View.INVISIBLE);
			}else{
				DecimalFormat df = new DecimalFormat("#");
				// Calorie mode shows stepCount*0.06 rounded to a whole number by the "#" pattern.
				// For example, 8000 steps shows 480 and 1234 steps (74.04) shows 74.
				currentStepsText.setText(df.format(stepCount*0.06));
				this.currentStepStrText.setVisibility(View.INVISIBLE);
				this.currentKcalStrText.setVisibility(View.VISIBLE);
			}
			
		}catch(Exception ex){
			// A failed date parse or lookup is logged, and the views keep their previous text.
			Log.i(logTag, ""+ex);
		}
	}
	/**
	 * Holds 80 until toggleScreenLock stores the system brightness at lock time.
	 */
	int savedBrightness = 80;
	
	/**
	 * Writes bright to the system setting and reads it back. It then applies the value divided by
	 * 255 to this window only when the result lies in (0, 1]. For example, 128 gives about 0.502,
	 * while 0 or a failed read of -1 leaves the window brightness unchanged.
	 */
	public  void setScreenBrightness(int bright){  
        android.provider.Settings.System.putInt(this.getContentResolver(),   
                android.provider.Settings.System.SCREEN_BRIGHTNESS , bright);  
        	int curBrightnessValue = Settings.System.getInt(  
                this.getContentResolver(),  
                Settings.System.SCREEN_BRIGHTNESS, -1);  
        WindowManager.LayoutParams lp = getWindow().getAttributes();  
        float tmpFloat = (float) curBrightnessValue / 255;  
        if (tmpFloat > 0 && tmpFloat <= 1) {  
        	lp.screenBrightness = tmpFloat;  
        }  
        getWindow().setAttributes(lp);  
    }
	
	/**
	 * 屏幕遮罩监听器
	 */
	private View.OnClickListener screenMaskClickListener = new ScreenMaskClickListener(this);
	
 	/**
	 * 跑步按钮触摸事件
	 */
	private View.OnTouchListener beginRunTouchListener = new BeginRunTouchListener(this);
	
	/**
	 * 事务处理器，记录与服务端的同步结果
	 */
	Handler deviceSyncHandler = new DeviceSyncHandler(this);
	
	/**
	 * 记录跑步数据更改进跑步主界面
	 */
	private Handler runHandler = new RunHandler(this);
	
	
	/**
	 * 正常位置场景时监听器
	 */
	private View.OnClickListener runClickListener = new RunClickListener(this);
	
	/**
	 * 更新步数的操作
	 */
	Handler stepHandler = new StepUpdateHandler(this);
	
	@Override  
	protected void onPause() {  
	    super.onPause();
	    
	    // isRunStep defaults to true, so the service is stopped unless that preference is
	    // explicitly false. This matches the start condition in onResume.
	    if(prefs.getBoolean("isRunStep", true)){
	    	StepServiceHelper.stop(this, prefs, null);
	    }
		
		MobclickAgent.onPause(this);

		com.f.a.a_2.b(this);
	    
	    //隐藏群菜单
        this.groupMenuLayout.setVisibility(View.INVISIBLE);
        this.menuVisible = false;
	} 
	
	/**
	 * 当前暂停状态
	 */
	private boolean pendingRefresh = false;
	
	private int resumeCount = 0;
	
	
	
	@Override  
	protected void onResume() {  
	    super.onResume();
	    // Both values are reset on every resume.
	    this.pendingRefresh = false;
	    this.resumeCount = 0;
	    //初始化步数
	    this.refreshSteps();
	    try{
	    	//判断网络
	    	if(NetworkUtil.isNetworkAvailable(this)){
	        	// Sync results come back through deviceSyncHandler.
	        	ServerStepSyncer itemSyncer = new ServerStepSyncer(this, this.deviceSyncHandler);
	        	itemSyncer.sync();
	        }
		    
	    }catch(Exception ex){
	    	Log.e(logTag, ""+ex);
	    }
	    
	    //重新统计步数
	    if(prefs.getBoolean("isRunStep", true)){
	    	// A new StepSensorService wrapping the shared stepCounterListener is built on each
	    	// resume and kept in serviceConnection.
	    	serviceConnection = new StepSensorService(this.stepCounterListener);
	    	StepServiceHelper.start(this, prefs, serviceConnection);
	    }
		
	    
		MobclickAgent.onResume(this);
		com.f.a.a_2.a(this);
		//判断是否已经登陆，没有则跳转到主页
		String userId = prefs.getString("JSESSIONID", null);
        // Without a session the home tab is selected, so a social or personal tab chosen earlier
        // is not left showing.
        if(StringUtil.isEmpty(userId)){
        	//设置为主页tab
        	this.tabHost.setCurrentTab(1);
        }
        // Coordinates are passed as decimal strings; with no last known location, no thread is
        // started.
        Location result = LocationUtil.getLastLocation(this);
        if(result!=null){
        	LocationPostThread locationPostThread = new LocationPostThread(this, result.getLatitude()+"", result.getLongitude()+"");
        	locationPostThread.start();
        }        
	}
	
	@Override
	protected void onStart(){
		super.onStart();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// While locked, every touch that reaches the activity is consumed and ignored.
		if(this.screenLocked){
			return true;
		}else{
			return super.onTouchEvent(event);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// result starts true, so locked back, home and menu presses are reported as handled and do
		// nothing. An unlocked back press opens the launcher instead of finishing this activity,
		// so the activity stays alive.
		boolean result = true;
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(!this.screenLocked){
				Intent home = new Intent(Intent.ACTION_MAIN);   
				home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
				home.addCategory(Intent.CATEGORY_HOME);   
				startActivity(home);   
			}
		}else if(keyCode==KeyEvent.KEYCODE_HOME){
			if(this.screenLocked){
				//什么都不做 
			}else{
				result = super.onKeyDown(keyCode, event);
			}
		}else if(keyCode==KeyEvent.KEYCODE_MENU){
			if(this.screenLocked){
				//什么都不做 
			}else{
				result = super.onKeyDown(keyCode, event);
			}
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * 刷新目标步数与当前步数显示
	 */
	public void refreshSteps() {
		try {
			// 获取目标步数
			String targetSteps = prefs.getString("targetSteps", null);
			// A missing target falls back to 5000 steps. A non-numeric stored target makes
			// parseInt throw after both texts are set, leaving the ring and the goal badge
			// un-updated.
			if (targetSteps == null) {
				targetSteps = "5000";
			}
			// 设置目标步数
			// 目标
			this.targetText.setText(this.getResources().getString(R.string.target) + targetSteps + this.getResources().getString(R.string.step));// 目标5000步
			int stepCount = stepDataManager.getStepCount(dateFormat.parse(dateFormat.format(new Date())).getTime(), this.userId);
			// 设置当前步数
			this.currentStepsText.setText("" + stepCount);
			// 设置圆环
			this.stepArcView.setTarget(Integer.parseInt(targetSteps));
			this.stepArcView.setProgress(stepCount);
			this.stepArcView.postInvalidate();
			// The goal badge shows once the count reaches the target: 5000 of 5000 shows it, 4999
			// hides it.
			if (targetSteps != null && stepCount >= Integer.parseInt(targetSteps)) {
				this.targetChapterImage.setVisibility(View.VISIBLE);
			} else {
				this.targetChapterImage.setVisibility(View.INVISIBLE);// 目标完成图标隐藏
			}
		} catch (Exception ex) {
			Log.e(logTag, "" + ex);
		}
	}

	/**
	 * 菜单事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		// Every item except scan checks the userId field set in onCreate or updateTabState. With a
		// non-empty id it opens its screen; otherwise it opens UserLoginActivity.
		switch (item.getItemId()) {
		// 用户图标
		case android.R.id.home:
			if (StringUtil.isNotEmpty(userId)) {
				intent = new Intent(MyTabActivity.this, PersonalInfoActivity.class);
				intent.putExtra("userId", userId);
			} else {
				intent = new Intent(MyTabActivity.this, UserLoginActivity.class);
			}
			break;
		case R.id.create_group_item:
			if (StringUtil.isNotEmpty(userId)) {
				intent = new Intent(MyTabActivity.this, GroupCreateActivity.class);
			} else {
				intent = new Intent(MyTabActivity.this, UserLoginActivity.class);
			}
			break;
		case R.id.select_group_item:
			if (StringUtil.isNotEmpty(userId)) {
				intent = new Intent(MyTabActivity.this, GroupSelectActivity.class);
			} else {
				intent = new Intent(MyTabActivity.this, UserLoginActivity.class);
			}
			break;
		case R.id.select_friend_item:
			if (StringUtil.isNotEmpty(userId)) {
				intent = new Intent(MyTabActivity.this, FriendSelectActivity.class);
			} else {
				intent = new Intent(MyTabActivity.this, UserLoginActivity.class);
			}
			break;
		// Started for a result with request code 0, so the generic startActivity below skips this
		// item.
		case R.id.scan_button:
			intent = new Intent(this, CaptureActivity.class);
			this.startActivityForResult(intent, 0);
			break;
		case R.id.message_center_item:
			if (StringUtil.isNotEmpty(userId)) {
				intent = new Intent(MyTabActivity.this, MessageCenterListActivity.class);
			} else {
				intent = new Intent(MyTabActivity.this, UserLoginActivity.class);
			}
			break;
		case R.id.setting_item:
			// 判断用户是否已经登陆
			if (StringUtil.isNotEmpty(userId)) {
				intent = new Intent(MyTabActivity.this, SettingActivity.class);
			} else {
				intent = new Intent(MyTabActivity.this, UserLoginActivity.class);
			}
			break;
		case R.id.device_manager_item:
			if (StringUtil.isNotEmpty(userId)) {
				intent = new Intent(MyTabActivity.this, DeviceBindedListActivity.class);
			} else {
				intent = new Intent(MyTabActivity.this, UserLoginActivity.class);
			}
			break;
		case R.id.record_item:
			// 判断用户是否已经登陆
			if (StringUtil.isNotEmpty(userId)) {
				intent = new Intent(MyTabActivity.this, RecordListActivity.class);
			} else {
				intent = new Intent(MyTabActivity.this, UserLoginActivity.class);
			}
			break;
		}

		if (intent != null && R.id.scan_button != item.getItemId()) {
			startActivity(intent);
		}

		// Every item, handled or not, is also passed to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}
}
