/*
 * Scans QR codes from the live camera preview. The camera is opened in onResume and released in
 * onPause, and while it runs, every preview frame goes to onPreviewFrame, which tries to decode
 * the whole frame. The first decoded text goes to handleResult. handleResult may open a matching
 * screen, always returns the text to the caller as the result extra, and finishes.
 */
package com.solverix.google.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solverix.R;
import com.solverix.friend.activity.FriendSelectActivity;
import com.solverix.group.activity.GroupSelectActivity;
import com.solverix.sports.activity.EventDetailActivity;
import com.solverix.util.ScanRuleUtils;

/**
 * 扫描二维码：相机预览帧交给zxing解码，按ScanRuleUtils打开用户、群组或活动，并把结果返回给调用者
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback {
	private static final String TAG = "CaptureActivity";
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.capture);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Opened here and released in onPause, so the camera is held only while this screen is
			// in the foreground. If opening fails, the error is only logged and no frames arrive.
			camera = Camera.open();
			camera.setPreviewDisplay(((SurfaceView) findViewById(R.id.preview_view)).getHolder());
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Log.e(TAG, "" + e);
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before stopping, so no frame reaches onPreviewFrame after
			// the camera is released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// 已识别并关闭时，暂停前到达的帧不再处理，免得同一个码打开两次
		if (isFinishing()) {
			return;
		}
		try {
			Camera.Size size = camera.getParameters().getPreviewSize();
			// The crop covers the whole preview, starting at (0,0) with the preview's width and
			// height, and the image is not mirrored.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
					size.width, size.height, false);
			// decode throws when no code is found, and the catch below treats that as an empty
			// frame.
			handleResult(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
		} catch (Exception e) {
			// 这一帧中没有二维码，等待下一帧
		}
	}

	/** 用户二维码打开好友搜索，群组二维码打开群组搜索，活动二维码打开活动详情 */
	private void handleResult(String text) {
		// The text is parsed as a URI only to read the id query parameter. For example, text whose
		// query is userId=42 gives the extra userNumber "42". If no rule matches, no screen opens,
		// but the text is still returned.
		Uri uri = Uri.parse(text);
		Intent intent = null;
		if (ScanRuleUtils.isUserNumber(text)) {
			intent = new Intent(this, FriendSelectActivity.class).putExtra("userNumber", uri.getQueryParameter("userId"));
		} else if (ScanRuleUtils.isGroupNumber(text)) {
			intent = new Intent(this, GroupSelectActivity.class).putExtra("groupNumber", uri.getQueryParameter("groupId"));
		} else if (ScanRuleUtils.isEvent(text)) {
			intent = new Intent(this, EventDetailActivity.class).putExtra("eventId", uri.getQueryParameter("eventId"));
		}
		if (intent != null) {
			startActivity(intent);
		}
		setResult(RESULT_OK, new Intent().putExtra("result", text));
		finish();
	}
}
