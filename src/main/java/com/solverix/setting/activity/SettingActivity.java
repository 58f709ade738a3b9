/*
 * Shows the settings screen, with a login or sign-out button, four on/off switches and rows that
 * open other screens. The user counts as logged in when both userId and JSESSIONID are stored in
 * the shared preferences; only then does onCreate start initThread, which loads the four flags
 * from the server and hands them to the handler to set the switches. Each switch change builds a
 * parameter list on the main thread and starts a saveThread that sends it; any reply carrying
 * datas goes through the same handler path and resets all four switches. Sign-out runs on its own
 * thread. Once the server answers with a resultCode, the handler removes the stored login keys and
 * opens the login screen.
 */
package com.solverix.setting.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;

import com.solverix.R;
import com.solverix.setting.view.WiperSwitchView;
import com.solverix.user.activity.UserEditActivity;
import com.solverix.user.activity.UserLoginActivity;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 系统设置界面，用于显示用户的一些初始信息及设置一些选项
 * SettingActivity
 */
public class SettingActivity extends Activity implements WiperSwitchView.OnChangedListener{
	
	private final String TAG = "SettingActivity";
	private ActionBar actionBar;
	private Button loginBtn; // 登陆/注销按钮
	private SharedPreferences shared;
	
	/**
	 * This is set only in onCreate from the stored keys and never changed afterwards; it decides
	 * what a click on the login button does.
	 */
	private boolean isLogin = false; // 判断当前状态，true：已登录，false：未登录
	
	private TableRow aboutTr; // “关于”项目标行
	private TableRow userEditTr; // “修改个人信息”项目标行
	private TableRow feedbackTr; // “意见反馈”项目标行
	
	private WiperSwitchView newMsgSwitch; // 开关：消息提示
	private WiperSwitchView peekRankSwitch; // 开关：步数排名
	private WiperSwitchView authFriendSwitch; // 开关：加好友验证
	private WiperSwitchView authGroupSwitch; // 开关：加圈子验证
	
