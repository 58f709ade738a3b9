/*
 * Lets a signed-in user change their nickname. The input is checked on the main thread, and then a
 * worker thread sends userId and nickName to /user/updateUser. The reply comes back to a Handler
 * on the main thread as a JSON string. The userId stored in the "solverix" preferences ties the
 * request to an account, and without it nothing is sent. On a success code the screen opens
 * PersonalInfoActivity with the same userId; otherwise it shows a failure toast.
 */
package com.solverix.user.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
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
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UserNickNameUpdateActivity extends Activity{
	
	private static final String TAG = "UserNickNameUpdateActivity";
	private ActionBar actionBar;
	private SharedPreferences shared;
	private EditText nickNameEt;
	/**
	 * Written by the worker thread before it posts its message, and read by the handler on the
	 * main thread to build the next screen's intent.
	 */
	private String userId;
	
	/**
	 * Rejects only an empty nickname; the length and space rules are applied on the menu path in
	 * onOptionsItemSelected.
	 */
	private View.OnClickListener updateClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			String nickName = nickNameEt.getText().toString();
			if(StringUtils.isNotEmpty(nickName)){
				new UserNickNameThread(nickName).start();
			}else{
				Toast.makeText(UserNickNameUpdateActivity.this, UserNickNameUpdateActivity.this.getResources().getString(R.string.please_input_nickname), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(this.getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		this.shared = this.getSharedPreferences("solverix", Context.MODE_PRIVATE);
		this.setContentView(R.layout.user_nickname_update);
		this.nickNameEt = (EditText) this.findViewById(R.id.user_update_nickname_et);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.sure, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		// Checks run in order, and the first failure shows a toast and leaves the switch: empty,
		// then length outside 2 to 10 (a 1- or 11-character name fails), then any space.
		case R.id.sure_item:
			String nickName = this.nickNameEt.getText().toString();
			if(StringUtils.isEmpty(nickName)){
				Toast.makeText(this, this.getResources().getString(R.string.please_input_nickname), Toast.LENGTH_SHORT).show();
				break;
			}
			if(nickName.length() < 2 || nickName.length() > 10){
				Toast.makeText(this, "昵称长度为2-10个字符!", Toast.LENGTH_SHORT).show();
				break;
			}
			if(StringUtils.isContaninsSpace(nickName)){
				Toast.makeText(this, "昵称中不能有空格!", Toast.LENGTH_SHORT).show();
				break;
			}
			new UserNickNameThread(nickName).start();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private class UserNickNameThread extends Thread implements Runnable{
		
		private String nickName;
		
		public UserNickNameThread(String nickName){
			this.nickName = nickName;
		}
		
		public void run() {
			try {
				// If the preferences hold no userId, the thread ends without a request and the
				// user sees no message.
				userId = shared.getString("userId", null);
				if (userId != null) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", userId));
					params.add(new BasicNameValuePair("nickName", nickName));
					// A null reply also ends silently, and any exception, including a network
					// failure, is only logged.
					JSONObject json = NetworkUtils.requestUrlByGet(params, "/user/updateUser", UserNickNameUpdateActivity.this.shared);
					if (json != null) {
						Message msg = new Message();
						msg.what = 0;
						Bundle data = new Bundle();
						data.putString("json", json.toString());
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
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * may show toasts and start activities.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case 0:
				try {
					JSONObject json = new JSONObject(data.getString("json"));
					// Only the string "0" counts as success; a missing resultCode throws and is
					// only logged, with no toast.
					if("0".equals(json.getString("resultCode"))){
						Intent intent = new Intent(UserNickNameUpdateActivity.this, PersonalInfoActivity.class);
						intent.putExtra("userId", userId);
						UserNickNameUpdateActivity.this.startActivity(intent);
					}else{
						Toast.makeText(UserNickNameUpdateActivity.this, UserNickNameUpdateActivity.this.getResources().getString(R.string.update_fail), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Log.e(TAG, ""+e);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
}
