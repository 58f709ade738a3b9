/*
 * Runs the second step of password recovery. It receives the user id, login name and verification
 * code from the first step and checks that the two new-password fields match. It then posts all
 * four values to the server on a worker thread. The reply reaches the main-thread handler as a
 * message with what 0: a "checkResult" of "2" saves the new password in the "solverix" preferences
 * and opens RunActivity, and anything else reports an expired code.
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
import android.widget.TextView;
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

public class FindPasswordTwoActivity extends Activity {

	private final static String TAG = "FindPasswordTwoActivity";
	
	private TextView loginNameTv;
	private EditText fistPassEt;
	private EditText secondPassEt;
	private Button submitBtn;
	private ActionBar actionBar;
	
	/**
	 * Filled from the Intent extras in onCreate and passed unchanged to PassUpdateThread; each is
	 * null if its extra was absent.
	 */
	private String userId;
	private String loginName;
	private String verCode;
	private SharedPreferences shared;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.find_password_step_two);
		
		// Handed to NetworkUtils.requestUrlByPost by the update thread; the handler opens the
		// preferences again on its own.
		shared = getSharedPreferences("solverix", MODE_PRIVATE);
		
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(this.getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		
		loginNameTv = (TextView)findViewById(R.id.find_pass_login_name_tv);
		
		Intent intent = getIntent();
		userId = intent.getStringExtra("userId");
		loginName = intent.getStringExtra("loginName");
		verCode = intent.getStringExtra("verCode");
		
		// Shows which account is being reset, using the login name that step one checked.
		loginNameTv.setText(loginName);
		
		fistPassEt = (EditText)findViewById(R.id.find_pass_first_et);
		secondPassEt = (EditText)findViewById(R.id.find_pass_second_et);
		submitBtn = (Button)findViewById(R.id.find_pass_submit_btn);
		submitBtn.setOnClickListener(clickListener);
		
		super.onCreate(savedInstanceState);
	}
	
	// ButtonClick事件
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Checks run in order and stop at the first failure, so an empty first field is
			// reported before any mismatch.
			String fistPass = fistPassEt.getText().toString();
			String secondPass = secondPassEt.getText().toString();
			
			if (StringUtils.isEmpty(fistPass)) {
				Toast.makeText(FindPasswordTwoActivity.this, getResources().getString(R.string.find_pass_please_input_new_pass), Toast.LENGTH_SHORT).show();
			} else if (StringUtils.isEmpty(secondPass)) {
				Toast.makeText(FindPasswordTwoActivity.this, getResources().getString(R.string.find_pass_please_again_input_new_pass), Toast.LENGTH_SHORT).show();
			} else if (!fistPass.equals(secondPass)) {
				Toast.makeText(FindPasswordTwoActivity.this, getResources().getString(R.string.find_pass_pass_is_not_same), Toast.LENGTH_SHORT).show();
			} else {
				// After the equality check both fields hold the same text; the second is the one
				// sent.
				new PassUpdateThread(userId, loginName, verCode, secondPass).start();
			}
		}
		
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	// 业务逻辑
	private class PassUpdateThread extends Thread implements Runnable {
		
		private String verCode;
		private String loginName;
		private String userId;
		private String password;


		
		/**
		 * Holds the four request values given at construction, so run uses the values from the
		 * moment of the tap.
		 */
		public PassUpdateThread(String userId, String loginName, String verCode, String password) {
			this.userId = userId;
			this.loginName = loginName;
			this.verCode = verCode;
			this.password = password;
		}
		
		@Override
		public void run() {
			
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userId", userId));
				params.add(new BasicNameValuePair("loginName", loginName));
				params.add(new BasicNameValuePair("verCode", verCode));
				params.add(new BasicNameValuePair("password", password));
				// 以POST方式请求，新密码放在请求体中，不出现在地址里
				JSONObject jsonObj = NetworkUtils.requestUrlByPost(params, null, "/user/updatePassword", shared).getJSONObject("datas");
				if (jsonObj != null) {
					Message msg = new Message();
					msg.what = 0;
					Bundle data = new Bundle();
					data.putString("json", jsonObj.toString());
					// The new password is added next to the reply so the handler can store it on
					// success.
					data.putString("pass", password);
					msg.setData(data);
					
					handler.sendMessage(msg);
				}
				
			} catch (Exception e) {
				Log.e(TAG, "" + e);
				// 没有应答：处理器读不到json，提示修改失败
				handler.sendEmptyMessage(0);
			}
			
		}
		
	} // private class PassUpdateThread
	
	// 此Handler 接收服务端的发送过来的json信息
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			
			switch(msg.what) {
			
				case 0:
					try {
						
						JSONObject jsonObj = new JSONObject(data.getString("json"));
						String result = jsonObj.getString("checkResult");
						// Only "2" counts as success; every other value, including the "0" and "1"
						// that step one uses for a bad name or code, is shown as an expired code.
						if ("2".equals(result)) {
							SharedPreferences shared = getSharedPreferences("solverix", MODE_PRIVATE);
							SharedPreferences.Editor editor = shared.edit();
							// The new password is stored as typed under the "password" key and
							// committed before RunActivity starts.
							editor.putString("password", data.getString("pass"));
							editor.commit();
							// This activity is not finished, so going back from RunActivity
							// returns to this screen.
							Intent intent = new Intent(FindPasswordTwoActivity.this, RunActivity.class);
							startActivity(intent);
						} else {
							Toast.makeText(FindPasswordTwoActivity.this, getResources().getString(R.string.find_pass_veri_is_expire), Toast.LENGTH_SHORT).show();
						}
						
					} catch (Exception e) {
						Log.e(TAG, "" + e);
						Toast.makeText(FindPasswordTwoActivity.this, getResources().getString(R.string.update_fail), Toast.LENGTH_SHORT).show();
					}
				break;
			}
			
			super.handleMessage(msg);
		}
	};

}