	/**
	 * 重写方法
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.setting); // 设置显示样式
		
		actionBar = getActionBar(); // 设置标题栏
		actionBar.setHomeButtonEnabled(false); // 设置左上角按钮为不可用
		actionBar.setDisplayHomeAsUpEnabled(true); // 设置返回箭头
		actionBar.setDisplayShowHomeEnabled(false); // 设置菜单栏左上角显示图标为不可见
		// 设置标题栏背景色
		actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		
		loginBtn = (Button) findViewById(R.id.login_or_out_btn); // 登陆/注销按钮获取
		loginBtn.setOnClickListener(loginClickListener); // 添加登陆/注销按钮点击监听
		
		shared = getSharedPreferences("solverix", Context.MODE_PRIVATE);
		
		// Both keys must be non-empty, so a stored userId without JSESSIONID still counts as
		// logged out and shows the login button.
		if (StringUtils.isNotEmpty(shared.getString("userId", null)) && StringUtils.isNotEmpty(shared.getString("JSESSIONID", null))) { // 已处于登陆状态，显示注销按钮并加载设置信息
			isLogin = true;
			loginBtn.setText(getResources().getString(R.string.login_out));
			loginBtn.setBackgroundResource(R.drawable.login_out_setting);
			// initThread is a single Thread object built with the activity, so it can be started
			// only this once per instance.
			initThread.start();
		}else{ // 未登录，显示登陆按钮
			loginBtn.setText(getResources().getString(R.string.login));
			loginBtn.setBackgroundResource(R.drawable.login_setting);
		}
		
		aboutTr = (TableRow) findViewById(R.id.about_tr); // 获取“关于”项目标行
		aboutTr.setOnClickListener(settingClickListener); // 添加“关于”项目标行点击监听
		
		userEditTr = (TableRow) findViewById(R.id.user_edit_tr); // 获取“修改个人信息”项目标行
		userEditTr.setOnClickListener(settingClickListener); // 添加“修改个人信息”项目标行点击监听
		
		feedbackTr = (TableRow) findViewById(R.id.feedback_tr); // 获取“意见反馈”项目标行
		feedbackTr.setOnClickListener(settingClickListener); // 添加“意见反馈”项目标行点击监听
		
		/**
		 * 获取开关控件对象
		 */
		newMsgSwitch = (WiperSwitchView) findViewById(R.id.wiperSwitch1);
		// The activity itself handles all four switches and tells them apart by view id in
		// OnChanged.
		newMsgSwitch.setOnChangedListener(this);
		peekRankSwitch = (WiperSwitchView) findViewById(R.id.wiperSwitch2);
		peekRankSwitch.setOnChangedListener(this);
		authFriendSwitch = (WiperSwitchView) findViewById(R.id.wiperSwitch3);
		authFriendSwitch.setOnChangedListener(this);
		authGroupSwitch = (WiperSwitchView) findViewById(R.id.wiperSwitch4);
		authGroupSwitch.setOnChangedListener(this);
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * 登陆/注销按钮点击监听
	 */
	private View.OnClickListener loginClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// A second click before the reply arrives starts another sign-out request, since
			// isLogin stays true.
			if (isLogin) {
				new SignOutThread().start(); // 发送注销请求至服务器
			}else{
				// 跳转至用户登陆界面
				Intent intent = new Intent(SettingActivity.this, UserLoginActivity.class);
				startActivity(intent);
			}
		}
	};
	
	/**
	 * 页面所有的开关监听事件
	 */
	@Override
	public void OnChanged(WiperSwitchView wiperSwitch, boolean checkState) {
		// With no stored userId, the change stays on screen only and nothing is sent.
		String userId = shared.getString("userId", null);
		
		if (StringUtils.isNotEmpty(userId)) { // 添加userId
			// params is a new list per change, which the saveThread started below keeps. So each
			// request carries userId plus only the flag that changed, as "1" or "0". An unlisted
			// id sends userId alone.
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userId", userId));
			
			// For example, switching wiperSwitch3 off sends only userId and isAuthFriend with the
			// value "0".
			switch (wiperSwitch.getId()) {
			case R.id.wiperSwitch1: // 添加消息提示状态
				params.add(new BasicNameValuePair("isMsgRemind", checkState ? "1" : "0"));
				break;
			case R.id.wiperSwitch2: // 添加步数排名状态
				params.add(new BasicNameValuePair("isStepsPeek", checkState ? "1" : "0"));
				break;
			case R.id.wiperSwitch3: // 添加加好友验证状态
				params.add(new BasicNameValuePair("isAuthFriend", checkState ? "1" : "0"));
				break;
			case R.id.wiperSwitch4: // 添加加圈子验证状态
				params.add(new BasicNameValuePair("isAuthGroup", checkState ? "1" : "0"));
				break;
			}
			
			new saveThread().start();
		}
	}
	
	/**
	 * 页面所有的开关更改信息请求发送线程
	 */
	private class saveThread extends Thread implements Runnable{
		// 本次开关的参数，后来的开关不会改动它
		private List<NameValuePair> params = SettingActivity.this.params;
		@Override
		public void run() {
			try {
				// userId is read again on the worker thread; if it was removed in between, for
				// example by sign-out, no request goes out.
				String userId = shared.getString("userId", null);
				if(StringUtils.isNotEmpty(userId)){
					JSONObject json = NetworkUtils.requestUrlByGet(params, "/user/settingUserInfo", shared);
					// Only a reply with a non-null datas object reaches the handler, which then
					// reads all four flags from it and sets every switch, not just the one that
					// changed.
					if (!json.isNull("datas")) {
						JSONObject jsonO = json.getJSONObject("datas");
						
						Message msg = new Message();
						msg.what = 0;
						Bundle data = new Bundle();
						data.putString("json", jsonO.toString());
						msg.setData(data);
						handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
		}
	}
	
	/**
	 * 页面初始化加载数据子线程，请求服务器，向服务器获取该用户个人初始化信息
	 */
	Thread initThread = new Thread(new Runnable() {
		
		@Override
		public void run() { 
			try {
				String userId = shared.getString("userId", null);
				if(StringUtils.isNotEmpty(userId)){
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", userId));
					
					// 准备发送文本数据
					JSONObject json = NetworkUtils.requestUrlByGet(params, "/user/toSettingUserInfo", shared);
					
					// The reply has the same shape as saveThread's, so both share handler case 0;
					// a reply without datas leaves the switches as laid out.
					if (!json.isNull("datas")) {
						JSONObject jsonO = json.getJSONObject("datas");
						
						Message msg = new Message();
						msg.what = 0;
						Bundle data = new Bundle();
						data.putString("json", jsonO.toString());
						msg.setData(data);
						handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
		}
	});
	
	/**
	 * 处理子线程的返回数据，对返回数据进行解析
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			
			switch (msg.what) {
			case 0:
				try {
					JSONObject json = new JSONObject(data.getString("json"));
					// All four getBoolean calls run before any switch is set. So a missing key, or
					// a value that is neither a boolean nor "true"/"false" text, throws and leaves
					// every switch unchanged.
					boolean isMsgRemind = json.getBoolean("isMsgRemind");
					boolean isStepsPeek = json.getBoolean("isStepsPeek");
					boolean isAuthFriend = json.getBoolean("isAuthFriend");
					boolean isAuthGroup = json.getBoolean("isAuthGroup");
					
					newMsgSwitch.setChecked(isMsgRemind);
					peekRankSwitch.setChecked(isStepsPeek);
					authFriendSwitch.setChecked(isAuthFriend);
					authGroupSwitch.setChecked(isAuthGroup);
					
					// This asks each switch to redraw so that its new checked state is shown.
					newMsgSwitch.postInvalidate();
					peekRankSwitch.postInvalidate();
					authFriendSwitch.postInvalidate();
					authGroupSwitch.postInvalidate();
				} catch (Exception e) {
					Log.e(TAG, "" + e);
				}
				break;
				
			case 1: {
				// This case is reached for any sign-out reply that carried a resultCode, whatever
				// its value. The six stored keys, including the saved password, are removed in one
				// commit before the login screen opens.
				SharedPreferences.Editor editor = shared.edit();
				editor.remove("userId");
				editor.remove("JSESSIONID");
				editor.remove("email");
				editor.remove("phoneNumber");
				editor.remove("loginName");
				editor.remove("password");
				// commit writes the change before returning, so the removal is complete before
				// startActivity runs.
				editor.commit();
				
				// 跳转至用户登陆界面
				Intent intent = new Intent(SettingActivity.this, UserLoginActivity.class);
				startActivity(intent);
			}
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * The latest switch change's list: OnChanged makes and fills it on the main thread, and the
	 * saveThread started next keeps it for its request.
	 */
	List<NameValuePair> params = new ArrayList<NameValuePair>();
	/**
	 * 重写方法，如果actionBar使用向上返回时，需要监听该方法的点击
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: 
			// The up arrow finishes this screen instead of starting a parent screen.
			SettingActivity.this.finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 用户注销，向服务器发送注销请求
	 *
	 */
	private class SignOutThread extends Thread implements Runnable{
		@Override
		public void run() {
			try {
				String userId = shared.getString("userId", null);
				
				if(StringUtils.isNotEmpty(userId)){
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", userId));
					
					JSONObject json = NetworkUtils.requestUrlByGet(params, "/user/userSignOut", shared);
					
					// A reply without resultCode, or any exception, leaves the stored login and
					// this screen as they are.
					if(!json.isNull("resultCode")){
						String resultCode = json.getString("resultCode");
						Message msg = new Message();
						msg.what = 1;
						Bundle data = new Bundle();
						data.putString("resultCode", resultCode);
						msg.setData(data);
						handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
		}
	}
	
	/**
	 * 设置项menu的点击响应函数
	 */
	private View.OnClickListener settingClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = null;
			
			// Any other view id leaves intent null, and nothing starts.
			switch (v.getId()) {
			case R.id.user_edit_tr: // 跳转至修改个人信息页面
				intent = new Intent(SettingActivity.this, UserEditActivity.class);
				break;
			case R.id.about_tr: // 跳转至关于页面
				intent = new Intent(SettingActivity.this, AboutActivity.class);
				break;
			case R.id.feedback_tr: // 跳转至意见反馈页面
				intent = new Intent(SettingActivity.this, FeedbackActivity.class);
				break;
			}
			
			if (intent != null) {
				startActivity(intent);
			}
		}
	};
	
}
