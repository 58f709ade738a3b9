/*
 * Signs the user in. The button handler checks that the login name and password are non-empty.
 * LoginThread then posts them to /user/userLogin off the main thread and hands the JSON reply,
 * with the typed name and password, to handler on the main thread. When datas.isLogin is "1",
 * handler stores the user fields, the login name, the password and the token as JSESSIONID in the
 * "solverix" preferences, opens RunActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes. Otherwise
 * it shows the login error toast.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solverix.R;
import com.solverix.device.activity.RunActivity;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 登录：登录名（手机号或邮箱）和密码，成功后保存会话及用户信息，重新打开主界面
 */
public class UserLoginActivity extends Activity {
	private static final String TAG = "UserLoginActivity";
	private SharedPreferences shared;
	private EditText loginNameEt;
	private EditText passwordEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The "solverix" preferences are passed to NetworkUtils with each request and written with
		// the session after a successful login.
		shared = getSharedPreferences("solverix", MODE_PRIVATE);
		setContentView(R.layout.user_login);
		loginNameEt = (EditText) findViewById(R.id.login_name_et);
		passwordEt = (EditText) findViewById(R.id.password_et);
		findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String loginName = loginNameEt.getText().toString();
				String password = passwordEt.getText().toString();
				// The empty checks run in order, so with both fields empty only the login-name
				// toast appears and no request is sent.
				if (StringUtils.isEmpty(loginName)) {
					Toast.makeText(UserLoginActivity.this, getResources().getString(R.string.please_input_login_name), Toast.LENGTH_SHORT).show();
				} else if (StringUtils.isEmpty(password)) {
					Toast.makeText(UserLoginActivity.this, getResources().getString(R.string.please_input_password), Toast.LENGTH_SHORT).show();
				} else {
					// The request runs on its own thread because Android does not allow network
					// I/O on the main thread.
					new LoginThread(loginName, password).start();
				}
			}
		});
		findViewById(R.id.forget_password_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(UserLoginActivity.this, FindPasswordOneActivity.class));
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.user_login, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.user_regedit_item:
			startActivity(new Intent(this, UserRegActivity.class));
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Carries the typed values into the background request and back to handler in the message
	 * bundle, so the stored login name and password are exactly what was sent.
	 */
	private class LoginThread extends Thread {
		private String loginName;
		private String password;

		public LoginThread(String loginName, String password) {
			this.loginName = loginName;
			this.password = password;
		}

		@Override
		public void run() {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("loginName", loginName));
				params.add(new BasicNameValuePair("password", password));
				// 以POST方式请求，密码放在请求体中，不出现在地址里
				JSONObject json = NetworkUtils.requestUrlByPost(params, null, "/user/userLogin", shared);
				Message msg = new Message();
				Bundle data = new Bundle();
				// Only strings cross to the main thread, and the JSON is parsed again there.
				data.putString("json", json.toString());
				data.putString("loginName", loginName);
				data.putString("password", password);
				msg.setData(data);
				handler.sendMessage(msg);
			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
		}
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may show
	 * toasts and start activities.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			try {
				JSONObject json = new JSONObject(data.getString("json"));
				// A missing or null datas is treated as an empty object, so isLogin reads as ""
				// and the error toast is shown.
				JSONObject datas = json.isNull("datas") ? new JSONObject() : json.getJSONObject("datas");
				if ("1".equals(datas.optString("isLogin"))) {
					SharedPreferences.Editor editor = shared.edit();
					editor.putString("userId", datas.getString("userId"));
					editor.putString("userName", datas.optString("userName"));
					editor.putString("headUrl", datas.optString("headUrl"));
					editor.putString("userNumber", datas.optString("userNumber"));
					editor.putString("loginName", data.getString("loginName"));
					editor.putString("password", data.getString("password"));
					// getString throws if userId or token is missing. The exception skips commit,
					// so nothing is saved and the screen stays open.
					editor.putString("JSESSIONID", datas.getString("token"));
					// targetSteps is written only when present, so a value saved earlier survives
					// a login reply without it.
					if (StringUtils.isNotEmpty(datas.optString("targetSteps"))) {
						editor.putString("targetSteps", datas.getString("targetSteps"));
					}
					editor.commit();
					Intent intent = new Intent(UserLoginActivity.this, RunActivity.class);
					// CLEAR_TOP reuses an existing RunActivity in the task and removes the screens
					// above it.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(UserLoginActivity.this, getResources().getString(R.string.login_name_or_password_is_error), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
			super.handleMessage(msg);
		}
	};
}
