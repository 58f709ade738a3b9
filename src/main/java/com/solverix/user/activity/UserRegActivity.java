/*
 * Registers a new account either by phone number with an SMS code or by email, chosen with two tab
 * buttons that swap which input panel is visible. Each register button checks its fields on the
 * main thread, stops at the first failing rule with a toast, and then calls userReg, which posts
 * the form from a worker thread. The SMS button makes a similar round trip to a separate endpoint,
 * and veriHandler handles its reply. regHandler uses the message's what value (1 phone, 0 email)
 * to read the reply. On success it saves the account fields into the "solverix" preferences, where
 * the nickname screen later reads userId, and then opens RunActivity.
 */
package com.solverix.user.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solverix.R;
import com.solverix.device.activity.RunActivity;
import com.solverix.util.EmailUtils;
import com.solverix.util.MobileUtils;
import com.solverix.util.NetworkUtils;
import com.solverix.util.PhoneUtils;
import com.solverix.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 用户注册activity
 */
public class UserRegActivity extends Activity {
	
	private final String tag = "UserRegActivity";
	private LinearLayout phoneRegPanel;
	private LinearLayout emailRegPanel;
	private Button phoneNumberTab;
	private Button emailTab;
	private ActionBar actionBar;
	/**
	 * Supplies "deviceNumber" for the request, and receives the returned account fields and token
	 * after a successful registration.
	 */
	private SharedPreferences sp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.actionBar = this.getActionBar();
		this.actionBar.setHomeButtonEnabled(false);
		this.actionBar.setDisplayHomeAsUpEnabled(true);
		this.actionBar.setDisplayShowHomeEnabled(false);
		this.actionBar.setBackgroundDrawable(this.getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		this.setContentView(R.layout.user_reg);
		this.sp = this.getSharedPreferences("solverix", Context.MODE_PRIVATE);
		this.phoneRegPanel = (LinearLayout) this.findViewById(R.id.phone_reg_panel);
		this.emailRegPanel = (LinearLayout) this.findViewById(R.id.email_reg_panel);
		this.phoneNumberTab = (Button) this.findViewById(R.id.phone_number_tab_btn);
		this.phoneNumberTab.setOnClickListener(tabSwitchListener);
		this.emailTab = (Button) this.findViewById(R.id.email_tab_btn);
		this.emailTab.setOnClickListener(tabSwitchListener);
		Button phoneNumberRegBtn = (Button) this.findViewById(R.id.phone_number_reg_btn);
		phoneNumberRegBtn.setOnClickListener(this.regListener);
		Button emailRegBtn = (Button) this.findViewById(R.id.email_reg_btn);
		emailRegBtn.setOnClickListener(this.regListener);
		Button verificationBtn = (Button) this.findViewById(R.id.send_mobile_verification_btn);
		verificationBtn.setOnClickListener(this.regListener);
	}
	
