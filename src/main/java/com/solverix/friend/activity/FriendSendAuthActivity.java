/*
 * Sends a friend request to the user whose id arrives in the targetId extra. Choosing the confirm
 * menu item with non-empty text starts FriendAddThread. That thread reads the logged-in id from
 * shared preferences, calls /apply/applyFriend and hands the reply to handler as a JSON string. On
 * resultCode "0" handler closes the screen; any other code shows a failure toast.
 */
package com.solverix.friend.activity;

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

public class FriendSendAuthActivity extends Activity {
	private static final String TAG = "FriendSendAuthActivity";
	private ActionBar actionBar;
	private String friendId;
	private boolean isFriend = false;
	private SharedPreferences shared;
    private String userId;
	
	/**
	 * Created with the activity, so it handles messages on the activity's thread and may show
	 * toasts and finish. A reply that fails to parse or lacks resultCode is only logged.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch(msg.what) {
				case 0 : {
					try {
						JSONObject json = new JSONObject(data.getString("json"));
						String resultCode = json.getString("resultCode");
						if ("0".equals(resultCode)) {
							FriendSendAuthActivity.this.finish();
						} else {
							Toast.makeText(FriendSendAuthActivity.this, FriendSendAuthActivity.this.getResources().getString(R.string.send_fail), Toast.LENGTH_SHORT).show();
						}
					} catch(Exception ex) {
						Log.e(TAG, "" + ex);
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
		
	};
	
	//申请好友线程
		private class FriendAddThread extends Thread implements Runnable {
			
			private String applyContent;
			
			public FriendAddThread(String applyContent) {
				this.applyContent = applyContent;
			}
			@Override
			public void run() {
				try {
					// The id is read fresh for each request. An empty or missing id sends nothing
					// and shows no message.
					FriendSendAuthActivity.this.userId = FriendSendAuthActivity.this.shared.getString("userId", null);
					if (StringUtils.isNotEmpty(FriendSendAuthActivity.this.userId)) {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
			            params.add(new BasicNameValuePair("userId", FriendSendAuthActivity.this.userId));
			            params.add(new BasicNameValuePair("targetId", FriendSendAuthActivity.this.friendId));
			            params.add(new BasicNameValuePair("applyContent", this.applyContent));
			            JSONObject json = NetworkUtils.requestUrlByGet(params, "/apply/applyFriend", FriendSendAuthActivity.this.shared);
			            // A null reply posts no message, so the screen stays open with no toast.
			            if (json != null) {
			            	Message msg = new Message();
							msg.what = 0;
							Bundle data = new Bundle();
							data.putString("json", json.toString());
							msg.setData(data);
							FriendSendAuthActivity.this.handler.sendMessage(msg);
			            }
					}
				} catch(Exception ex) {
					Log.e(TAG, "" + ex);
				}
				
			}
		}
		
	private EditText contentEt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.actionBar = getActionBar();
		this.actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		this.shared =getSharedPreferences("solverix", MODE_PRIVATE);
		
		this.setContentView(R.layout.friend_send_auth_msg);
		
		contentEt = (EditText) this.findViewById(R.id.friend_send_auth_et);
		Intent intent = this.getIntent();
		// Id of the user the request goes to. It is read once here and sent as targetId.
		this.friendId = intent.getStringExtra("targetId");
		this.isFriend = intent.getBooleanExtra("isFriend", false);
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sure, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
			// The up arrow closes the screen without sending anything.
			finish();
			break;
		case R.id.sure_item :
			//发送消息开始请求
			String content=contentEt.getText().toString();
			// Empty text shows a prompt toast and starts no thread. Each press with text starts
			// its own request thread.
			if (StringUtils.isNotEmpty(content)) {
				new FriendAddThread(content).start();
			} else {
				Toast.makeText(this, getResources().getString(R.string.please_input_nickname), Toast.LENGTH_SHORT).show();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
