/*
 * Lets a user edit a group's bulletin text and save it to the server. onCreate reads the group id
 * and three flags from the intent. The sure menu item runs the click listener, which validates the
 * text and starts a worker thread that calls /group/updateGroup with userId, groupId and
 * groupBulletin. The JSON reply goes to the handler, which on resultCode "0" opens
 * GroupInfoActivity with the same id and flags, and otherwise shows update_fail.
 */
package com.solverix.group.activity;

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
import android.view.MenuInflater;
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

/**
 * 更新群简介
 * 
 * 
 */
public class GroupBulletinUpdateActivity extends Activity {

	private EditText bulletinEt;
	private SharedPreferences shared;
	private String userId;
	private ActionBar actionBar;
	private String groupId;
	private boolean isJoined = false;		//是否加入群组
	private boolean isManager = false;		//群成员管理权限
	private boolean isMainGroup = false;	//根群
	private static final String TAG = "GroupBulletinUpdateActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		actionBar = getActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		
		shared = this.getSharedPreferences("solverix", Context.MODE_PRIVATE);
		this.setContentView(R.layout.group_bulletin_update);
		bulletinEt = (EditText)this.findViewById(R.id.group_update_bulletin_et);
		
		Intent intent = this.getIntent();
		groupId = intent.getStringExtra("groupId");
		// These flags are not used on this screen; they are only forwarded to GroupInfoActivity
		// after a successful update.
		isJoined = intent.getBooleanExtra("isJoined", false);
		isManager = intent.getBooleanExtra("isManager", false);
		isMainGroup = intent.getBooleanExtra("isMainGroup", false);

		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The sure menu is inflated for every user; this screen makes no permission check.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.sure, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/*
	 * 点击ActionBar上的按钮事件监听
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.sure_item:
			// The text is checked (not empty, 6-140 characters) and sent as groupBulletin.
			updateClickListener.onClick(null);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 确定按钮监听器
	 */
	private View.OnClickListener updateClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			String bulletin = bulletinEt.getText().toString();
			// Checks run in order, empty text first and then length; for example, 5 characters is
			// rejected while 6 or 140 pass. Each failure shows a toast and sends nothing.
			if(StringUtils.isEmpty(bulletin))
				Toast.makeText(GroupBulletinUpdateActivity.this, "请输入群简介!", Toast.LENGTH_SHORT).show();
			else if(bulletin.length()<6||bulletin.length()>140)
				Toast.makeText(GroupBulletinUpdateActivity.this, "群简介长度为6-140个字符!", Toast.LENGTH_SHORT).show();
			else
				new GroupBulletinThread(bulletin).start();
		}
	};
	
	/**
	 * 群简介修改线程
	 * 
	 * 
	 */
	private class GroupBulletinThread extends Thread implements Runnable{
		private String bulletin;
		
		public GroupBulletinThread(String bulletin){
			this.bulletin = bulletin;
		}
		@Override
		public void run() {
			try{
				// The stored userId is written into the activity field from the worker thread; if
				// it is missing, no request is made and the user gets no feedback.
				userId = shared.getString("userId", null);
				
				if(userId != null){
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", userId));
					params.add(new BasicNameValuePair("groupId", groupId));
					params.add(new BasicNameValuePair("groupBulletin", bulletin));
					JSONObject jsonObject = NetworkUtils.requestUrlByGet(params, "/group/updateGroup", shared);
					
					// A null reply sends no message, so the user sees neither success nor failure.
					if(jsonObject != null){
						Message message = new Message();
						message.what = 0;
						Bundle bundle = new Bundle();
						bundle.putString("json", jsonObject.toString());
						message.setData(bundle);
						handler.sendMessage(message);
					}
				}
			}catch(Exception e){
				Log.e(TAG, e+"");
			}
		}
		
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message message) {
			Bundle bundle = message.getData();
			switch(message.what){
				case 0:{
					try{
						String json = bundle.getString("json");
						JSONObject jsonObject = new JSONObject(json);
						// Success is only the string "0". This activity is not finished, so it
						// stays on the back stack behind the new GroupInfoActivity.
						if("0".equals(jsonObject.getString("resultCode"))){
							Intent intent = new Intent(GroupBulletinUpdateActivity.this, GroupInfoActivity.class);
							intent.putExtra("groupId", groupId);
							intent.putExtra("isJoined", isJoined);
							intent.putExtra("isManager", isManager);
							intent.putExtra("isMainGroup", isMainGroup);
							startActivity(intent);
						}else{
							Toast.makeText(GroupBulletinUpdateActivity.this, getResources().getString(R.string.update_fail), Toast.LENGTH_SHORT).show();
						}
					}catch(Exception e){
						// A reply without resultCode, or invalid JSON, is only logged and shows no
						// toast.
						Log.e(TAG, e+"");
					}
					break;
				}
			}
			super.handleMessage(message);
		}
		
	};
}
