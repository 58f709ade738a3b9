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
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.solverix.R;
import com.solverix.adapter.SimpleImageAdapter;
import com.solverix.util.NetworkUtils;
import com.solverix.view.PageListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
	 * Page number sent to the server. It starts at 1, and each refresh raises it before fetching,
	 * so page 1 builds the adapter and later pages only notify it.
	 */
	private int currentPage = 1;
	private String groupId;
	/**
	 * Member rows from every page loaded so far, in arrival order. The adapter shows this list,
	 * and the confirm action reads userId from it by row position.
	 */
	private List<Map<String,String>> list = new ArrayList<Map<String,String>>();
	private boolean isJoined = false;
	private boolean isManager = false;
	private boolean isMainGroup = false;
	private String smallGroupId;
	private boolean isSmallGroup = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.small_group_memeber_list);
		actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		shared = getSharedPreferences("solverix", MODE_PRIVATE);
		memberLv = (PageListView) findViewById(R.id.small_group_member_lv);
		memberLv.setRefreshPageListView(new Refresh());
		// Missing boolean extras fall back to false. Missing string extras leave groupId or
		// smallGroupId null.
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
		// The first page loads off the main thread, and its result reaches the handler as message
		// 0.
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
			// Pairs each child row of the list view with the list entry at its position (the first
			// visible row's plus the child index) and collects the userId of every checked row.
			int count = memberLv.getChildCount();
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<count; i++){
				RelativeLayout rl = (RelativeLayout) memberLv.getChildAt(i);
				CheckBox cb = (CheckBox) rl.findViewById(R.id.member_checked_cb);
				if(cb.isChecked()){
					sb.append(list.get(memberLv.getFirstVisiblePosition() + i).get("userId").toString()).append(",");
				}
			}
			// Nothing is sent when no box is checked. Otherwise the trailing comma is cut, so ids
			// 12 and 34 become "12,34".
			if(sb.length()>0){
				new MemberAddThread(sb.substring(0, sb.length()-1)).start();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Fetches one page of 10 members of groupId. Message 0 is posted only when a user id is stored
	 * and the response has datas.memeberList; otherwise the screen stays as it is.
	 */
	private class InitThread extends Thread implements Runnable{

		@Override
		public void run() {
			try{
				String userId = shared.getString("userId", null);//获取用户Id
				if(userId != null){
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
	 * Invites the comma-separated user ids into smallGroupId and hands the raw response to the
	 * handler as message 1.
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
			// Raised before the request, so the first refresh asks for page 2.
			currentPage++;
			new InitThread().start();
		}
	}
	
	/**
	 * Runs on the main thread. Message 0 appends a page of members, and message 1 opens the group
	 * info screen when the invitation result code is "0".
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			switch(msg.what){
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
					// An empty page leaves the list view untouched.
					if(count>0){
						if(currentPage==1){
							adapter = new SimpleImageAdapter(GroupMemberListActivity.this,list,R.layout.small_group_memeber_item,
									new String[]{"userName","headUrl"},new int []{R.id.group_info_member_head_item_name_iv,R.id.group_info_member_head_item_head_iv});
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
					String resultCode = json.getString("resultCode");
					if("0".equals(resultCode)){
						// The small group becomes the shown group, and groupId is passed on as its
						// parent.
						Intent intent = new Intent(GroupMemberListActivity.this, GroupInfoActivity.class);
						intent.putExtra("groupId", smallGroupId);
						intent.putExtra("parentGroupId", groupId);
						intent.putExtra("isJoined", isJoined);
						intent.putExtra("isManager", isManager);
						intent.putExtra("isMainGroup", isMainGroup);
						intent.putExtra("isSmallGroup", isSmallGroup);
						startActivity(intent);
					}
				}catch(Exception e){
					Log.e(TAG, ""+e);
				}
			}
			super.handleMessage(msg);
		};
	};
}
