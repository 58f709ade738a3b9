/*
 * Searches users by a typed key and shows them in a paged list, ten per request. A press of the
 * search button, or a userNumber extra in the starting intent, runs SearchListener for page 1 with
 * a fresh list. The list view's refresh callback asks for the next page and appends to it. Each
 * request runs on a worker thread, which posts the returned JSON array to handler. handler parses
 * the rows into userList on the activity's thread and either sets a new adapter or notifies the
 * current one; tapping a row opens FriendInfoActivity with that user's id and isFriend flag.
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
 * 查找好友页面
 */
public class FriendSelectActivity extends Activity {

	private String tag = "FriendSelectActivity";
	private SharedPreferences sp;
	private Button searchBtn; //搜索按扭
	private LinearLayout searchResultLL; //搜索人员展示容器
	private LinearLayout interestingLL;
	private Button searchResultTabBtn,interestingTabBtn; //按扭
	private ActionBar actionBar;
	private EditText friendKeyET; //搜索文本
	private PageListView friendLV;//用户listview
	private SimpleImageAdapter userItemAdapter;//适配器
	/**
	 * Page counter shared with paging. It starts at 1, refresh() raises it and a new search sets it
	 * back to 1. The handler builds a fresh adapter while this is 1; otherwise it just notifies the
	 * existing adapter.
	 */
	private int currntPage = 1; //当前页数
	/**
	 * Row maps keyed userName, head, mood, userId and isFriend. handler appends to this list and
	 * the adapter reads it. A new search replaces the list object rather than clearing it.
	 */
	private List<Map<String, Object>> userList = new ArrayList<Map<String, Object>>();
	/**
	 * Logged-in id from shared preferences. While it is null, a search shows a login toast instead
	 * of sending a request.
	 */
	private String userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.select_friend);
		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		
		sp = this.getSharedPreferences("solverix", Activity.MODE_PRIVATE);
		userId = sp.getString("userId", null); 
		
		friendKeyET =(EditText)super.findViewById(R.id.friend_name_et);
		friendLV = (PageListView) findViewById(R.id.search_friend_lv);
		friendLV.setOnItemClickListener(userClickListener);
		friendLV.setRefreshPageListView(new RefreshListView());
		searchBtn = (Button) super.findViewById(R.id.search_friend_btn);
		// The listener keeps its own copy of the page, 1 here, and isEmpty true, so every button
		// press starts a fresh search from page 1.
		searchBtn.setOnClickListener(new SearchListener(this.currntPage, true));
		
		searchResultLL = (LinearLayout)super.findViewById(R.id.search_friend_result_panel);
		interestingLL = (LinearLayout)super.findViewById(R.id.search_friend_interesting_panel);
		
		//根据号码查询
		Intent intent = getIntent();
		// The userNumber extra fills in the key and starts a search at once, as if the button were
		// pressed; onClick never reads its null view argument.
		try {
			String userNumber = intent.getStringExtra("userNumber");
			if (StringUtils.isNotEmpty(userNumber)) {
				friendKeyET.setText(userNumber);
				new SearchListener(this.currntPage, true).onClick(null);
			}
		} catch(Exception ex) {
			
		}
		
	}
	
	/**
	 * 刷新
	 */
	private class RefreshListView implements PageListView.RefreshPageListView {

		@Override
		public void refresh() {
			// Raises the shared page first, so handler sees a page above 1 and appends instead of
			// building a new adapter. For example, after page 1 a refresh requests page 2.
			++currntPage;
			new SearchListener(currntPage, false).onClick(null);
		}
		
	}
	
	/**
	 * 搜索
	 */
	private class SearchListener implements View.OnClickListener {

		/**
		 * true marks a fresh search: the list is replaced and the shared page is set back to 1
		 * before the request.
		 */
		private boolean isEmpty = true;
		/**
		 * The page sent to the server. It shadows the activity field and is fixed when the
		 * listener is built.
		 */
		private int currntPage;
		
		public SearchListener(int currntPage, boolean isEmpty) {
			this.currntPage = currntPage;
			this.isEmpty = isEmpty;
		}
		
		@Override
		public void onClick(View view) {
			final String friendKey = FriendSelectActivity.this.friendKeyET.getText().toString(); //搜索内容
			// An empty key only shows a toast; no thread is started and the button stays
			// clickable.
			if (StringUtils.isNotEmpty(friendKey)) {
				// This blocks repeated presses while the request runs. It is turned back on when the
				// request ends, whatever its result.
				FriendSelectActivity.this.searchBtn.setClickable(false);

				if (this.isEmpty) {
					FriendSelectActivity.this.userList = new ArrayList<Map<String, Object>>();//清空list
					FriendSelectActivity.this.currntPage = 1;
				}
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							if (FriendSelectActivity.this.userId != null) {
								List<NameValuePair> params = new ArrayList<NameValuePair>();
								// Sends this listener's own page rather than the activity field,
								// along with a fixed page size of 10 and the trimmed key.
								params.add(new BasicNameValuePair("currentPage", Integer.toString(currntPage)));//当前页数
								params.add(new BasicNameValuePair("count", "10"));//每次请求个数
								params.add(new BasicNameValuePair("friendKey", friendKey.trim()));//搜索内容
								params.add(new BasicNameValuePair("userId", FriendSelectActivity.this.userId));//用户id
								
								JSONObject json = NetworkUtils.requestUrlByGet(params, "/user/grepFriend", null);
								JSONObject dataJson = json.getJSONObject("datas");
								// A missing or null userList posts nothing, so the list on screen
								// stays as it was; the finally block still re-enables the button.
								if (!dataJson.isNull("userList")) {
									JSONArray jsonArray = dataJson.getJSONArray("userList");
									Message msg = new Message();
									msg.what = 0;
									Bundle data = new Bundle();
									data.putString("userList", jsonArray.toString());
									msg.setData(data);
									FriendSelectActivity.this.handler.sendMessage(msg);
								}
							} else {
								// Toast只能在主线程显示
								FriendSelectActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(FriendSelectActivity.this, "请先登录！", Toast.LENGTH_SHORT).show();
									}
								});
							}
						} catch(Exception e) {
							Log.e(FriendSelectActivity.this.tag, "search friend error!" + e); 
						} finally {
							FriendSelectActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									FriendSelectActivity.this.searchBtn.setClickable(true);
								}
							});
						}
					}
				}).start();
			} else {
				Toast.makeText(FriendSelectActivity.this, "请输入搜索内容！", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Created with the activity, so it handles messages on the activity's thread and may touch
	 * views. Message 0 carries the user array as a JSON string under the key userList.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData(); 
			
			switch(msg.what) {
				case 0 : {
					try {
						FriendSelectActivity.this.searchBtn.setClickable(true);//恢复按钮可点
						String userListJson = data.getString("userList");
						JSONArray userJsonArray = new JSONArray(userListJson);
						// Counts the parsed rows. An empty later page leaves the list view and
						// adapter untouched.
						int count = 0;
						for (int i = 0, len = userJsonArray.length(); i < len; i++) {
							Map<String, Object> groupMap = new HashMap<String, Object>();
							JSONObject jsonObj = userJsonArray.getJSONObject(i);
							String userId = jsonObj.getString("userId");
							String userName = jsonObj.getString("userName");
							String headUrl = jsonObj.getString("headUrl");
							String mood = jsonObj.getString("mood");
							// A row missing any of these five keys throws and jumps to the catch.
							// Rows added before it stay in userList, but the adapter step below is
							// skipped for this response.
							boolean isFriend = jsonObj.getBoolean("isFriend");
							groupMap.put("userName", userName);
							groupMap.put("head", headUrl);
							groupMap.put("mood", mood);
							groupMap.put("userId", userId);
							groupMap.put("isFriend", isFriend);
							FriendSelectActivity.this.userList.add(groupMap);
							count++;
						}
						// Page 1 always gets a new adapter, even with zero rows, so an empty
						// result clears the old rows from the screen. Page 3 with 4 rows only
						// notifies the adapter; page 3 with 0 rows changes nothing.
						if (count > 0 || FriendSelectActivity.this.currntPage == 1) {
							if (FriendSelectActivity.this.currntPage == 1) {
								FriendSelectActivity.this.userItemAdapter = new SimpleImageAdapter(FriendSelectActivity.this, userList, 
										R.layout.search_friend_item, 
										new String[] { "head", "userName", "mood"}, 
										new int[] { R.id.item_user_pic_iv, R.id.item_user_name_tv, R.id.item_user_mood_tv });
								FriendSelectActivity.this.friendLV.setAdapter(userItemAdapter);
							} else {
								FriendSelectActivity.this.userItemAdapter.notifyDataSetChanged();
							}
						}
					} catch(Exception ex) {
						Log.e(FriendSelectActivity.this.tag, "Read User List Error!"); 
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
		
	};
	
	/**
	 * user item click
	 */
	private AdapterView.OnItemClickListener userClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long arg3) {
			// The row shown at the clicked position, which a new search still running has not
			// replaced yet.
			Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(index);
			Intent intent = new Intent(FriendSelectActivity.this, FriendInfoActivity.class);
			intent.putExtra("userId", map.get("userId").toString());
			// The stored Boolean is turned into text and parsed back into a primitive extra.
			intent.putExtra("isFriend", Boolean.parseBoolean(map.get("isFriend").toString()));
			startActivity(intent);
		}
		
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// The action bar's up arrow just closes this screen.
			case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
