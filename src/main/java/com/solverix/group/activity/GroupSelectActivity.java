/*
 * Searches groups by keyword in pages of 10 and lists the results. Tapping a row opens
 * GroupInfoActivity with that group's flags, plus the search box text as inviteCode.
 * SearchListener checks the text, disables the search button and runs the request on a new thread,
 * which posts message 0 with the group array or message 1 on any exception. The handler re-enables
 * the button and either replaces or extends groupList and the adapter. The activity's currntPage
 * is shared state: a new search resets it to 1, while the list view's refresh callback increments
 * it and requests that page. When the activity is started with a groupNumber extra, that text is
 * filled in and searched at once.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solverix.R;
import com.solverix.adapter.SimpleImageAdapter;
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

/**
 * @功能作用:社团检索Activity的实现类
 */
public class GroupSelectActivity extends Activity{
	private ActionBar actionBar;
	private LinearLayout interestingLL, searchResultLL;
	private SimpleImageAdapter groupItemAdapter;
	private PageListView groupLV;
	private EditText groupNameET;
	private Button searchBtn;
	/**
	 * Page counted from 1. The handler reads it when a response arrives to decide whether to start
	 * a fresh list.
	 */
	private int currntPage = 1;
	private String tag = "GroupSelectActivity";
	/**
	 * Rows in the order the adapter shows them. The item click indexes it by position, and each
	 * page-1 response replaces it with a new list.
	 */
	private List<Map<String, Object>> groupList = new ArrayList<Map<String, Object>>();
	private SharedPreferences shared;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.select_group);
		actionBar = this.getActionBar();
		actionBar.setHomeButtonEnabled(false);//设置Home按钮不可用
		actionBar.setDisplayHomeAsUpEnabled(true);//设置显示Up导航按钮
		actionBar.setDisplayShowHomeEnabled(false);//设置是否显示Home按钮图标
		actionBar.setBackgroundDrawable(this.getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		shared = getSharedPreferences("solverix", MODE_PRIVATE);
		groupNameET = (EditText) findViewById(R.id.group_name_et);
		groupLV = (PageListView) findViewById(R.id.search_group_lv);
		groupLV.setRefreshPageListView(new RefreshListView());
		groupLV.setOnItemClickListener(groupClickListener);
		searchBtn = (Button) findViewById(R.id.search_group_btn);
		// Passes page 1 with isEmpty true, so every tap of the button starts a new search at page
		// 1.
		searchBtn.setOnClickListener(new SearchListener(currntPage,true));//检索按钮点击事件
		searchResultLL = (LinearLayout) findViewById(R.id.search_group_result_panel);
		interestingLL = (LinearLayout) findViewById(R.id.search_group_interesting_panel);
		Intent intent = getIntent();
		try{
			String groupNumber = intent.getStringExtra("groupNumber");
			if(StringUtils.isNotEmpty(groupNumber)){
				groupNameET.setText(groupNumber);
				new SearchListener(currntPage,true).onClick(null);
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * 选择菜单点击事件实现方法
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
        case android.R.id.home:
        	finish();
        	break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	//事件
	private AdapterView.OnItemClickListener  groupClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
			// The position indexes groupList directly. The flags were stored as boxed booleans by
			// the handler, which is why the casts hold.
			Map<String,Object> map = groupList.get(position);
			Intent intent = new Intent(GroupSelectActivity.this, GroupInfoActivity.class);
			intent.putExtra("groupId",map.get("groupId").toString());
			intent.putExtra("isJoined", (Boolean)map.get("isJoined"));
			intent.putExtra("isManager", (Boolean)map.get("isManager"));
			intent.putExtra("isMainGroup", (Boolean)map.get("isMainGroup"));
			intent.putExtra("isInvite", (Boolean)map.get("isInvite"));
			// The search box's current text is sent, and it may have been edited since the search
			// ran.
			intent.putExtra("inviteCode", groupNameET.getText().toString());
			startActivity(intent);
		}
	};
	
	/*
	 * 检索按钮点击事件
	 */
	private class SearchListener implements android.view.View.OnClickListener{
		/**
		 * isEmpty true marks a new search, which resets the activity's page. currntPage is the
		 * page this listener requests, kept apart from the activity's field of the same name.
		 */
		private boolean isEmpty=true;
		private int currntPage;

		
		public SearchListener(int currntPage,boolean isEmpty){
			this.currntPage = currntPage;
			this.isEmpty = isEmpty;
		}

		@Override
		public void onClick(View arg0) {
			final String groupName = groupNameET.getText().toString();//获取检索框中文字
			if(StringUtils.isNotEmpty(groupName)){//检索框中文字不为空
				// A new search starts again at page 1. The old rows stay, and can be tapped, until
				// the handler swaps in a fresh list for the new page 1.
				if(this.isEmpty){
					//新的检索从第一页开始
					GroupSelectActivity.this.currntPage = 1;
				}

				final String userId = shared.getString("userId", null);//获取用户Id
				
				// Without a stored userId nothing is sent, and the button stays clickable.
				if(userId != null){
					// The button stays unclickable until the handler's message 0 or 1 re-enables
					// it.
					searchBtn.setClickable(false);
					new Thread(new Runnable(){

						@Override
						public void run() {
							try{
								
								List<NameValuePair> list = new ArrayList<NameValuePair>();
								list.add(new BasicNameValuePair("userId",userId));
								// Sends this listener's own page field, not the activity's. The
								// keyword is trimmed before it is sent.
								list.add(new BasicNameValuePair("currentPage",currntPage+""));
								list.add(new BasicNameValuePair("count","10"));
								list.add(new BasicNameValuePair("groupKey",groupName.trim()));
								
								JSONObject json = NetworkUtils.requestUrlByGet(list, "/group/grepGroup", shared);
								// A response without datas or groupList throws here; the exception
								// is logged and message 1 gives the button back.
								JSONObject datas = json.getJSONObject("datas");
								JSONArray jsonArray = datas.getJSONArray("groupList");
								Message msg = new Message();
								msg.what = 0;
								Bundle bundle = new Bundle();
								bundle.putString("groupList", jsonArray.toString());
								msg.setData(bundle);
								handler.sendMessage(msg);
								
							}catch(Exception e){
								Log.e(tag, e+"");
								handler.sendEmptyMessage(1);
							}
							
						}
						
					}).start();
				}
			}else{
				Toast.makeText(GroupSelectActivity.this, GroupSelectActivity.this.getResources().getString(R.string.please_input_search_content), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	private class RefreshListView implements PageListView.RefreshPageListView{

		@Override
		public void refresh() {
			// The activity's page is incremented first and then passed with isEmpty false, so the
			// request asks for that page without any reset. Example: after page 1 has loaded, a
			// refresh requests page 2.
			currntPage = currntPage+1;
			new SearchListener(currntPage,false).onClick(null);
		}
	}

	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			switch(msg.what){
			case 0:
				try{
					searchBtn.setClickable(true);
					String groupListJson = bundle.getString("groupList");//获取群组列表
					JSONArray groupJsonArray = new JSONArray(groupListJson);//转换成Json
					List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();//新建集合
					// Decided by the activity's page when the response arrives, so a page-1
					// response starts a new list while the old rows are dropped.
					if(currntPage==1){
						groupList = new ArrayList<Map<String,Object>>();
					}
					for(int i=0; i<groupJsonArray.length(); i++){//循环群列表的Json数组
						Map<String, Object> groupMap = new HashMap<String, Object>();//群组信息Map
						JSONObject jsonObj = groupJsonArray.getJSONObject(i);//检索一条群组记录Json对象
						
						// Every key read here is required. A missing one makes get throw, which
						// ends the loop with earlier rows already added to groupList but with no
						// adapter update, and the exception is logged.
						String groupNumber = jsonObj.getString("groupNumber");//群组号
						String groupName = jsonObj.getString("groupName");//群组名称
						String groupPeople = jsonObj.getString("groupPeople");//群人数
						String groupBulletin = jsonObj.getString("groupBulletin");//团体寄语
						String groupId = jsonObj.getString("groupId");
						String headUrl = jsonObj.getString("headUrl");//群组小头像
						boolean isJoined = jsonObj.getBoolean("isJoined");
						boolean isManager = jsonObj.getBoolean("isManager");
						boolean isMainGroup = jsonObj.getBoolean("isMainGroup");
						boolean isInvite = jsonObj.getBoolean("isInvite");
						
						// These keys feed the adapter's from-array and the item click listener.
						groupMap.put("groupHead", headUrl);
						groupMap.put("groupName",groupName);
						groupMap.put("groupBulletin",groupBulletin);
						groupMap.put("groupId",groupId);
						groupMap.put("isJoined", isJoined);
						groupMap.put("isManager", isManager);
						groupMap.put("isMainGroup", isMainGroup);
						groupMap.put("isInvite", isInvite);
						
						groupList.add(groupMap);
						list.add(groupMap);
					}
					
					// list holds only this page's rows, and its size tells whether the page
					// brought anything new.
					if(list.size()>0 || currntPage==1){
						// Page 1 creates and binds the adapter, even when empty, and later pages
						// just notify it. An empty later page changes nothing on screen.
						if(currntPage==1){
							groupItemAdapter = new SimpleImageAdapter(GroupSelectActivity.this, groupList, R.layout.search_group_item, new String[]{"groupHead","groupName","groupBulletin"}, new int[]{R.id.item_group_pic_iv,R.id.item_group_name_tv,R.id.item_group_bulletin_tv});
							groupLV.setAdapter(groupItemAdapter);
						}else{
							groupItemAdapter.notifyDataSetChanged();
						}
					}
				}catch(Exception e){
					Log.e(tag, e+"");
				}
				break;
			// Only re-enables the button, leaving the current rows on screen.
			case 1:// 检索失败
				searchBtn.setClickable(true);
				break;
			}
			super.handleMessage(msg);
		}
		
	};
}
