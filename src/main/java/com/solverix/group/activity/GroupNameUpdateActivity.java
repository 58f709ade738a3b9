/*
 * Renames a group. The confirm menu item checks the entered name, and GroupNameThread sends it to
 * the server off the main thread, posting the response to handler. When resultCode is "0", the
 * handler opens GroupInfoActivity for the same group; any other code shows a failure toast. The
 * group id and role flags come from the starting intent and are only passed on to the next screen.
 */
package com.solverix.group.activity;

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
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * @功能作用:群组名称更改类
 */

public class GroupNameUpdateActivity extends Activity{
	private static final String TAG = "GroupNameUpdateActivity";
	private EditText nameEt;
	private SharedPreferences shared;
	private String groupId;
	private ActionBar actionBar;
	private boolean isJoined = false;
	private boolean isManager = false;
	private boolean isMainGroup = false;
	private String userId;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		shared = getSharedPreferences("solverix", MODE_PRIVATE);
		setContentView(R.layout.group_name_update);
		nameEt = (EditText) findViewById(R.id.group_update_name_et);
		Intent intent = getIntent();
		groupId = intent.getStringExtra("groupId");
		isJoined = intent.getBooleanExtra("isJoined", false);
		isManager = intent.getBooleanExtra("isManager", false);
		isMainGroup = intent.getBooleanExtra("isMainGroup", false);
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sure, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 选择菜单点击事件实现方法
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
        case android.R.id.home:
        	finish();
        	break;
		// The checks run in order: empty, then length outside 2 to 10 characters, then any space.
		// Example: "a" is rejected for length, "ab" passes the length check, and "a b" is rejected
		// for the space. The length counts UTF-16 chars.
		case R.id.sure_item://确定
			String nickName = nameEt.getText().toString();//群名称
			if(StringUtils.isEmpty(nickName)){//群名称为空
				Toast.makeText(GroupNameUpdateActivity.this,getResources().getString(R.string.please_input_nickname),Toast.LENGTH_SHORT).show();
			}else{
				if(nickName.length()<2 || nickName.length()>10){//群名称长度
					Toast.makeText(GroupNameUpdateActivity.this,"群名称长度为2-10个字符!",Toast.LENGTH_SHORT).show();
				}else{
					if(StringUtils.isContaninsSpace(nickName)){
						Toast.makeText(GroupNameUpdateActivity.this,"群名称中不能有空格!",Toast.LENGTH_SHORT).show();
					}else{
						new GroupNameThread(nickName).start();
					}
				}
				
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Repeats the confirm item's checks word for word, so a change to the name rules must be made
	 * in both places.
	 */
	private View.OnClickListener updateClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			String nickName = nameEt.getText().toString();//群名称
			if(StringUtils.isEmpty(nickName)){//群名称为空
				Toast.makeText(GroupNameUpdateActivity.this,getResources().getString(R.string.please_input_nickname),Toast.LENGTH_SHORT).show();
			}else{
				if(nickName.length()<2 || nickName.length()>10){//群名称长度
					Toast.makeText(GroupNameUpdateActivity.this,"群名称长度为2-10个字符!",Toast.LENGTH_SHORT).show();
				}else{
					if(StringUtils.isContaninsSpace(nickName)){
						Toast.makeText(GroupNameUpdateActivity.this,"群名称中不能有空格!",Toast.LENGTH_SHORT).show();
					}else{
						new GroupNameThread(nickName).start();
					}
				}
				
			}
		}
	};
	
	
	/**
	 * Reads userId into the activity's field as it runs and does nothing when it is absent. A null
	 * response posts no message, so the user sees no result.
	 */
	private class GroupNameThread extends Thread implements Runnable{
		private String nickName;
		public GroupNameThread(String nickName){
			this.nickName = nickName;
		}
		
		
		@Override
		public void run() {
			try{
				userId = shared.getString("userId", null);
				if(userId != null){
					List<NameValuePair> list = new ArrayList<NameValuePair>();
					list.add(new BasicNameValuePair("userId",userId));
					list.add(new BasicNameValuePair("groupId", groupId));
					list.add(new BasicNameValuePair("groupName",nickName));
					JSONObject json = NetworkUtils.requestUrlByGet(list, "/group/updateGroup", shared);
					if(json != null){
						Message msg = new Message();
						msg.what = 0;
						Bundle bundle = new Bundle();
						bundle.putString("json", json.toString());
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				}
			}catch(Exception e){
				Log.e(TAG, e+"");
			}
		}
		
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			switch(msg.what){
			case 0:
				try{
					JSONObject json = new JSONObject(bundle.getString("json"));
					// getString throws when resultCode is missing. The exception is only logged,
					// and no toast is shown.
					if("0".equals(json.getString("resultCode"))){
						Intent intent = new Intent(GroupNameUpdateActivity.this, GroupInfoActivity.class);
						intent.putExtra("groupId", groupId);
						intent.putExtra("isJoined", isJoined);
						intent.putExtra("isManager", isManager);
						intent.putExtra("isMainGroup", isMainGroup);
						startActivity(intent);
					}else{
						Toast.makeText(GroupNameUpdateActivity.this, getResources().getString(R.string.update_fail), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					Log.e(TAG, e+"");
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
}
