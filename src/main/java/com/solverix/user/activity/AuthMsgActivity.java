/*
 * Shows a paged list of group and friend applications and lets the user approve them. Worker
 * threads call the server with the userId from shared preferences and post the JSON to two
 * main-thread handlers. handler turns each page into rows appended to dataList and shown through
 * one SimpleButtonAdapter. approveHandler shows a success or failure toast. Page 1 loads in
 * onCreate, and each refresh from PageListView asks for the next page.
 */
package com.solverix.user.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.solverix.R;
import com.solverix.adapter.SimpleButtonAdapter;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;
import com.solverix.view.PageListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AuthMsgActivity extends Activity implements SimpleButtonAdapter.LvBtnClickListener{
	private final String TAG = "AuthMsgActivity";
	private ActionBar actionBar;
	private PageListView authMsgLv;
	private SharedPreferences shared;
	/**
	 * A resultCode of "0" shows the success toast and any other value the failure one; a reply
	 * that cannot be parsed or lacks resultCode is only logged.
	 */
	private Handler approveHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			switch (msg.what) {
			case 0:
				try {
					JSONObject json = new JSONObject(b.getString("json"));
					String resultCode = json.getString("resultCode");
					if("0".equals(resultCode)){
						Toast.makeText(AuthMsgActivity.this, getResources().getString(R.string.do_success), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(AuthMsgActivity.this, getResources().getString(R.string.do_fail), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Log.e(TAG, ""+e);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	
	private SimpleButtonAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.auth_msg_list);
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(this.getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		// userId comes from the "solverix" preferences; without it the worker threads send no
		// request.
		shared = getSharedPreferences("solverix", MODE_PRIVATE);
		authMsgLv = (PageListView) findViewById(R.id.auth_msg_lv);
		// The refresh callback itself advances currentPage before each request.
		authMsgLv.setRefreshPageListView(new RefreshListView());
		// Loads page 1; the list handler builds the adapter for the first page that has rows.
		new InitMsgThread(currentPage).start();
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(int pos, int resId, View view) {
		// pos indexes dataList, the same list the adapter shows, so positions stay aligned as
		// pages are appended.
		Map<String, String> dataMap = dataList.get(pos);
		String applyType = dataMap.get("applyType");
		String applyId = dataMap.get("applyId");
		switch (resId) {
		case R.id.auth_agree_btn: //同意申请
			// applyType "0" is a group application and "1" a friend application; for any other
			// value no request is sent, yet the button is still hidden.
			if("0".equals(applyType)){
				new GroupThread(applyId, "1").start();
			}else if("1".equals(applyType)){
				new FriendThread(applyId, "1").start();
			}
			// The button is hidden at once, not after the reply, so it stays hidden whether the
			// toast reports success or failure.
			view.setVisibility(View.INVISIBLE);
			break;
		}
	}
	
	/**
	 * Last page requested: it starts at 1 and each refresh adds 1.
	 */
	private int currentPage = 1;
	/**
	 * The adapter holds this same list; only the main-thread handler appends to it.
	 */
	private List<Map<String, String>> dataList = new ArrayList<Map<String,String>>();
	private class InitMsgThread extends Thread{
		/**
		 * Copied at construction, so the request uses the page number as it was when the thread
		 * was made.
		 */
		public int currentPage;
		
		public InitMsgThread(int currentPage) {
			this.currentPage = currentPage;
		}

		@Override
		public void run() {
			try {
				String userId = shared.getString("userId", null);
				if(StringUtils.isNotEmpty(userId)){
					List<NameValuePair> param = new ArrayList<NameValuePair>();
					param.add(new BasicNameValuePair("userId", userId));
					// Each page asks for at most 10 messages.
					param.add(new BasicNameValuePair("count", "10"));
					param.add(new BasicNameValuePair("currentPage", ""+currentPage));
					JSONObject json = NetworkUtils.requestUrlByGet(param, "/user/getApplyMsg", shared);
					// A reply without datas throws JSONException, which is only logged, so that
					// page adds nothing.
					JSONObject json1 = json.getJSONObject("datas");
					// isNull is true for both a missing and a null msgList; then no message is
					// sent and the list stays as it was.
					if(!json1.isNull("msgList")){
						JSONArray  jsonArray = json1.getJSONArray("msgList");
						Message m = new Message();
						m.what = 0;
						Bundle b = new Bundle();
						// The array travels as a string because a Bundle cannot hold a JSONArray;
						// handler parses it again on the main thread.
						b.putString("json", jsonArray.toString());
						m.setData(b);
						handler.sendMessage(m);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, ""+e);
			}
		}
		
	}
	
	private class GroupThread extends Thread{
		private String applyId;
		private String isAgree;
		
		public GroupThread(String applyId, String isAgree) {
			this.applyId = applyId;
			this.isAgree = isAgree;
		}

		@Override
		public void run() {
			try {
				String userId = shared.getString("userId", null);
				if(StringUtils.isNotEmpty(userId)){
					List<NameValuePair> param = new ArrayList<NameValuePair>();
					param.add(new BasicNameValuePair("userId", userId));
					param.add(new BasicNameValuePair("applyId", applyId));
					// isAgree is sent as isApprove; onClick always passes "1".
					param.add(new BasicNameValuePair("isApprove", isAgree));
					JSONObject json = NetworkUtils.requestUrlByGet(param, "/group/approvalGroupApply", shared);
					Message m = new Message();
					m.what = 0;
					Bundle b = new Bundle();
					b.putString("json", json.toString());
					m.setData(b);
					// Every reply, success or not, goes to approveHandler with what = 0.
					approveHandler.sendMessage(m);
				}
			} catch (Exception e) {
				Log.e(TAG, ""+e);
			}
		}
		
	}
	
	private class FriendThread extends Thread{
		private String applyId;
		private String isAgree;
	
		public FriendThread(String applyId, String isAgree) {
			this.applyId = applyId;
			this.isAgree = isAgree;
		}

		@Override
		public void run() {
			try {
				String userId = shared.getString("userId", null);
				if(StringUtils.isNotEmpty(userId)){
					List<NameValuePair> param = new ArrayList<NameValuePair>();
					param.add(new BasicNameValuePair("userId", userId));
					param.add(new BasicNameValuePair("applyId", applyId));
					param.add(new BasicNameValuePair("isApprove", isAgree));
					// Same userId check and reply path as GroupThread; only the endpoint differs.
					JSONObject json = NetworkUtils.requestUrlByGet(param, "/user/approvalFriendApply", shared);
					Message m = new Message();
					m.what = 0;
					Bundle b = new Bundle();
					b.putString("json", json.toString());
					m.setData(b);
					approveHandler.sendMessage(m);
				}
			} catch (Exception e) {
				Log.e(TAG, ""+e);
			}
		}
		
	}
	
	/**
	 * Appends each page to dataList; the first page with rows creates the adapter, later pages
	 * only notify it.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			switch (msg.what) {
			case 0:
				try {
					JSONArray jsonArray = new JSONArray(b.getString("json"));
					// Dates arrive as epoch milliseconds in a string; for example "86400000" is
					// one day after the epoch, formatted as yyyy-MM-dd in the device time zone.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					int count = 0;
					// A missing field in any item throws and ends the loop, but items already
					// added stay in dataList, and the adapter is then neither created nor notified
					// for this page.
					for (int i = 0;i<jsonArray.length();i++ ) {
						JSONObject json = jsonArray.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						// headUrl is stored under "head", which the adapter binds to the head
						// image view.
						map.put("head", json.getString("headUrl"));
						map.put("applyId", json.getString("applyId"));
						map.put("content", json.getString("content"));
						map.put("applyType", json.getString("applyType"));
						map.put("applyStatus", json.getString("applyStatus"));
						//需要对时间格式转化
						map.put("date", sdf.format(new Date(Long.parseLong(json.getString("date")))));
						// Group items take the group name as title and keep inviterName; friend
						// items take the applicant as title; other types get no title.
						if("0".equals(json.getString("applyType"))){//加入组
							map.put("title", json.getString("groupName"));
							map.put("inviterName", json.getString("inviterName"));
						}else if("1".equals(json.getString("applyType"))){//加好友
							map.put("title", json.getString("applyUser"));
						}
						dataList.add(map);
						count++;
					}
					// An empty array leaves count at 0, so the adapter is neither created nor
					// notified.
					if(count > 0){
						// The first page with rows builds the adapter, whichever page it is.
						if(adapter == null){
							adapter = new SimpleButtonAdapter(
									AuthMsgActivity.this, dataList,
									R.layout.auth_msg_item, 
									new String[]{"head","title"
											,"content","date"},
									new int[]{R.id.auth_item_head_iv,R.id.auth_item_title_tv
											,R.id.auth_item_content_tv,R.id.auth_item_time_tv},AuthMsgActivity.this);
							authMsgLv.setAdapter(adapter);
						}else{
							// The adapter already holds dataList, so notifying it is enough to
							// show the appended rows.
							adapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					Log.e(TAG, ""+e);
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private class RefreshListView implements PageListView.RefreshPageListView{
		@Override
		public void refresh() {
			// The page number advances before the request, so a failed load is not retried; the
			// next refresh asks for the page after it.
			currentPage = currentPage + 1;
			new InitMsgThread(currentPage).start();
		}
	}
}
