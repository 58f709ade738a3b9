/*
 * Shows a share dialog whose five buttons share one click listener, and every press ends in
 * finish() because the switch has only a default branch. A touch that reaches the activity itself
 * also closes it. Before closing, the listener registers an app id through WXAPIFactory, then
 * decodes, scales and recycles a thumbnail bitmap.
 */
package com.solverix.user.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solverix.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class ShareActivity extends Activity {
	private String TAG = "ShareActivity";
	private Button shareWeixinGroupBtn;
	private Button shareWeixinFriendBtn;
	private Button shareQQZoneBtn;
	private Button shareWeiboBtn;
	private Button shareCancelBtn;
	private LinearLayout layout;
	private IWXAPI api;
	private static final int THUMB_SIZE = 150;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.share_dialog);
		shareWeixinGroupBtn = (Button) findViewById(R.id.share_weixin_group_btn);
		shareWeixinFriendBtn = (Button) findViewById(R.id.share_weixin_friend_btn);
		shareQQZoneBtn = (Button) findViewById(R.id.share_qq_zone_btn);
		shareWeiboBtn = (Button) findViewById(R.id.share_weibo_btn);
		shareCancelBtn = (Button) findViewById(R.id.share_cancel_btn);
		layout = (LinearLayout)findViewById(R.id.pop_layout);
		
		shareWeixinGroupBtn.setOnClickListener(shareClickListener);
		shareWeixinFriendBtn.setOnClickListener(shareClickListener);
		shareQQZoneBtn.setOnClickListener(shareClickListener);
		shareWeiboBtn.setOnClickListener(shareClickListener);
		shareCancelBtn.setOnClickListener(shareClickListener);
		
		super.onCreate(savedInstanceState);
	}
	//如果点击的位置是Dialog以外的区域 即退出Dialog
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		// Returning true marks the touch as consumed.
		return true;
	}
	public View.OnClickListener shareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID", true).registerApp("YOUR_WECHAT_APP_ID");
            Bitmap thumb = BitmapFactory.decodeResource(getResources(),R.drawable.notlogged);
            Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true);
            thumb.recycle();
			switch (v.getId()) {
			default:
				finish();
				break;
			}
		}
	};
	/**
	 * Appends the current time in milliseconds to the type: type "img" at 12345 ms gives
	 * "img12345", and a null type gives just "12345".
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
}
