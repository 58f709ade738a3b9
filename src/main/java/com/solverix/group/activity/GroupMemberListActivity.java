/*
 * Shows a paged list of group members with a checkbox on each row, and sends the checked members'
 * userIds as an invitation to join the small group. onCreate reads the group ids and role flags
 * from the starting intent and starts InitThread, which fetches page currentPage of members off
 * the main thread and posts the JSON array to handler. PageListView's refresh callback increments
 * currentPage and starts another fetch. On the main thread, handler appends the rows to the shared
 * list and either binds a new adapter or notifies the existing one. The confirm menu item joins
 * the checked userIds with commas for MemberAddThread, whose result comes back through the same
 * handler and, when resultCode is "0", opens GroupInfoActivity with the flags passed along.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.solverix.R;
import com.solverix.adapter.SimpleImageAdapter;
import com.solverix.util.NetworkUtils;
import com.solverix.view.PageListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @功能作用:社团成员列表Activity的实现类
 */
public class GroupMemberListActivity extends Activity {
	private static final String TAG = "GroupMemberListActivity";
	private ActionBar actionBar;
	private SimpleImageAdapter adapter;
	private PageListView memberLv;
	private SharedPreferences shared;
	/**
	 * Page number, counted from 1, that the next fetch requests. Only Refresh changes it, and the
	 * handler reads it when a page arrives to decide whether to create the adapter (page 1) or
	 * only notify it.
	 */
	private int currentPage = 1;
	private String groupId;
	/**
	 * Member rows from every page loaded so far, in arrival order. The adapter shows this list,
	 * and the confirm action reads the checked members' userIds from it.
	 */
	private List<Map<String,String>> list = new ArrayList<Map<String,String>>();
	private boolean isJoined = false;
	private boolean isManager = false;
	private boolean isMainGroup = false;
	private String smallGroupId;
	private boolean isSmallGroup = false;
	/**
	 * userIds of the checked members. A row's box is bound to its member's userId, so a
	 * recycled row shows its own member's check and a member keeps it while scrolled away.
	 */
	private Set<String> checkedIds = new HashSet<String>();
	/**
	 * Binds only CheckBox views and returns false for all others, so the adapter's own binding
	 * fills the name and the head image. Because the adapter maps "userId" to the checkbox id,
	 * data here is the row's userId.
	 */
	private SimpleAdapter.ViewBinder checkBinder = new SimpleAdapter.ViewBinder() {
		@Override
		public boolean setViewValue(View view, final Object data, String text) {
			if(!(view instanceof CheckBox)){
				return false;
			}
			CheckBox cb = (CheckBox) view;
			// The old listener is removed first so that restoring the stored state on a recycled
			// row does not fire the previous row's listener and add or remove the wrong userId.
			cb.setOnCheckedChangeListener(null);
			cb.setChecked(checkedIds.contains(data));
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					if(isChecked){
						checkedIds.add(data.toString());
					}else{
						checkedIds.remove(data);
					}
				}
			});
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.small_group_memeber_list);
		actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		shared = getSharedPreferences("solverix", MODE_PRIVATE);
		memberLv = (PageListView) findViewById(R.id.small_group_member_lv);
		memberLv.setRefreshPageListView(new Refresh());
		// Missing extras leave null ids and false flags, and any exception here is swallowed.
		try{
			Intent intent = getIntent();
			groupId = intent.getStringExtra("groupId");
			smallGroupId = intent.getStringExtra("smallGroupId");
			isJoined = intent.getBooleanExtra("isJoined", false);
			isManager = intent.getBooleanExtra("isManager", false);
			isMainGroup = intent.getBooleanExtra("isMainGroup", false);
			isSmallGroup = intent.getBooleanExtra("isSmallGroup", false);
		}catch(Exception e){
		}
		new InitThread().start();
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
		case R.id.sure_item://确定
			// Collects the userId of every checked member, in list order, whether its row is
			// shown or not.
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<list.size(); i++){
				if(checkedIds.contains(list.get(i).get("userId"))){
					sb.append(list.get(i).get("userId")).append(",");
				}
			}
			// With nothing checked, no request is made. Example: if users "7" and "12" are
			// checked, sb is "7,12," and the substring drops the trailing comma to give "7,12".
			if(sb.length()>0){
				new MemberAddThread(sb.substring(0, sb.length()-1)).start();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Does nothing without a stored userId. It requests 10 members for currentPage as read when it
	 * runs, and posts message 0 only when datas.memeberList is present. Otherwise nothing reaches
	 * the handler and the list is left as it was.
	 */
	private class InitThread extends Thread implements Runnable{

		@Override
		public void run() {
			try{
				String userId = shared.getString("userId", null);//获取用户Id
				if(userId != null){
					// Request parameters. This local shadows the activity's member list.
					List<NameValuePair> list = new ArrayList<NameValuePair>();
					list.add(new BasicNameValuePair("userId",userId));
					list.add(new BasicNameValuePair("groupId",groupId));
					list.add(new BasicNameValuePair("count","10"));
					list.add(new BasicNameValuePair("currentPage",currentPage+""));
					JSONObject json = NetworkUtils.requestUrlByGet(list, "/group/getJoinSmallGroupUser", shared);
					if(json !=null){
						if(!json.isNull("datas")){
							if(!json.getJSONObject("datas").isNull("memeberList")){
								Message msg = new Message();
								msg.what = 0;
								Bundle bundle = new Bundle();
								bundle.putString("json",json.getJSONObject("datas").getJSONArray("memeberList").toString());
								msg.setData(bundle);
								handler.sendMessage(msg);
							}
						}
						
					}
				}
			}catch(Exception e){
				Log.e(TAG, e+"");
			}
		}
		
	}
	
	/**
	 * targets is the comma-separated userId string, sent as beInvitedId with smallGroupId as
	 * targetId. If the request returns null, json.toString() throws, the exception is only logged,
	 * and no message is posted.
	 */
	private class MemberAddThread extends Thread implements Runnable{
		
		private String targets;
		public MemberAddThread(String target){
			this.targets = target;
		}

		@Override
		public void run() {
			try{
				String userId = shared.getString("userId", null);//获取用户Id
				if(userId != null){
					List<NameValuePair> list = new ArrayList<NameValuePair>();
					list.add(new BasicNameValuePair("userId",userId));
					list.add(new BasicNameValuePair("targetId",smallGroupId));
					list.add(new BasicNameValuePair("beInvitedId",targets));
					JSONObject json = NetworkUtils.requestUrlByGet(list, "/apply/applyJoinGroup", shared);
					Message msg = new Message();
					msg.what = 1;
					Bundle bundle = new Bundle();
					bundle.putString("json",json.toString());
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}catch(Exception e){
				Log.e(TAG, e+"");
			}
		}
	}
	
	private  class Refresh implements PageListView.RefreshPageListView{

		@Override
		public void refresh() {
			// Incremented before the fetch so that the thread asks for the next page, for example
			// page 2 after page 1.
			currentPage++;
			new InitThread().start();
		}
	}
	
	/**
	 * Runs on the main thread. Message 0 appends a page of members, and message 1 opens the group
	 * info screen when the invitation result code is "0", or else says that sending failed.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			switch(msg.what){
			// Each item must have userId, userName and headUrl. A missing key makes getString
			// throw, which ends the loop with the earlier items already appended to list, and the
			// exception is logged.
			case 0:
				try{
					JSONArray jsonArray = new JSONArray(bundle.getString("json"));
					int count = 0;
					for(int i=0; i<jsonArray.length(); i++){
						JSONObject json = jsonArray.getJSONObject(i);
						Map<String,String> map = new HashMap<String,String>();
						map.put("userId", json.getString("userId"));
						map.put("userName", json.getString("userName"));
						map.put("headUrl", json.getString("headUrl"));
						list.add(map);
						count++;
					}
					if(count>0){
						// The adapter wraps list itself, so later pages only need a notify.
						// Example: page 1 with 10 rows creates the adapter; page 2 with 4 rows
						// grows list to 14 and notifies it. A first page with no rows creates no
						// adapter.
						if(currentPage==1){
							// userId is mapped to the checkbox, which is what makes checkBinder
							// receive each row's userId.
							adapter = new SimpleImageAdapter(GroupMemberListActivity.this,list,R.layout.small_group_memeber_item,
									new String[]{"userName","headUrl","userId"},new int []{R.id.group_info_member_head_item_name_iv,R.id.group_info_member_head_item_head_iv,R.id.member_checked_cb});
							adapter.setViewBinder(checkBinder);
							memberLv.setAdapter(adapter);
						}else{
							adapter.notifyDataSetChanged();
						}
					}
				}catch(Exception e){
					Log.e(TAG, ""+e);
				}
				break;
			case 1:
				try{
					JSONObject json = new JSONObject(bundle.getString("json"));
					// optString yields an empty string when the key is absent, which leads to the
					// failure toast.
					String resultCode = json.optString("resultCode");
					if("0".equals(resultCode)){
						Intent intent = new Intent(GroupMemberListActivity.this, GroupInfoActivity.class);
						// The small group is opened as groupId, and the group from this screen's
						// intent becomes parentGroupId.
						intent.putExtra("groupId", smallGroupId);
						intent.putExtra("parentGroupId", groupId);
						intent.putExtra("isJoined", isJoined);
						intent.putExtra("isManager", isManager);
						intent.putExtra("isMainGroup", isMainGroup);
						intent.putExtra("isSmallGroup", isSmallGroup);
						startActivity(intent);
					}else{
						Toast.makeText(GroupMemberListActivity.this, getResources().getString(R.string.send_fail), Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					Log.e(TAG, ""+e);
				}
			}
			super.handleMessage(msg);
		};
	};
}
