/*
 * Runs the first step of password recovery. The user picks a phone or email tab, asks the server
 * to send a verification code to that login name, then submits the name together with the code.
 * Each request runs on its own worker thread, which packs the server's "datas" object into a
 * Message for the shared handler: what 0 marks a code-send reply and what 1 marks a check reply.
 * The handler runs on the main thread and shows the outcome as a toast. On a successful check it
 * stores the returned account fields in the "solverix" preferences, then opens the second step
 * with the user id, login name and code.
 */
package com.solverix.user.activity;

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
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solverix.R;
import com.solverix.util.EmailUtils;
import com.solverix.util.NetworkUtils;
import com.solverix.util.PhoneUtils;
import com.solverix.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FindPasswordOneActivity extends Activity {

	/**
	 * Log tag shared by both worker threads and the handler.
	 */
	private final static String TAG = "FindPasswordOneActivity";
	
	/**
	 * Only one panel is shown at a time; tabSwitchListener toggles them between VISIBLE and
	 * INVISIBLE, so the hidden panel still keeps its layout space.
	 */
	private LinearLayout phonePanel;
	private LinearLayout emailPanel;
	private Button phoneNumberTab;
	private Button emailTab;
	private EditText phoneNumberEt;
	private Button sendPhoneVeriBtn;
	private EditText phoneVeriEt;
	private Button phoneFindBtn;
	private EditText emailEt;
	private Button sendEmailVeriBtn;
	private EditText emailVeriEt;
	private Button emailFindBtn;
	private ActionBar actionBar;
	
	/**
	 * Opened in onCreate, but the handler fetches the same preferences again through its own
	 * getSharedPreferences call instead of this field.
	 */
	private SharedPreferences sp;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before any findViewById lookup, since every lookup below would return
		// null otherwise.
		setContentView(R.layout.find_password_step_one);
		
		sp = getSharedPreferences("solverix", MODE_PRIVATE);
		
		actionBar = getActionBar();
		// Shows the up arrow; a tap on it reaches onOptionsItemSelected as android.R.id.home.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(this.getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		
		phonePanel = (LinearLayout)findViewById(R.id.find_pass_phone_panel);
		emailPanel = (LinearLayout)findViewById(R.id.find_pass_email_panel);
		phoneNumberTab = (Button)findViewById(R.id.find_pass_phone_number_tab_btn);
		emailTab = (Button)findViewById(R.id.find_pass_email_tab_btn);
		// Both tabs share one listener, which tells them apart by view id.
		phoneNumberTab.setOnClickListener(tabSwitchListener);
		emailTab.setOnClickListener(tabSwitchListener);
		
		phoneNumberEt = (EditText)findViewById(R.id.find_pass_phone_number_et);
		sendPhoneVeriBtn = (Button)findViewById(R.id.find_pass_send_mobile_verification_btn);
		// All four action buttons share clickListener, which dispatches on the clicked view's id.
		sendPhoneVeriBtn.setOnClickListener(clickListener);
		phoneVeriEt = (EditText)findViewById(R.id.find_pass_phone_verifaction_et);
		phoneFindBtn = (Button)findViewById(R.id.find_pass_phone_number_btn);
		phoneFindBtn.setOnClickListener(clickListener);
		
		emailEt = (EditText)findViewById(R.id.find_pass_email_et);
		sendEmailVeriBtn = (Button)findViewById(R.id.find_pass_send_email_verification_btn);
		sendEmailVeriBtn.setOnClickListener(clickListener);
		emailVeriEt = (EditText)findViewById(R.id.find_pass_email_verifaction_et);
		emailFindBtn = (Button)findViewById(R.id.find_pass_email_btn);
		emailFindBtn.setOnClickListener(clickListener);
		
		super.onCreate(savedInstanceState);
	}
	
	// 点击事件
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each branch validates in order and stops at the first failing check with a toast, so
			// one tap shows at most one message; only input that passes every check starts a
			// worker thread.
			switch(v.getId()) {
				case R.id.find_pass_send_mobile_verification_btn:
				{
					String phoneNumber = phoneNumberEt.getText().toString();
					if (StringUtils.isEmpty(phoneNumber)) {
						Toast.makeText(FindPasswordOneActivity.this, getResources().getString(R.string.find_pass_please_input_phone), Toast.LENGTH_SHORT).show();
					} else if (!PhoneUtils.isMobile(phoneNumber)) {
						Toast.makeText(FindPasswordOneActivity.this, getResources().getString(R.string.find_pass_please_input_right_phone), Toast.LENGTH_SHORT).show();
					} else {
						// The phone number is passed as the login name; the email branch starts
						// the same thread with the address, so both reach /user/getVeri under the
						// same "loginName" parameter.
						new VeriSendThread(phoneNumber).start();
					}
				}
				break;
				case R.id.find_pass_phone_number_btn:
				{
					// The number is read again at submit time rather than taken from the earlier
					// send, so an edit between the two taps submits the edited number.
					String phoneNumber = phoneNumberEt.getText().toString();
					String phoneVeri = phoneVeriEt.getText().toString();

					if (StringUtils.isEmpty(phoneNumber)) {
						Toast.makeText(FindPasswordOneActivity.this, getResources().getString(R.string.find_pass_please_input_phone), Toast.LENGTH_SHORT).show();
					} else if (!PhoneUtils.isMobile(phoneNumber)) {
						Toast.makeText(FindPasswordOneActivity.this, getResources().getString(R.string.find_pass_please_input_right_phone), Toast.LENGTH_SHORT).show();
					} else if (StringUtils.isEmpty(phoneVeri)) {
						Toast.makeText(FindPasswordOneActivity.this, getResources().getString(R.string.please_input_veri), Toast.LENGTH_SHORT).show();
					} else {
						// Number and code go to the check thread, which returns them in its
						// message so the handler can forward them to step two.
						new PassFindThread(phoneNumber, phoneVeri).start();
					}
					
				}
				break;
				case R.id.find_pass_send_email_verification_btn:
				{
					// The email tab follows the same order as the phone tab: empty check, then
					// format check through EmailUtils.emailFormat.
					String email = emailEt.getText().toString();
					if (StringUtils.isEmpty(email)) {
						Toast.makeText(FindPasswordOneActivity.this, getResources().getString(R.string.find_pass_please_input_email), Toast.LENGTH_SHORT).show();
					} else if (!EmailUtils.emailFormat(email)) {
						Toast.makeText(FindPasswordOneActivity.this, getResources().getString(R.string.find_pass_please_input_right_email), Toast.LENGTH_SHORT).show();
					} else {
						new VeriSendThread(email).start();
					}
				}
				break;
				case R.id.find_pass_email_btn:
				{
					String email = emailEt.getText().toString();
					String emailVeri = emailVeriEt.getText().toString();
					if (StringUtils.isEmpty(email)) {
						Toast.makeText(FindPasswordOneActivity.this, getResources().getString(R.string.find_pass_please_input_email), Toast.LENGTH_SHORT).show();
					} else if (!EmailUtils.emailFormat(email)) {
						Toast.makeText(FindPasswordOneActivity.this, getResources().getString(R.string.find_pass_please_input_right_email), Toast.LENGTH_SHORT).show();
					} else if (StringUtils.isEmpty(emailVeri)) {
						Toast.makeText(FindPasswordOneActivity.this, getResources().getString(R.string.please_input_veri), Toast.LENGTH_SHORT).show();
					} else {
						new PassFindThread(email, emailVeri).start();
					}
				}
				break;
			}
		}
		
	};
	
	// 选项卡切换
	private View.OnClickListener tabSwitchListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Selecting a tab lights its own background, darkens the other and swaps panel
			// visibility; text typed in the hidden panel is kept.
			switch (v.getId()) {
				case R.id.find_pass_phone_number_tab_btn:
					phoneNumberTab.setBackgroundResource(R.drawable.regedit_left_light);
					emailTab.setBackgroundResource(R.drawable.regedit_right_black);
					phonePanel.setVisibility(View.VISIBLE);
					emailPanel.setVisibility(View.INVISIBLE);
				break;
				case R.id.find_pass_email_tab_btn:
					phoneNumberTab.setBackgroundResource(R.drawable.regedit_left_black);
					emailTab.setBackgroundResource(R.drawable.regedit_right_light);
					phonePanel.setVisibility(View.INVISIBLE);
					emailPanel.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Closes this step and returns to the previous screen; the call still falls through to
			// the superclass afterwards.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	// 发送验证码
	private class VeriSendThread extends Thread implements Runnable {

		/**
		 * Login name the code should go to, either a phone number or an email address, already
		 * validated by clickListener.
		 */
		private String receive;
		
		public VeriSendThread(String receive) {
			this.receive = receive;
		}
		
		@Override
		public void run() {
			
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("loginName", receive));
				
				// Runs off the main thread and keeps only the reply's "datas" object; an exception
				// from the request or from a missing "datas" key lands in the catch below.
				JSONObject jsonObj = NetworkUtils.requestUrlByGet(params, "/user/getVeri", null).getJSONObject("datas");
				if (jsonObj != null) {
					
					// The JSON travels as a string in the message Bundle, and the handler rebuilds
					// it with new JSONObject on the main thread.
					Message msg = new Message();
					msg.what = 0;
					Bundle data = new Bundle();
					msg.setData(data);
					data.putString("json", jsonObj.toString());
					
					// The handler is created as an activity field, so handleMessage runs on the
					// main thread, where toasts and startActivity are allowed.
					handler.sendMessage(msg);
				}
				
			} catch (Exception e) {
				Log.e(TAG, "" + e);
				// 没有应答：处理器读不到json，提示发送失败
				handler.sendEmptyMessage(0);
			}
			
		}
		
	}

	// 校验登录名和验证码
	private class PassFindThread extends Thread implements Runnable {

		private String veriCode;
		private String receive;
		
		public PassFindThread(String receive, String veriCode) {
			this.receive = receive;
			this.veriCode = veriCode;
		}
		
		@Override
		public void run() {
			
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("verCode", veriCode));
				params.add(new BasicNameValuePair("loginName", receive));
				
				// Sends both values to /user/findPassword; the reply's "checkResult" decides the
				// outcome in the handler.
				JSONObject jsonObj = NetworkUtils.requestUrlByGet(params, "/user/findPassword", null).getJSONObject("datas");
				
				if (jsonObj != null) {
					Message msg = new Message();
					msg.what = 1;
					Bundle data = new Bundle();
					msg.setData(data);
					data.putString("json", jsonObj.toString());
					// Code and login name ride along in the Bundle, so a success can hand them to
					// the second step without reading the inputs again.
					data.putString("veriCode", veriCode);
					data.putString("loginName", receive);
					
					handler.sendMessage(msg);
				}
				
			} catch (Exception e) {
				Log.e(TAG, "" + e);
				// 没有应答：处理器读不到json，提示请求出错
				handler.sendEmptyMessage(1);
			}
			
		}
		
	}
	
	// 此Handler 接收服务端的发送过来的json信息
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				
				// what 0 comes from VeriSendThread and what 1 from PassFindThread, including their
				// empty messages after a failed request.
				switch(msg.what) {
					
					case 0:
						try {
							JSONObject jsonObj = new JSONObject(data.getString("json"));
							String result = jsonObj.getString("isSendSMS");
						
							// Only "1" counts as sent; any other value shows nothing, while a
							// missing "isSendSMS" key throws and shows send_fail.
							if ("1".equals(result)) {
								Toast.makeText(FindPasswordOneActivity.this, getResources().getString(R.string.send_success), Toast.LENGTH_SHORT).show();
							}
							
						} catch (Exception e) {
							Log.e(TAG, "" + e);
							Toast.makeText(FindPasswordOneActivity.this, getResources().getString(R.string.send_fail), Toast.LENGTH_SHORT).show();
						}
					break;
					
					case 1:
						try {
							JSONObject jsonObj = new JSONObject(data.getString("json"));
							String result = jsonObj.getString("checkResult");
							
							// checkResult "0" rejects the login name, "1" rejects the code and "2"
							// accepts both; any other value shows nothing.
							if ("0".equals(result)) {
								Toast.makeText(FindPasswordOneActivity.this, getResources().getString(R.string.login_name_is_invalid), Toast.LENGTH_SHORT).show();
							} else if ("1".equals(result)) {
								Toast.makeText(FindPasswordOneActivity.this, getResources().getString(R.string.veri_is_invalid), Toast.LENGTH_SHORT).show();
							} else if ("2".equals(result)) {
								// The user id comes from the server reply, but login name and code
								// are the ones this screen sent.
								Intent intent = new Intent(FindPasswordOneActivity.this, FindPasswordTwoActivity.class);
								intent.putExtra("userId", jsonObj.getString("userId"));
								intent.putExtra("loginName", data.getString("loginName"));
								intent.putExtra("verCode", data.getString("veriCode"));
								
								SharedPreferences shared = getSharedPreferences("solverix", MODE_PRIVATE);
								SharedPreferences.Editor editor = shared.edit();
								// Each getString here throws on a missing key; because commit
								// comes later, such a failure stores nothing, opens nothing and
								// shows p_error instead.
								editor.putString("userId", jsonObj.getString("userId"));
								editor.putString("userNumber", jsonObj.getString("userNumber"));
								String email = jsonObj.getString("email");
								String phontNumber = jsonObj.getString("phoneNumber");
								editor.putString("email", email);
								editor.putString("phoneNumber", phontNumber);
								editor.putString("loginName", StringUtils.isNotEmpty(phontNumber) ? phontNumber : email);
								// The reply's "token" field is saved under the JSESSIONID key.
								editor.putString("JSESSIONID", jsonObj.getString("token"));
								// commit is synchronous, so the preferences hold these values
								// before the second step is started.
								editor.commit();
								
								startActivity(intent);
							}
							
						} catch (Exception e) {
							Log.e(TAG, "" + e);
							Toast.makeText(FindPasswordOneActivity.this, getResources().getString(R.string.p_error), Toast.LENGTH_SHORT).show();
						}
						
					break;
				}
				
				super.handleMessage(msg);
			}
		};
}
