/*
 * Shows the child groups of one group in a list and opens a group's details on tap. onCreate reads
 * the group id and permission flags from the intent and starts a worker thread that queries
 * /group/getChildrenGroupList with the stored userId. The group array travels back as JSON text
 * through the handler, which builds one map per group into dataList and binds it to the list view.
 * The click listener then indexes dataList by position, and the options menu offers group creation
 * only for a root group or a manager.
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
import android.widget.AdapterView;
import android.widget.ListView;

import com.solverix.R;
import com.solverix.adapter.SimpleImageAdapter;
import com.solverix.util.NetworkUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 子群信息
 * 
 */
public class ChildrenGroupListActivity extends Activity {

	private String TAG = "ChildrenGroupListActivity";
	private String groupId;
	private boolean isManager = false;		//群成员管理权限
	private boolean isMainGroup = false;	//根群
	private String parentGroupId;
	private ListView childrenGroupLv;
	private SharedPreferences shared;
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	private ActionBar actionBar;

	/**
	 * Runs on the thread that created the activity, so the adapter can be set here; only what 0 is
	 * handled, and it carries the group array as JSON text under "json".
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case 0: {
				try {
					String json = bundle.getString("json");
					JSONArray jsonArray = new JSONArray(json);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("groupId", jsonObject.getString("groupId"));
						map.put("headUrl", jsonObject.getString("headUrl"));
						map.put("groupName", jsonObject.getString("groupName"));
						map.put("groupNumber", jsonObject.getString("groupNumber"));
						map.put("groupBulletin", jsonObject.getString("groupBulletin"));
						// The server's groupPeople value fills the group_member_number pattern;
						// for example, "12" is placed wherever the pattern has {0}.
						map.put("joinPeople", MessageFormat.format(getResources().getString(R.string.group_member_number), jsonObject.getString("groupPeople")));
						// Rows are appended to dataList without clearing it, and the click
						// listener relies on these indexes matching list positions.
						dataList.add(map);
					}

					// The four keys map in order to the four view ids of children_group_item;
					// groupId and groupNumber stay in the map but are not displayed.
					SimpleImageAdapter imageAdapter = new SimpleImageAdapter(ChildrenGroupListActivity.this, dataList, R.layout.children_group_item,
							new String[] { "headUrl", "groupName", "joinPeople", "groupBulletin" }, new int[] { R.id.group_list_item_head_iv, R.id.group_list_item_group_name_tv,
									R.id.group_list_item_group_members_tv, R.id.group_list_item_bulletin_tv });
					childrenGroupLv.setAdapter(imageAdapter);
				} catch (Exception e) {
					// A missing key or bad JSON stops the loop; rows added before the failure stay
					// in dataList, but no adapter is set.
					Log.e(TAG, e + "");
				}
				break;
			}
			}
			super.handleMessage(msg);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.children_group_list);

		actionBar = getActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));

		shared = this.getSharedPreferences("solverix", Context.MODE_PRIVATE);

		childrenGroupLv = (ListView) this.findViewById(R.id.children_group_lv);
		childrenGroupLv.setOnItemClickListener(groupClickListener);

		Intent intent = getIntent();
		groupId = intent.getStringExtra("groupId");
		isManager = intent.getBooleanExtra("isManager", false);
		isMainGroup = intent.getBooleanExtra("isMainGroup", false);
		parentGroupId = intent.getStringExtra("parentGroupId");

		// The request runs off the main thread, and its results reach the list only through the
		// handler.
		new InitGroupThread().start();

		super.onCreate(savedInstanceState);
	}

	/*
	 * 创建menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only a root group or a member with management rights gets the create item; everyone else
		// gets an empty menu.
		if (isMainGroup || isManager) {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.group_create, menu);
		}
		return true;
	}

	/*
	 * menu item 点击事件监听器
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.create_group: {
			Intent intent = new Intent(ChildrenGroupListActivity.this, GroupCreateActivity.class);
			// The current group id is sent as "groupId", which GroupCreateActivity stores as the
			// parent id of the new group.
			intent.putExtra("groupId", groupId);
			intent.putExtra("isSmallGroup", true);
			startActivity(intent);
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * 子群列表项点击监听
	 */
	private AdapterView.OnItemClickListener groupClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
			if (dataList == null)
				return;
			if (dataList.size() < position)
				return;

			// 获取群组id
			Map<String, String> groupMap = dataList.get(position);
			Intent intent = new Intent(ChildrenGroupListActivity.this, GroupInfoActivity.class);
			// The details screen gets this row's group id and keeps this list's parentGroupId.
			intent.putExtra("groupId", groupMap.get("groupId").toString());
			intent.putExtra("parentGroupId", parentGroupId);
			startActivity(intent);
		}
	};

	/**
	 * 初始化群信息线程
	 * 
	 * 
	 */
	private class InitGroupThread extends Thread implements Runnable {

		@Override
		public void run() {
			try {
				String userId = shared.getString("userId", null);

				// Without a stored userId no request is made, and the list stays empty.
				if (userId != null) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", userId));
					params.add(new BasicNameValuePair("groupId", groupId));
					// 请求url
					JSONObject jsonObject = NetworkUtils.requestUrlByGet(params, "/group/getChildrenGroupList", shared);

					// 解析response
					if (jsonObject != null) {

						// A response lacking datas or groupList ends the thread quietly, with no
						// message sent.
						if (jsonObject.isNull("datas"))
							return;

						JSONObject datasObject = jsonObject.getJSONObject("datas");

						if (datasObject.isNull("groupList"))
							return;

						JSONArray groupArray = datasObject.getJSONArray("groupList");

						Message message = new Message();
						message.what = 0;
						Bundle bundle = new Bundle();
						bundle.putString("json", groupArray.toString());
						message.setData(bundle);
						handler.sendMessage(message);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e + "");
			}
		}

	}
}
