/*
 * Shows the user's message list, merging server messages with chats stored on the device. onCreate
 * starts MessageThread, which requests "/user/getUserMsg" and passes the returned "msgList" array
 * as a string to handler on the main thread. The handler turns each server entry into a row map,
 * then appends the local FriendChat records the server did not return, and binds msgList to the
 * ListView. The click listener reads the same msgList by position and opens a screen by msgType.
 * For "F" rows it first creates or updates the local chat record.
 */
package com.solverix.user.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solverix.R;
import com.solverix.db.FriendChatOperate;
import com.solverix.db.entity.FriendChat;
import com.solverix.device.activity.RunActivity;
import com.solverix.friend.activity.FriendChatActivity;
import com.solverix.user.adapter.MsgCenterAdapter;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;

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

/**
 * 消息中心界面
 */
public class MessageCenterListActivity extends Activity {

	private final String TAG = "MessageCenterListActivity";

	private ListView msgCenterLv;

	private SharedPreferences shared;
	private String userId;

	private ActionBar actionBar;

	private TextView msgCountTv;

	private FriendChatOperate chatOperate;
	
	/**
	 * Rows shown by the list, filled only by handler and read by position in msgItemClickListener,
	 * so row order must match the adapter. Each row has headUrl, title, content, sendTime (raw
	 * milliseconds), date (display text), msgType and msgCount; "F" rows also carry sendUserId.
	 */
	List<Map<String, Object>> msgList = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.message_center_list);

		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(getBaseContext().getResources()
				.getDrawable(R.drawable.actionbar_bg));

		shared = getSharedPreferences("solverix", Context.MODE_PRIVATE);
		// When no userId is stored, MessageThread sends no request and the list stays empty.
		userId = shared.getString("userId", null);

		msgCenterLv = (ListView) findViewById(R.id.msg_center_lv);
		msgCenterLv.setOnItemClickListener(msgItemClickListener);

		msgCountTv = (TextView) findViewById(R.id.msg_count_tv);
		chatOperate = new FriendChatOperate(MessageCenterListActivity.this);
		MessageThread messageThread = new MessageThread();
		messageThread.start();
		super.onCreate(savedInstanceState);
	}

	private class MessageThread extends Thread implements Runnable {

		@Override
		public void run() {
			try {
				// Any failure in the request or the JSON is only logged, so the list stays empty.
				if (StringUtils.isNotEmpty(userId)) {

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", userId));
					JSONObject jsonO = NetworkUtils.requestUrlByGet(params,
							"/user/getUserMsg", shared).getJSONObject("datas");
					// A missing or null msgList sends no message, so nothing is bound.
					if (!jsonO.isNull("msgList")) {
						JSONArray jsonArray = jsonO.getJSONArray("msgList");
						Message msg = new Message();
						msg.what = 0;
						Bundle data = new Bundle();
						// The array travels as a string and is parsed again in handleMessage.
						data.putString("json", jsonArray.toString());
						msg.setData(data);
						handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}

		}

	}

	/**
	 * 子线程与主线程交互的类
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case 0:
				try {
					// Local chats keyed by friend user id. Each id that also appears in the server
					// list is removed here, so the second loop adds only chats the server did not
					// return and no friend is listed twice.
					Map<Integer, FriendChat> chatMap = chatOperate.getFriendChat(userId);
					JSONArray jsonArray = new JSONArray(data.getString("json"));
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					for (int i = 0; i < jsonArray.length(); i++) {
						Map<String, Object> dataMap = new HashMap<String, Object>();
						JSONObject json = jsonArray.getJSONObject(i);
						String title = json.getString("title");
						String content = json.getString("content");
						String date = json.getString("date");
						String msgType = json.getString("msgType");
						String msgCount = json.getString("msgCount");
						String headUrl = json.getString("headUrl");
						
						if("F".equals(msgType)){
							String sendUserId = json.getString("sendUserId");
							dataMap.put("sendUserId", sendUserId);
							// A non-numeric sendUserId throws here, which skips the rest of the
							// loop and the adapter, so nothing is shown.
							if(chatMap.containsKey(Integer.parseInt(sendUserId))){
								chatMap.remove(Integer.parseInt(sendUserId));
							}
						}
						
						dataMap.put("headUrl", headUrl);
						dataMap.put("title", title);
						dataMap.put("content", content);
						dataMap.put("sendTime", date);
						// The date is epoch milliseconds. A message from today shows the am or pm
						// text plus hour and minute, with minutes not padded: 14:05 gives pm +
						// "2:5", 09:30 gives am + "9:30", and 12:10 gives pm + "0:10". An older
						// message shows "yyyy-MM-dd".
						Date date1 = new Date(Long.parseLong(date));
						String time = sdf.format(date1);
						if (sdf.format(new Date()).equals(time)) {
							if (date1.getHours() < 12) {
								dataMap.put("date", getResources().getString(
										R.string.am)
										+ date1.getHours()
										+ ":"
										+ date1.getMinutes());
							} else {
								dataMap.put("date", getResources().getString(
										R.string.pm)
										+ (date1.getHours() - 12)
										+ ":"
										+ date1.getMinutes());
							}
						} else {
							dataMap.put("date", time);
						}
						dataMap.put("msgType", msgType);
						dataMap.put("msgCount", msgCount);
						msgList.add(dataMap);
					}
					
					// The remaining local chats go after all server rows. msgType is set to "F" so
					// a tap opens the chat screen.
					for (Map.Entry<Integer, FriendChat> entry : chatMap.entrySet()) {  
						Map<String, Object> dataMap = new HashMap<String, Object>();
						FriendChat friendChat = entry.getValue();
						dataMap.put("headUrl", friendChat.getHeadUrl());
						dataMap.put("msgCount", friendChat.getMsgCount());
						dataMap.put("title", friendChat.getName());
						dataMap.put("content", friendChat.getContent());
						dataMap.put("sendUserId", friendChat.getFriendUserId());
						dataMap.put("msgType", "F");
						dataMap.put("sendTime", friendChat.getSendDate());
						Date date1 = new Date(friendChat.getSendDate());
						String time = sdf.format(date1);
						if (sdf.format(new Date()).equals(time)) {
							if (date1.getHours() < 12) {
								dataMap.put("date", getResources().getString(
										R.string.am)
										+ date1.getHours()
										+ ":"
										+ date1.getMinutes());
							} else {
								dataMap.put("date", getResources().getString(
										R.string.pm)
										+ (date1.getHours() - 12)
										+ ":"
										+ date1.getMinutes());
							}
						} else {
							dataMap.put("date", time);
						}
						msgList.add(dataMap);
					}  
					
					MsgCenterAdapter adapter = new MsgCenterAdapter(
							MessageCenterListActivity.this, msgList);
					msgCenterLv.setAdapter(adapter);
				} catch (Exception e) {
					Log.e(TAG, "" + e);
				}
				break;
			default:
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener msgItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,	long id) {
			// "F" rows must hold sendUserId, content, headUrl, title, msgCount and sendTime,
			// because each is read with toString or parsed.
			Map<String, Object> map = msgList.get(position);
			String msgType = map.get("msgType").toString();
			Intent intent = null;
			if ("S".equals(msgType)) {
				intent = new Intent(
						MessageCenterListActivity.this, SystemMsgActivity.class);
			} else if("A".equals(msgType)){
				intent = new Intent(
						MessageCenterListActivity.this, AuthMsgActivity.class);
			} else if("F".equals(msgType)){
				String sendUserId = map.get("sendUserId").toString();
				String content = map.get("content").toString();
				String headUrl = map.get("headUrl").toString();
				String title = map.get("title").toString();
				Integer msgCount = Integer.parseInt(map.get("msgCount").toString());
				Long sendTime = Long.parseLong(map.get("sendTime").toString());
				if(StringUtils.isNotEmpty(userId)){
					// An existing local record is updated with the latest time, content and name.
					// A missing one is stored with a message count of 0.
					FriendChat friendChat = chatOperate.getFriendChat(userId, sendUserId);
					if(friendChat == null){
						friendChat = new FriendChat();
						friendChat.setUserId(Integer.parseInt(userId));
						friendChat.setFriendUserId(Integer.parseInt(sendUserId));
						friendChat.setSendDate(sendTime);
						friendChat.setName(title);
						friendChat.setContent(content);
						friendChat.setHeadUrl(headUrl);
						friendChat.setMsgCount(0);
						chatOperate.addFriendChat(friendChat);
					} else {
						friendChat.setSendDate(sendTime);
						friendChat.setContent(content);
						friendChat.setName(title);
						chatOperate.updateFriendChat(friendChat);
					}
				}
				intent = new Intent(
						MessageCenterListActivity.this, FriendChatActivity.class);
				intent.putExtra("sendUserId", sendUserId);
			}
			startActivity(intent);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens RunActivity and consumes the key, so back does not finish this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 监控/拦截/屏蔽返回键
			Intent intent = new Intent(this, RunActivity.class);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow in the action bar closes this screen.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
