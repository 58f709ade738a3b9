/*
 * Sends the user's typed feedback to the server and reports the outcome. Each click on the send
 * button checks that the text is not empty and starts a new background thread. That thread reads
 * the text and the stored userId again, calls the feedback endpoint with a GET request, and posts
 * the reply JSON as a string to the handler. The handler runs on the main thread, shows a success
 * or failure toast and, on success, opens the settings screen.
 */
package com.solverix.setting.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
 * 反馈类，用于用户进行意见反馈
 * FeedbackActivity
 */
public class FeedbackActivity extends Activity{
	
	private final String TAG = "FeedbackActivity";
	private ActionBar actionBar;
	private SharedPreferences shared;
	
	private EditText feedbackContentEt; // 用户反馈内容
	private Button sendFeedbackBtn; // 用户反馈发送按钮
	
	/**
	 * 重写方法
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.feedback); // 设置显示样式
		
		actionBar = getActionBar(); // 设置标题栏
		actionBar.setDisplayHomeAsUpEnabled(true); // 设置返回箭头
		// 设置标题栏背景色
		actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		
		// This is the same preferences file the settings screen reads, and the userId stored here
		// decides whether a request is sent at all.
		shared = getSharedPreferences("solverix", Context.MODE_PRIVATE);
		
		feedbackContentEt = (EditText) findViewById(R.id.feedback_content_et); // 获得用户反馈内容输入文本框
		sendFeedbackBtn = (Button) findViewById(R.id.send_feedback_btn); // 获得用户反馈发送按钮
		sendFeedbackBtn.setOnClickListener(clickListener); // 添加用户反馈发送按钮点击监听
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * 用户反馈发送按钮点击监听
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// 获取用户反馈内容
			String content = feedbackContentEt.getText().toString();
			
			if (StringUtils.isNotEmpty(content)) { // 反馈内容不为空
				new SendFeedbackThread().start(); // 发送用户反馈内容
			}else{ // 反馈内容为空，提示用户应该填写
				Toast.makeText(FeedbackActivity.this, 
						FeedbackActivity.this.getResources().getString(R.string.please_input_feedback_content),
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * 创建一个子线程，用于用户反馈信息发送到服务器
	 *
	 */
	private class SendFeedbackThread extends Thread implements Runnable{
		
		@Override
		public void run() {
			try {
				String content = feedbackContentEt.getText().toString();
				String userId = shared.getString("userId", null);
				
				// With no stored userId, nothing is sent and no message is posted, so the user
				// sees no toast at all.
				if (StringUtils.isNotEmpty(userId) && StringUtils.isNotEmpty(content)) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", userId));
					params.add(new BasicNameValuePair("content", content));
					
					// 准备发送文本数据
					JSONObject json = NetworkUtils.requestUrlByGet(params, "/user/receiveUserFeedback", shared);
					
					// Code 0 is the only one the handler acts on, and the reply travels as a
					// string because a Bundle cannot hold a JSONObject.
					Message msg = new Message();
					msg.what = 0;
					Bundle data = new Bundle();
					data.putString("json", json.toString());
					msg.setData(data);
					handler.sendMessage(msg);
				}
				
			} catch (Exception e) {
				// Any exception from the request or from building the message is only logged, and
				// the user gets no toast.
				Log.e(TAG, "" + e);
			}
		}
	}
	
	/**
	 * 处理子线程返回的数据
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData(); // 获取子线程传递来的数据
			
			switch (msg.what) {
			case 0: // 将服务器返回的用户反馈请求的信息进行解析
				try {
					JSONObject json = new JSONObject(data.getString("json"));
					// Only a resultCode held as the string "0" counts as success, because a
					// numeric 0 is not equal to the string "0"; a numeric 0 or any other value
					// shows the failure toast.
					if (json.has("resultCode") && "0".equals(json.get("resultCode"))) {
						Toast.makeText(FeedbackActivity.this, 
								FeedbackActivity.this.getResources().getString(R.string.feedback_success),
								Toast.LENGTH_SHORT).show();
						
						// 跳转至设置界面
						Intent intent = new Intent(FeedbackActivity.this, SettingActivity.class);
						startActivity(intent);
					}else{
						Toast.makeText(FeedbackActivity.this, 
								FeedbackActivity.this.getResources().getString(R.string.feedback_fail),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Log.e(TAG, "" + e);
				}
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
}