	/**
	 * cancle键的监听事件
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	// 选项卡切换监听事件
	private View.OnClickListener tabSwitchListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.phone_number_tab_btn:
				phoneNumberTab.setBackgroundResource(R.drawable.regedit_left_light);
				emailTab.setBackgroundResource(R.drawable.regedit_right_black);
				phoneRegPanel.setVisibility(View.VISIBLE);
				emailRegPanel.setVisibility(View.INVISIBLE);
				break;
			case R.id.email_tab_btn:
				phoneNumberTab.setBackgroundResource(R.drawable.regedit_left_black);
				emailTab.setBackgroundResource(R.drawable.regedit_right_light);
				phoneRegPanel.setVisibility(View.INVISIBLE);
				emailRegPanel.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}	
		}
	};
	
	// 注册按钮的监听事件
	private View.OnClickListener regListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			// Phone checks run in this order: nickname present, 2 to 10 characters, no spaces;
			// phone present; code present; phone format; password present, 6 to 14 characters, no
			// spaces. For example, a 5-character password stops at the length rule with the 6-14
			// message.
			case R.id.phone_number_reg_btn: {
				final String phoneNickname = ((EditText) UserRegActivity.this
						.findViewById(R.id.nickname_phone_reg_et)).getText().toString();
				final String phone = ((EditText) UserRegActivity.this
						.findViewById(R.id.phone_number_reg_et)).getText().toString();
				final String phoneVeri = ((EditText) UserRegActivity.this
						.findViewById(R.id.phone_verifaction_et)).getText().toString();
				final String phonePassword = ((EditText) UserRegActivity.this
						.findViewById(R.id.phone_reg_pass_et)).getText()
						.toString();
				if(StringUtils.isEmpty(phoneNickname)){
					Toast.makeText(UserRegActivity.this,
							"请输入昵称!", Toast.LENGTH_SHORT).show();					
					break;
				}
				if(phoneNickname.length() < 2 || phoneNickname.length() > 10){
					Toast.makeText(UserRegActivity.this,
							"昵称长度为2-10个字符!", Toast.LENGTH_SHORT).show();					
					break;
				}
				if(StringUtils.isContaninsSpace(phoneNickname)){
					Toast.makeText(UserRegActivity.this,
							"昵称中不能有空格!", Toast.LENGTH_SHORT).show();					
					break;
				}
				if(StringUtils.isEmpty(phone)){
					Toast.makeText(UserRegActivity.this,
							"请输入手机号!", Toast.LENGTH_SHORT).show();					
					break;
				}
				if(StringUtils.isEmpty(phoneVeri)){
					Toast.makeText(UserRegActivity.this,
							"请输入手机验证码!", Toast.LENGTH_SHORT).show();
					break;
				}
				if(!PhoneUtils.isMobile(phone)){
					Toast.makeText(UserRegActivity.this,
							"请输入正确的手机号!", Toast.LENGTH_SHORT).show();
					break;
				}
				if(StringUtils.isEmpty(phonePassword)){
					Toast.makeText(UserRegActivity.this,
							"请输入密码!", Toast.LENGTH_SHORT).show();
					break;
				}
				if(phonePassword.length() < 6 || phonePassword.length() > 14){
					Toast.makeText(UserRegActivity.this,
							"密码长度为6-14个字符!", Toast.LENGTH_SHORT).show();					
					break;
				}
				if(StringUtils.isContaninsSpace(phonePassword)){
					Toast.makeText(UserRegActivity.this,
							"密码中不能有空格!", Toast.LENGTH_SHORT).show();					
					break;
				}
				
				// true selects phone mode; email is passed as null and userReg sends an empty
				// string in its place.
				userReg(true, null, phone, phoneNickname, phoneVeri, phonePassword);
				break;
			}
			case R.id.email_reg_btn: {
				final String emailNickname = ((EditText) UserRegActivity.this
						.findViewById(R.id.nickname_email_reg_et)).getText()
						.toString();
				final String email = ((EditText) UserRegActivity.this
						.findViewById(R.id.email_reg_et)).getText().toString();
				final String emailPassword = ((EditText) UserRegActivity.this
						.findViewById(R.id.email_reg_pass_et)).getText()
						.toString();
				if(StringUtils.isEmpty(emailNickname)){
					Toast.makeText(UserRegActivity.this,
							"请输入昵称!", Toast.LENGTH_SHORT).show();					
					break;
				}
				// The email path uses the same nickname and password rules but checks the address
				// format last, so a malformed address with a short password reports the password
				// rule first.
				if(emailNickname.length() < 2 || emailNickname.length() > 10){
					Toast.makeText(UserRegActivity.this,
							"昵称长度为2-10个字符!", Toast.LENGTH_SHORT).show();					
					break;
				}
				if(StringUtils.isContaninsSpace(emailNickname)){
					Toast.makeText(UserRegActivity.this,
							"昵称中不能有空格!", Toast.LENGTH_SHORT).show();					
					break;
				}
				if(StringUtils.isEmpty(email)){
					Toast.makeText(UserRegActivity.this,
							"请输入邮箱!", Toast.LENGTH_SHORT).show();					
					break;
				}
				if(StringUtils.isEmpty(emailPassword)){
					Toast.makeText(UserRegActivity.this,
							"请输入密码!", Toast.LENGTH_SHORT).show();
					break;
				}
				if(emailPassword.length() < 6 || emailPassword.length() > 14){
					Toast.makeText(UserRegActivity.this,
							"密码长度为6-14个字符!", Toast.LENGTH_SHORT).show();					
					break;
				}
				if(StringUtils.isContaninsSpace(emailPassword)){
					Toast.makeText(UserRegActivity.this,
							"密码中不能有空格!", Toast.LENGTH_SHORT).show();					
					break;
				}
				if(!EmailUtils.emailFormat(email)){
					Toast.makeText(UserRegActivity.this,
							"请输入正确的邮箱地址!", Toast.LENGTH_SHORT).show();
					break;
				}
				
				userReg(false, email, null, emailNickname, null, emailPassword);
				break;
			}
			// Reads the same phone field as the phone panel, so the code is requested for whatever
			// number is typed there, whether or not registration follows.
			case R.id.send_mobile_verification_btn: {
				final String phoneNumber = ((EditText) UserRegActivity.this
						.findViewById(R.id.phone_number_reg_et)).getText().toString();
				if(StringUtils.isEmpty(phoneNumber)){
					Toast.makeText(UserRegActivity.this,
							"请输入手机号!", Toast.LENGTH_SHORT).show();
					break;
				}
				if(!PhoneUtils.isMobile(phoneNumber)){
					Toast.makeText(UserRegActivity.this,
							"请输入正确的手机号!", Toast.LENGTH_SHORT).show();
					break;
				}
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("phoneNumber", phoneNumber));
							// A null reply or a reply without "datas" throws here; the catch only
							// logs it, so the user gets no toast.
							JSONObject jsonObj = NetworkUtils.requestUrlByGet(params, "/sms/sendMobileVer", null).getJSONObject("datas");
							if (jsonObj != null) {
								Message msg = new Message();
								msg.what = 0;
								Bundle data = new Bundle();
								msg.setData(data);
								data.putString("json", jsonObj.toString());
								veriHandler.sendMessage(msg);
							}
						} catch (Exception e) {
							Log.e(tag, ""+e);
						}
					}
				}).start();
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * 获取手机验证码消息处理
	 */
	private Handler veriHandler = new Handler() {

		// An existing account takes priority: when isExistsUser is "1" the send result is ignored.
		// Otherwise isSendSMS "1" means sent, and any other value means failed.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				try {
					Bundle data = msg.getData();
					JSONObject json = new JSONObject(data.getString("json"));
					if ("1".equals(json.getString("isExistsUser"))) {
						Toast.makeText(UserRegActivity.this, "该手机号已经被注册!",
								Toast.LENGTH_SHORT).show();
					} else {
						if ("1".equals(json.getString("isSendSMS"))) {
							Toast.makeText(UserRegActivity.this, "手机验证码发送成功!",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(UserRegActivity.this, "手机验证码发送失败!",
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Log.e(tag, "" + e);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 用户注册通用方法
	 * 
	 * @param isMobile
	 *            是否使用手机号注册
	 * @param email
	 *            邮箱
	 * @param phoneNumber
	 *            手机号
	 * @param userName
	 *            用户昵称
	 * @param mobileVer
	 *            手机验证码
	 * @param password
	 *            密码
	 */
	public void userReg(final boolean isMobile, final String email,
			final String phoneNumber, final String userName,
			final String mobileVer, final String password) {
		// Builds the form on a worker thread and sets msg.what before the request, so regHandler
		// knows which duplicate checks apply: 1 for phone, 0 for email. Both email and phoneNumber
		// are always sent, with the unused one as an empty string; mobileVer is sent only in phone
		// mode.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					String deviceNumber = UserRegActivity.this.sp
							.getString("deviceNumber", null);
					// deviceNumber is added only when the preferences hold a non-empty value.
					if (StringUtils.isNotEmpty(deviceNumber)) {
						params.add(new BasicNameValuePair("deviceNumber",
								deviceNumber));
					}
					// The UUID parameter is added in both modes, taken from MobileUtils with this
					// activity and its content resolver.
					params.add(new BasicNameValuePair("UUID", MobileUtils
							.getUUID(UserRegActivity.this, getContentResolver())));
					Message msg = new Message();
					if (isMobile) {
						msg.what = 1;
						params.add(new BasicNameValuePair("email", ""));
						params.add(new BasicNameValuePair("phoneNumber",
								phoneNumber));
						params.add(new BasicNameValuePair("mobileVer",
								mobileVer));
					} else {
						msg.what = 0;
						params.add(new BasicNameValuePair("email", email));
						params.add(new BasicNameValuePair("phoneNumber", ""));
					}
					params.add(new BasicNameValuePair("userName", userName));
					params.add(new BasicNameValuePair("password", password));
					// 以POST方式请求，密码放在请求体中，不出现在地址里
					JSONObject jsonObj = NetworkUtils.requestUrlByPost(params,
							null, "/user/userRegister", null).getJSONObject("datas");
					Bundle data = new Bundle();
					msg.setData(data);
					// A null reply or a missing "datas" object throws before this line and goes to
					// the catch below.
					data.putString("json", jsonObj.toString());
					regHandler.sendMessage(msg);
				} catch (Exception e) {
					Log.e(tag, "" + e);
					// 没有应答：处理器读不到json，提示注册失败
					regHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * 注册消息处理
	 */
	private Handler regHandler = new Handler() {
		
		// Any parse error or missing key throws into the final catch, which logs it and shows the
		// generic failure toast. isExistsUser is read for both modes, so a reply without it counts
		// as a failure.
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			try {
				JSONObject json = new JSONObject(data.getString("json"));
				String isExistsUser = json.getString("isExistsUser");
				switch (msg.what) {
				case 1:
					if ("1".equals(isExistsUser)) {
						Toast.makeText(UserRegActivity.this, "该手机号已经被注册!",
								Toast.LENGTH_SHORT).show();
						// Returning here leaves before any account data is stored.
						return;
					} else {
						String mobileVerIsError = json
								.getString("mobileVerIsError");
						// mobileVerIsError is read only in phone mode, so an email reply does not
						// need to carry it.
						if("1".equals(mobileVerIsError)){
							Toast.makeText(UserRegActivity.this, "手机验证码输入不正确!",
									Toast.LENGTH_SHORT).show();
							return;
						}
					}
					break;
				case 0:
					if ("1".equals(isExistsUser)) {
						Toast.makeText(UserRegActivity.this, "该邮箱已经被注册!",
								Toast.LENGTH_SHORT).show();
						return;
					}
					break;
				}
				// Reached only when neither the duplicate check nor the wrong-code check fired.
				// All five keys must be present; otherwise the catch reports failure, and since
				// the editor is opened only after these reads, nothing is saved.
				String userId = json.getString("userId");
				String userNumber = json.getString("userNumber");
				String email = json.getString("email");
				String phoneNumber = json.getString("phoneNumber");
				String token = json.getString("token");
				Editor editor = UserRegActivity.this.sp.edit();
				editor.putString("userId", userId);
				editor.putString("userNumber", userNumber);
				editor.putString("email", email);
				editor.putString("phoneNumber", phoneNumber);
				// The token is stored under "JSESSIONID". commit writes synchronously, so the
				// values are in place before RunActivity starts.
				editor.putString("JSESSIONID", token);
				editor.commit();
				Intent intent = new Intent(UserRegActivity.this, RunActivity.class);
				UserRegActivity.this.startActivity(intent);
			} catch (Exception e) {
				Log.e(tag, "" + e);
				Toast.makeText(UserRegActivity.this, "注册失败!",
						Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
		
	};
}
