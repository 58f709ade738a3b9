/*
 * Shows a group's three rankings behind three tabs: member totals, sub-groups, and the members of
 * the sub-groups the user joined. Each tab owns a PageListView, a page counter, a backing list, an
 * adapter and a loaded flag. A MemberThread requests one page from the tab's endpoint off the main
 * thread and sends the result to the handler, tagged with the tab's code. The handler turns the
 * JSON into row maps, builds the adapter on page 1 and only notifies it on later pages.
 * RefreshListView pages whichever panel is visible, so panel visibility and the counters must stay
 * in step.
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
import android.widget.Button;
import android.widget.LinearLayout;

import com.solverix.R;
import com.solverix.adapter.SimpleImageAdapter;
import com.solverix.friend.activity.FriendInfoActivity;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;
import com.solverix.view.PageListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GroupMemberActivity extends Activity {
	private ActionBar actionBar;
	/**
	 * Preferences read by each MemberThread for the userId parameter and passed to NetworkUtils
	 * with every request.
	 */
	private SharedPreferences shared;
	
	private String tag = "GroupMemberActivity";
	private PageListView groupMemberLv;
	/**
	 * Taken from the launching intent in onCreate. When it is empty, MemberThread sends nothing,
	 * so no tab loads and no flag changes.
	 */
	private String groupId;
	/**
	 * Created on the first non-empty page 1 of the total tab. Later pages only notify it, because
	 * rows are appended to the same dataList it wraps.
	 */
	private SimpleImageAdapter sAdapter;
	
	//组排名
	private PageListView insideRankLv;
	private SimpleImageAdapter insideAdapter;
	
	//组成员排名
	private PageListView smallGroupRankLv;
	private SimpleImageAdapter smallGroupAdapter;
	
	private LinearLayout totalRankPanel;
	private LinearLayout groupRankPanel;
	private LinearLayout groupMemberRankPanel;
	
	private Button totalRankTab,groupRankTab,groupMemberRankTab;
	
	/**
	 * Opens the profile of the tapped row in the total tab. The position indexes dataList
	 * directly, and isFriend is sent as the text of the stored Boolean.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view,
				int position, long id) {
			Map<String,Object> map = dataList.get(position);
			Intent intent = new Intent(GroupMemberActivity.this,FriendInfoActivity.class);
			intent.putExtra("userId", map.get("userId").toString());
			intent.putExtra("isFriend", map.get("isFriend").toString());
			startActivity(intent);
		}
	};
	
	/**
	 * For the group member tab, isFriend was stored as the server's string, so it is parsed here
	 * and sent as a boolean. The result is false for anything other than "true", ignoring case.
	 */
	private AdapterView.OnItemClickListener smallGroupItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view,
				int position, long id) {
			Map<String,Object> map = smallGroupList.get(position);
			Intent intent = new Intent(GroupMemberActivity.this,FriendInfoActivity.class);
			intent.putExtra("userId", map.get("userId").toString());
			intent.putExtra("isFriend", Boolean.parseBoolean(map.get("isFriend").toString()));
			startActivity(intent);	
		}
	};
	
	/**
	 * Opens a sub-group from the group tab and passes this activity's groupId as its parent. The
	 * handler kept the three flags as strings, and they become booleans here.
	 */
	private AdapterView.OnItemClickListener groupItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view,
				int position, long id) {
			Map<String,Object> map = insideList.get(position);
			Intent intent = new Intent(GroupMemberActivity.this,GroupInfoActivity.class);
			intent.putExtra("groupId", map.get("groupId").toString());
			intent.putExtra("isSmallGroup", true);
			intent.putExtra("parentGroupId", groupId);
			intent.putExtra("isJoined", Boolean.parseBoolean(map.get("isJoined").toString()));
			intent.putExtra("isManager", Boolean.parseBoolean(map.get("isManager").toString()));
			intent.putExtra("isMainGroup", Boolean.parseBoolean(map.get("isMainGroup").toString()));
			startActivity(intent);
			
		}
	};
	
	/**
	 * True means the tab has already had a response. The tab switch fetches only while it is
	 * false, so each tab loads once on its first visit and is not refetched when shown again.
	 * Total starts true because onCreate loads it. A request that fails sets its tab's flag back
	 * to false, so showing the tab again asks for the page that paging has reached once more.
	 */
	private boolean totalIsLoaded = true;
	private boolean insideIsLoaded = false;
	private boolean smallGroupIsLoaded = false;
	
	/**
	 * 添加标签切换的监听 0 总排名 1 组排名 2. 组成员排名
	 */
	private View.OnClickListener tabSwitchListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Each case lights one tab, shows its panel and sets the other two to INVISIBLE.
			// RefreshListView relies on exactly one panel being VISIBLE to choose which list to
			// page.
			switch (view.getId()) {
			case R.id.total_rank_tab_btn:
				totalRankTab.setBackgroundResource(R.drawable.regedit_left_light);
				groupRankTab.setBackgroundResource(R.drawable.regedit_right_black);
				groupMemberRankTab.setBackgroundResource(R.drawable.regedit_right_black);
				totalRankPanel.setVisibility(View.VISIBLE);
				groupRankPanel.setVisibility(View.INVISIBLE);
				groupMemberRankPanel.setVisibility(View.INVISIBLE);
				if(!totalIsLoaded){
					// Reuses the current counter rather than resetting it to 1, so this repeats
					// the page last asked for.
					new MemberThread(currentPage, "/group/getGroupRank", 0).start();
				}
				break;
			case R.id.group_rank_tab_btn:
				totalRankTab.setBackgroundResource(R.drawable.regedit_right_black);
				groupRankTab.setBackgroundResource(R.drawable.regedit_left_light);
				groupMemberRankTab.setBackgroundResource(R.drawable.regedit_right_black);
				totalRankPanel.setVisibility(View.INVISIBLE);
				groupRankPanel.setVisibility(View.VISIBLE);
				groupMemberRankPanel.setVisibility(View.INVISIBLE);
				if(!insideIsLoaded){
					new MemberThread(insideRankCurrentPage, "/group/getGroupInsideRank",1).start();
				}
				break;
			case R.id.group_member_rank_tab_btn:
				totalRankTab.setBackgroundResource(R.drawable.regedit_right_black);
				groupRankTab.setBackgroundResource(R.drawable.regedit_right_black);
				groupMemberRankTab.setBackgroundResource(R.drawable.regedit_left_light);
				totalRankPanel.setVisibility(View.INVISIBLE);
				groupRankPanel.setVisibility(View.INVISIBLE);
				groupMemberRankPanel.setVisibility(View.VISIBLE);
				if(!smallGroupIsLoaded){
					new MemberThread(smallGroupRankCurrentPage, "/group/getJoinSmallGroupRank", 2).start();
				}
				break;
			default:
				break;
			}
		}
	};

	
	/**
	 * One-based page numbers, one per tab. RefreshListView increments them before its request, and
	 * the handler compares them to 1 to decide between replacing the list and appending to it.
	 */
	private int currentPage = 1;
	private int insideRankCurrentPage = 1;
	private int smallGroupRankCurrentPage = 1;
	
	
	//总排名的
	private List<Map<String,Object>> dataList = new ArrayList<Map<String,Object>>();
	//组排名的
	private List<Map<String,Object>> insideList = new ArrayList<Map<String,Object>>();
	//组成员排名
	private List<Map<String,Object>> smallGroupList = new ArrayList<Map<String,Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.group_member_list);
		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(false); 
		actionBar.setDisplayHomeAsUpEnabled(true);// 返回
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		shared = getSharedPreferences("solverix", Context.MODE_PRIVATE);
		groupMemberLv = (PageListView)findViewById(R.id.group_member_list_lv);
		groupMemberLv.setOnItemClickListener(itemClickListener);
		// All three lists share the same refresh logic, which picks the tab by panel visibility,
		// not by which list asked.
		groupMemberLv.setRefreshPageListView(new RefreshListView());
		
		insideRankLv = (PageListView)findViewById(R.id.group_member_inside_rank_lv);
		insideRankLv.setOnItemClickListener(groupItemClickListener);
		insideRankLv.setRefreshPageListView(new RefreshListView());
		
		smallGroupRankLv = (PageListView)findViewById(R.id.group_member_small_group_rank_lv);
		smallGroupRankLv.setOnItemClickListener(smallGroupItemClickListener);
		smallGroupRankLv.setRefreshPageListView(new RefreshListView());
		
		totalRankPanel = (LinearLayout)findViewById(R.id.total_rank_panel);
		groupRankPanel = (LinearLayout)findViewById(R.id.group_rank_panel);
		groupMemberRankPanel = (LinearLayout)findViewById(R.id.group_member_rank_panel);
		
		totalRankTab = (Button)findViewById(R.id.total_rank_tab_btn);
		groupRankTab = (Button)findViewById(R.id.group_rank_tab_btn);
		groupMemberRankTab = (Button)findViewById(R.id.group_member_rank_tab_btn);
		totalRankTab.setOnClickListener(tabSwitchListener);
		groupRankTab.setOnClickListener(tabSwitchListener);
		groupMemberRankTab.setOnClickListener(tabSwitchListener);
		
		// Read before the first request starts, because MemberThread reads the groupId field when
		// it runs.
		groupId = getIntent().getStringExtra("groupId");
		// Loads page 1 of the total tab, which is the tab shown first. The other tabs wait for
		// their first visit.
		new MemberThread(currentPage, "/group/getGroupRank",0).start();
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * actionBar选择事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Home finishes the activity, and the call still returns the superclass result.
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Fetches one page off the main thread and hands the "datas" object to the handler as JSON
	 * text. msg.what carries doCode (0 total, 1 group, 2 group member) to select the handler case.
	 * A failure sends no message; it marks the tab as not loaded.
	 */
	private class MemberThread extends Thread implements Runnable{

		/**
		 * Page number copied at construction. It shadows the activity field, so later increments
		 * do not change this request.
		 */
		private int currentPage; //当前页
		private int doCode;
		private String reqUrl;
		
		private MemberThread(int currentPage,String reqUrl,int doCode) {
			this.currentPage = currentPage;
			this.doCode = doCode;
			this.reqUrl = reqUrl;
		}
		
		@Override
		public void run() {
			JSONObject jsonO = null;
			try {
				// Without a groupId, nothing is requested and neither a message nor the failure
				// callback follows.
				if(StringUtils.isNotEmpty(groupId)){
					String userId = shared.getString("userId", null);
					List<NameValuePair> params = new ArrayList<NameValuePair> ();
					params.add(new BasicNameValuePair("groupId", groupId));
					params.add(new BasicNameValuePair("userId", userId));
					// Page size is fixed at ten rows.
					params.add(new BasicNameValuePair("count", "10"));
					params.add(new BasicNameValuePair("currentPage", currentPage+""));
					// Any failure here, including a missing datas object, skips the message and
					// falls to the catch.
					jsonO = NetworkUtils.requestUrlByGet(params, reqUrl, shared).getJSONObject("datas");
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("json", jsonO.toString());
					msg.setData(data);
					// The handler switches on what to pick the tab, and the JSON travels as text
					// in the bundle.
					msg.what=doCode;
					handler.sendMessage(msg);
				}
			}catch(Exception e){
				Log.e(tag,""+e);
				// Posted so the flag is written on the handler's thread, where the handler sets it
				// and tabSwitchListener reads it. Any code other than 0 or 1 lands in the last
				// branch.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(doCode == 0){
							totalIsLoaded = false;
						}else if(doCode == 1){
							insideIsLoaded = false;
						}else{
							smallGroupIsLoaded = false;
						}
					}
				});
			}
		}
	}
	
	private class RefreshListView implements PageListView.RefreshPageListView{

		@Override
		public void refresh() {
			// Panels are checked in tab order, and only the visible panel's counter advances. For
			// example, with the group tab shown and insideRankCurrentPage at 1, page 2 of the
			// sub-group ranking is requested. The counter stays advanced even if that request
			// fails.
			if(totalRankPanel.getVisibility() == View.VISIBLE){
				++currentPage;
				new MemberThread(currentPage,"/group/getGroupRank",0).start();
			}else if(groupRankPanel.getVisibility() == View.VISIBLE){
				++insideRankCurrentPage;
				new MemberThread(insideRankCurrentPage,"/group/getGroupInsideRank",1).start();
			}else if(groupMemberRankPanel.getVisibility() == View.VISIBLE){
				++smallGroupRankCurrentPage;
				new MemberThread(smallGroupRankCurrentPage,"/group/getJoinSmallGroupRank",2).start();
			}
		}
	}
	
	/**
	 * Created without a looper argument while the activity is constructed, so it is bound to the
	 * main thread's looper. That makes it the place where the lists, adapters and flags are
	 * changed.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			JSONObject json = null;
			try {
				// If parsing fails, json stays null and the chosen case then throws inside its own
				// try, so nothing is shown for that message.
				json = new JSONObject(data.getString("json"));
			} catch (Exception e1) {
				Log.e(tag, ""+e1);
			}
			switch(msg.what){
			case 0:
				try{
					// Page 1 starts a fresh list instance. That is why the adapter is rebuilt
					// below rather than notified: the old adapter still holds the previous list.
					if(currentPage == 1){
						dataList = new ArrayList<Map<String,Object>>();
					}
					
					int count = 0;
					JSONArray jsonArray = new JSONArray(json.getString("groupMemberRankList"));
					// Ranks are computed locally and continue from the rows already held. For
					// example, with 10 rows from page 1, the first row of page 2 gets rank 0+1+10
					// = 11.
					int rank = dataList.size();
					for(int i=0;i<jsonArray.length();i++){
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						String userId = jsonObj.getString("userId");
						String userName = jsonObj.getString("userName");
						String headUrl = jsonObj.getString("headUrl");
						String totalSteps = jsonObj.getString("totalSteps");
						String aveSteps = jsonObj.getString("aveSteps");
						// The server's rank is read and discarded. getString still throws when the
						// key is absent, which aborts the rest of the page.
						jsonObj.getString("rank");
						boolean isFriend = jsonObj.getBoolean("isFriend");
						Map<String,Object> dataMap = new HashMap<String,Object>();
						dataMap.put("userId", userId);
						dataMap.put("userName", userName);
						dataMap.put("headUrl", headUrl);
						dataMap.put("totalSteps", totalSteps);
						dataMap.put("aveSteps", aveSteps);
						dataMap.put("rank", i+1+rank);
						dataMap.put("isFriend", isFriend);
						dataList.add(dataMap);
						count++;
					}
					// An empty page leaves the list and adapter as they are. On page 1, that means
					// no adapter is set.
					if(count>0){
						if(currentPage == 1){
							sAdapter = new SimpleImageAdapter(GroupMemberActivity.this, dataList,
									R.layout.group_member_item,
									new String[] { "rank", "headUrl", "userName", "totalSteps" },
									new int[] { R.id.group_member_item_rank_tv, R.id.group_member_item_head_iv, R.id.group_member_item_name_tv,
											R.id.group_member_item_steps_tv });
							groupMemberLv.setAdapter(sAdapter);
						}else{
							sAdapter.notifyDataSetChanged();
						}
					}
					// Set only when the page parsed fully. A parse failure leaves the previous
					// value, so a failed retry can be tried again.
					totalIsLoaded = true;
				} catch (Exception e) {
					Log.e(tag, ""+e);
				}
				break;
			case 1://组排名
				try{
					if(insideRankCurrentPage == 1){
						insideList = new ArrayList<Map<String,Object>>();
					}
					
					int count = 0;
					JSONArray jsonArray = new JSONArray(json.getString("groupList"));
					int rank = insideList.size();
					for(int i=0;i<jsonArray.length();i++){
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						// This local groupId shadows the activity field for the loop body only.
						String groupId = jsonObj.getString("groupId");
						String groupName = jsonObj.getString("groupName");
						String headUrl = jsonObj.getString("headUrl");
						String totalSteps = jsonObj.getString("totalSteps");
						// The three flags are kept as strings, and groupItemClickListener parses
						// them.
						String isJoined = jsonObj.getString("isJoined");
						String isManager = jsonObj.getString("isManager");
						String isMainGroup = jsonObj.getString("isMainGroup");
						Map<String,Object> dataMap = new HashMap<String,Object>();
						dataMap.put("groupId", groupId);
						dataMap.put("rank", i+1+rank);
						dataMap.put("groupName", groupName);
						dataMap.put("headUrl", headUrl);
						dataMap.put("steps", totalSteps);
						dataMap.put("isJoined", isJoined);
						dataMap.put("isManager", isManager);
						dataMap.put("isMainGroup", isMainGroup);
						insideList.add(dataMap);
						count++;
					}
					if(count>0){
						if(insideRankCurrentPage == 1){
							insideAdapter = new SimpleImageAdapter(GroupMemberActivity.this, insideList,
									R.layout.group_member_item,
									new String[] { "rank", "headUrl", "groupName", "steps" },
									new int[] { R.id.group_member_item_rank_tv, R.id.group_member_item_head_iv, R.id.group_member_item_name_tv,
											R.id.group_member_item_steps_tv });
							insideRankLv.setAdapter(insideAdapter);
						}else{
							insideAdapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					Log.e(tag, ""+e);
				}
				// Unlike the total tab, this is set even when parsing failed, so the tab is not
				// refetched on its next visit.
				insideIsLoaded = true;
				break;
			case 2://组成员排名
				try{
					if(smallGroupRankCurrentPage == 1){
						smallGroupList = new ArrayList<Map<String,Object>>();
					}
					
					int count = 0;
					// Member rows are read from the memeberList array inside datas.
					JSONArray jsonArray = new JSONArray(json.getString("memeberList"));
					int rank = smallGroupList.size();
					for(int i=0;i<jsonArray.length();i++){
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						String userId = jsonObj.getString("userId");
						String userName = jsonObj.getString("userName");
						String headUrl = jsonObj.getString("headUrl");
						String totalSteps = jsonObj.getString("totalSteps");
						String isFriend = jsonObj.getString("isFriend");
						Map<String,Object> dataMap = new HashMap<String,Object>();
						dataMap.put("userId", userId);
						dataMap.put("rank", i+1+rank);
						dataMap.put("userName", userName);
						dataMap.put("headUrl", headUrl);
						dataMap.put("steps", totalSteps);
						dataMap.put("isFriend", isFriend);
						smallGroupList.add(dataMap);
						count++;
					}
					if(count>0){
						if(smallGroupRankCurrentPage == 1){
							smallGroupAdapter = new SimpleImageAdapter(GroupMemberActivity.this, smallGroupList,
									R.layout.group_member_item,
									new String[] { "rank", "headUrl", "userName", "steps" },
									new int[] { R.id.group_member_item_rank_tv, R.id.group_member_item_head_iv, R.id.group_member_item_name_tv,
											R.id.group_member_item_steps_tv });
							smallGroupRankLv.setAdapter(smallGroupAdapter);
						}else{
							smallGroupAdapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					Log.e(tag, ""+e);
				}
				// As with the group tab, this is set regardless of parse errors.
				smallGroupIsLoaded = true;
				break;
			}
			super.handleMessage(msg);
		}
	};
}
