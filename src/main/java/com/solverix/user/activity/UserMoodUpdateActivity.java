/*
 * Edits the user's mood. The sure menu item starts UserMoodThread with the text field's content.
 * The thread sends userId and mood to /user/updateUser as a GET request and posts the JSON reply
 * to handler as message 0. On resultCode "0", handler opens PersonalInfoActivity for the same
 * userId; any other code shows the update-failed toast. Nothing is sent when no userId is stored.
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
import android.widget.EditText;
import android.widget.Toast;

import com.solverix.R;
import com.solverix.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 修改心情，与修改昵称相同：/user/updateUser 成功后回到个人信息
 */
public class UserMoodUpdateActivity extends Activity{
	
	private static final String TAG = "UserMoodUpdateActivity";
	private ActionBar actionBar;
	private SharedPreferences shared;
	private EditText moodEt;
	private String userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(this.getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		this.shared = this.getSharedPreferences("solverix", Context.MODE_PRIVATE);
		this.setContentView(R.layout.user_mood_update);
		this.moodEt = (EditText) this.findViewById(R.id.user_update_mood_et);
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
		case R.id.sure_item:
			// The text is read on the main thread and handed to the thread; an empty string is
			// sent as it is.
			new UserMoodThread(this.moodEt.getText().toString()).start();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private class UserMoodThread extends Thread implements Runnable{
		
		private String mood;
		
		public UserMoodThread(String mood){
			this.mood = mood;
		}
		
		public void run() {
			try {
				// Written to the activity field from this background thread, then read by handler
				// for the intent extra.
				userId = shared.getString("userId", null);
				if (userId != null) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", userId));
					params.add(new BasicNameValuePair("mood", mood));
					// A null reply sends no message, so the screen stays as it was.
					JSONObject json = NetworkUtils.requestUrlByGet(params, "/user/updateUser", UserMoodUpdateActivity.this.shared);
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
	
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case 0:
				try {
					JSONObject json = new JSONObject(data.getString("json"));
					// getString throws when resultCode is absent; the catch logs it and no toast
					// appears.
					if("0".equals(json.getString("resultCode"))){
						Intent intent = new Intent(UserMoodUpdateActivity.this, PersonalInfoActivity.class);
						intent.putExtra("userId", userId);
						// This activity is not finished, so it stays underneath
						// PersonalInfoActivity and Back returns to it.
						UserMoodUpdateActivity.this.startActivity(intent);
					}else{
						Toast.makeText(UserMoodUpdateActivity.this, UserMoodUpdateActivity.this.getResources().getString(R.string.update_fail), Toast.LENGTH_SHORT).show();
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
