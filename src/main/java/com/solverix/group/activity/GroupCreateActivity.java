/*
 * Collects a name and bulletin for a new group, validates them, and asks the server to create the
 * group. The create button's listener checks the inputs, shows a progress dialog and starts a
 * worker thread that sends groupName, groupBulletin, userId and parentGroupId to
 * /group/createGroup. On resultCode "0" the thread opens GroupTwoCodeActivity with the id, name,
 * number and head URL from datas. Any other code or any exception dismisses the dialog and posts
 * what 0, which the handler turns into a failure toast on the main thread.
 */
package com.solverix.group.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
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
 * 创建群
 * 
 */
public class GroupCreateActivity extends Activity {
	private static final String TAG = "GroupCreateActivity";
	private EditText groupNameET;
	private EditText groupBulletinEt;
	private Button createGroupBtn;
	private SharedPreferences shared;
	private ProgressDialog pd;
	private ActionBar actionBar;
	/**
	 * Filled from the "groupId" extra and left null when no parent is given; a null value is still
	 * added as the parentGroupId parameter.
	 */
	private String parentGroupId;		//父群组id
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_group);

		actionBar = getActionBar();
		
		// Only the up arrow is shown, with the home icon hidden; tapping the arrow arrives as
		// android.R.id.home and finishes the screen.
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		
		actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		
		shared = this.getSharedPreferences("solverix", Context.MODE_PRIVATE);

		groupNameET = (EditText) findViewById(R.id.group_name_et);
		groupBulletinEt = (EditText)findViewById(R.id.group_bulletin_et);

		createGroupBtn = (Button) findViewById(R.id.create_group_btn);
		createGroupBtn.setOnClickListener(createGroupListener);
		
		Intent intent = this.getIntent();
		try{
			parentGroupId = intent.getStringExtra("groupId");
		}catch(Exception e){}
	}

	/*
	 * 点击ActionBar上的按钮事件监听
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 点击创建群按钮监听器
	 */
	private View.OnClickListener createGroupListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (shared != null) {
				final String userId;
				String groupName = groupNameET.getText().toString();	//群名称
				String bulletin = groupBulletinEt.getText().toString();	//群简介
				// The first failing check shows its toast and stops. For example, name "a" fails
				// the 2-10 length rule; the later checks are spaces in the name, an empty
				// bulletin, then the 6-140 bulletin length.
				if(StringUtils.isEmpty(groupName))
					Toast.makeText(GroupCreateActivity.this, "请输入群名称!", Toast.LENGTH_SHORT).show();
				else if(groupName.length()<2 || groupName.length()>10)
					Toast.makeText(GroupCreateActivity.this, "群名称长度为2-10个字符!", Toast.LENGTH_SHORT).show();
				else if(StringUtils.isContaninsSpace(groupName))
					Toast.makeText(GroupCreateActivity.this, "群名称中不能有空格!", Toast.LENGTH_SHORT).show();
				else if(StringUtils.isEmpty(bulletin))
					Toast.makeText(GroupCreateActivity.this, "请输入群简介!", Toast.LENGTH_SHORT).show();
				else if(bulletin.length()<6||bulletin.length()>140)
					Toast.makeText(GroupCreateActivity.this, "群简介长度为6-140个字符!", Toast.LENGTH_SHORT).show();
				else{
					// The dialog is shown before the userId lookup and is dismissed only inside
					// the worker thread.
					pd = ProgressDialog.show(GroupCreateActivity.this, getResources().getString(R.string.be_process_title), getResources().getString(R.string.be_process));
					userId = shared.getString("userId", null);
					if (userId != null){
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									List<NameValuePair> params = new ArrayList<NameValuePair>();
									params.add(new BasicNameValuePair("groupName", groupNameET.getText().toString()));
									params.add(new BasicNameValuePair("groupBulletin", groupBulletinEt.getText().toString()));
									params.add(new BasicNameValuePair("userId", userId));
									params.add(new BasicNameValuePair("parentGroupId", parentGroupId));
									JSONObject jsonReturn = NetworkUtils.requestUrlByGet(params, "/group/createGroup", shared);
					
									// A null reply makes this line throw, so it lands in the catch
									// and is reported as a failure.
									String resultCode = jsonReturn.getString("resultCode");
									// The dialog is dismissed before branching, so both success
									// and failure close it.
									pd.dismiss();
									if ("0".equals(resultCode)) {
										// startActivity is called from the worker thread. This
										// form is not finished, so pressing back returns to it.
										Intent intent = new Intent(GroupCreateActivity.this, GroupTwoCodeActivity.class);
										JSONObject datas = jsonReturn.getJSONObject("datas");
										intent.putExtra("groupId", datas.getString("groupId"));
										intent.putExtra("groupName", datas.getString("groupName"));
										intent.putExtra("groupNumber", datas.getString("groupNumber"));
										intent.putExtra("headUrl", datas.getString("headUrl"));
										startActivity(intent);
									} else {
										Message msg = new Message();
										msg.what = 0;
										handler.sendMessage(msg);
									}
								} catch (Exception e) {
									// 工作线程不能直接弹出Toast，交给handler在主线程提示
									pd.dismiss();
									handler.sendEmptyMessage(0);
									Log.e(TAG, "create group error!");
								}
							}
						}).start();
					}
				}
			}
		}
	};

	/**
	 * Only what 0 is handled, and it always means creation failed, whether the server refused or
	 * the request threw.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				Toast.makeText(GroupCreateActivity.this, "群创建失败，请稍后重试!", Toast.LENGTH_SHORT).show();
				break;
			}
			}
			super.handleMessage(msg);
		}
	};
}
