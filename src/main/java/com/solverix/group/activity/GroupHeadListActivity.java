/*
 * Shows a group's members as a grid of avatars and lets a group owner or manager remove members.
 * onCreate reads the group and the caller's role from the Intent, then starts
 * InitMemberHeadThread, which fetches the member list and posts it to the handler. The handler
 * builds the grid rows on the UI thread. Taps go through HeadItemClickListener, which switches
 * delete mode or starts GroupDelThread; that thread's reply returns through the same handler,
 * which drops the deleted row.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solverix.R;
import com.solverix.group.adapter.GroupMemberAdapter;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GroupHeadListActivity extends Activity {
	private static final String TAG = "GroupHeadListActivity"; 
	private ActionBar actionBar;// actionbar
	private GridView memberHeadGv;// 成员头像列表
	private SharedPreferences shared;// 共享参数
	/**
	 * Grid rows, one map per member, plus an optional trailing delete tile. Only the handler and
	 * the click listener touch it, so it is read and changed on the UI thread.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private String groupId;// 群组ID
	private boolean isManager = false;// 当前用户是否为管理员
	private boolean isMainGroup = false;// 当前用户是否为群主
	private GroupMemberAdapter adapter;// 群成员头像列表适配器
	private boolean isDelMode = false;// 是否处于删除模式

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.group_member_head_list);
		this.actionBar = this.getActionBar();
		this.actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(this.getBaseContext().getResources()
				.getDrawable(R.drawable.actionbar_bg));
		this.shared = this.getSharedPreferences("solverix", Context.MODE_PRIVATE);
		this.memberHeadGv = (GridView) this
				.findViewById(R.id.group_member_head_list_gv);
		this.memberHeadGv.setOnItemClickListener(new HeadItemClickListener());
		Intent intent = this.getIntent();
		// A missing flag reads as false, so no delete tile is added unless the caller passes
		// isManager or isMainGroup as true.
		this.groupId = intent.getStringExtra("groupId");
		this.isManager = intent.getBooleanExtra("isManager", false);
		this.isMainGroup = intent.getBooleanExtra("isMainGroup", false);
		// The grid has no adapter until the what=0 message arrives, so nothing shows before the
		// request finishes.
		new InitMemberHeadThread().start();
		super.onCreate(savedInstanceState);
	}

	// 成员头像点击监听
	private class HeadItemClickListener implements
			android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int postion, long id) {
			Map<String, Object> map = list.get(postion);
			// An empty userId marks the trailing delete tile, which exists only for managers and
			// group owners. Tapping it toggles delete mode, kept by the screen in isDelMode, not
			// in a row view that the grid uses again for other members.
			if (StringUtils.isEmpty(map.get("userId").toString())) {
				if (!isDelMode) {
					isDelMode = true;
					// Goes through the rows shown; the delete tile, whose flags are empty, never
					// gets a delete icon of its own.
					for (int i = 0; i < adapterView.getChildCount(); i++) {
						RelativeLayout item = (RelativeLayout) adapterView
								.getChildAt(i);
						TextView groupMainTv = (TextView) item.findViewById(R.id.group_member_is_group_main);
						TextView managerTv  = (TextView) item.findViewById(R.id.group_member_is_manager);
						// The flags are JSON strings, not booleans. Rows marked as owner or
						// manager, and the delete tile whose flags are empty, fail this test, so
						// they never get a delete icon.
						if ("false".equals(groupMainTv.getText().toString()) 
								&& "false".equals(managerTv.getText().toString())) {
							ImageView imageView = (ImageView) item
									.findViewById(R.id.group_memeber_del_iv);
							imageView.setVisibility(ImageView.VISIBLE);
						}
					}
				} else {
					isDelMode = false;
					// Hides the icon on every row shown, whatever its flags.
					for (int i = 0; i < adapterView.getChildCount(); i++) {
						RelativeLayout item = (RelativeLayout) adapterView
								.getChildAt(i);
						ImageView imageView = (ImageView) item
								.findViewById(R.id.group_memeber_del_iv);
						imageView.setVisibility(ImageView.INVISIBLE);
					}
				}
			} else if (isDelMode) {
				// A member is deleted only in delete mode. The what=1 message drops the entry
				// with this userId once the server answers.
				new GroupDelThread(map.get("userId").toString()).start();
				// The icon is hidden as soon as the tap lands, before the server replies.
				ImageView imageView = (ImageView) view
						.findViewById(R.id.group_memeber_del_iv);
				imageView.setVisibility(ImageView.INVISIBLE);
			}

		}

	}

	/**
	 * The Handler is built while the activity is constructed on the main thread, so handleMessage
	 * runs there and can touch list, adapter and views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case 0:// 初始化成员头像列表
				try {
					// Every member must carry all six keys. A missing key makes getString throw,
					// which is logged, and then no adapter is set at all.
					JSONArray jsonArray = new JSONArray(data.getString("json"));
					for (int i = 0; i < jsonArray.length(); i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						JSONObject json = jsonArray.getJSONObject(i);
						map.put("userId", json.getString("userId"));
						map.put("userName", json.getString("userName"));
						map.put("headUrl", json.getString("headUrl"));
						map.put("isFriend", json.getString("isFriend"));
						map.put("isManager", json.getString("isManager"));
						map.put("isMainGroup", json.getString("isMainGroup"));
						list.add(map);
					}
					// With 3 members and a manager viewing, the list ends at 4 rows; the last one
					// holds a drawable resource id as its headUrl in place of a URL string.
					if(isManager || isMainGroup){
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("userId", "");
						map.put("userName", "");
						map.put("headUrl", R.drawable.group_member_del);
						map.put("isFriend", "");
						map.put("isManager", "");
						map.put("isMainGroup", "");
						list.add(map);
					}
					adapter = new GroupMemberAdapter(
							GroupHeadListActivity.this, list);
					memberHeadGv.setAdapter(adapter);
				} catch (Exception e) {
					Log.e(TAG, "" + e);
				}
				break;
			case 1:// 删除群成员
				try {
					JSONObject json = new JSONObject(data.getString("json"));
					String resultCode = json.getString("resultCode");
					// Any other resultCode leaves the list as it is, though the tapped row's icon
					// has already been hidden.
					if ("0".equals(resultCode)) {
						// Removes the member that this reply is for, wherever it now stands.
						for (int i = 0; i < list.size(); i++) {
							// The row is matched by the memberId carried in the message, not by
							// its position, so rows that moved since the tap are still found.
							if (list.get(i).get("userId").equals(data.getString("memberId"))) {
								list.remove(i);
							}
						}
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					Log.e(TAG, "" + e);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	// 获取群成员头像列表
	private class InitMemberHeadThread extends Thread implements Runnable {
		@Override
		public void run() {
			try {
				// With no stored userId, no request is made and no message is posted, so the grid
				// stays empty.
				String userId = shared.getString("userId", null);
				if (userId != null) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", userId));
					params.add(new BasicNameValuePair("groupId", groupId));
					// Asks for page 1 of up to 500 members; any members past that are not fetched.
					params.add(new BasicNameValuePair("count", "500"));
					params.add(new BasicNameValuePair("currentPage", "1"));
					JSONObject json = NetworkUtils.requestUrlByGet(params,
							"/group/getGroupMemberHead", shared);
					// A message is posted only when both datas and memberList are present and not
					// null.
					if (!json.isNull("datas")) {
						JSONObject jsonO = json.getJSONObject("datas");
						if (!jsonO.isNull("memberList")) {
							Message msg = new Message();
							msg.what = 0;
							Bundle data = new Bundle();
							data.putString("json", jsonO.getJSONArray(
									"memberList").toString());
							msg.setData(data);
							handler.sendMessage(msg);
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
		}

	}

	// 删除群成员
	private class GroupDelThread extends Thread implements Runnable {
		private String memberId;

		public GroupDelThread(String memberId) {
			this.memberId = memberId;
		}

		@Override
		public void run() {
			try {
				String userId = shared.getString("userId", null);
				if (userId != null) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", userId));
					params.add(new BasicNameValuePair("groupId", groupId));
					params.add(new BasicNameValuePair("memberId", memberId));
					JSONObject json = NetworkUtils.requestUrlByGet(params,
							"/group/delMember", shared);
					// The reply is posted whatever its result; the handler decides from
					// resultCode.
					Message msg = new Message();
					msg.what = 1;
					Bundle data = new Bundle();
					data.putString("json", json.toString());
					// Carries the id so the handler knows which row this reply refers to.
					data.putString("memberId", memberId);
					msg.setData(data);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button closes this screen and returns to the previous one.
			this.finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
