/*
 * Shows a user's QR-code card and lets the user share a screenshot of it. onCreate fills in the
 * name and number from the launching Intent, renders a 400×400 QR bitmap of a download URL, and
 * starts an asynchronous head-image load whose result arrives in loadImage. Tapping the share icon
 * opens a four-item alert. Every choice screenshots the screen, then sends it to the WeChat
 * timeline, a WeChat chat, Qzone (via a saved PNG) or Sina (through the Umeng service). The
 * Tencent client is static, so all instances of this activity share it.
 */
package com.solverix.user.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solverix.R;
import com.solverix.util.AsynImageLoader;
import com.solverix.util.FileUtils;
import com.solverix.util.MMAlert;
import com.solverix.util.MobileUtils;
import com.solverix.util.ScreenShootUtils;
import com.solverix.util.ShareUtils;
import com.solverix.util.StringUtils;
import com.solverix.util.TwoCodeUtils;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class UserTwoCodeActivity extends Activity implements AsynImageLoader.ImageCallback {
	private ActionBar actionBar;
	private TextView userNameTv;
	private TextView userNumberTv;
	private ImageView twoCodeIv;
	private ImageView headIv;
	private static final String TAG = "UserTwoCodeActivity";
	private ImageView shareIv;
	/**
	 * WeChat API handle created in onCreate and handed to ShareUtils.shareWX by both WeChat share
	 * choices.
	 */
	private IWXAPI api;
	/**
	 * Umeng social service, used only by the Sina share choice.
	 */
	private UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");
	/**
	 * Static so it outlives a single activity instance; onCreate creates it only while it is still
	 * null, and initOpenidAndToken stores the token and openid on it.
	 */
	public static Tencent mTencent;
	private QzoneShare mQzoneShare;
	/**
	 * Sent to Qzone as the "req_type" value of the share bundle.
	 */
	private int shareType = 1;
	/**
	 * The whichButton values the share alert reports, in item order: 0 WeChat timeline, 1 WeChat
	 * chat, 2 Qzone, 3 Sina.
	 */
	private static final int MMAlertSelect1 = 0;
	private static final int MMAlertSelect2 = 1;
	private static final int MMAlertSelect3 = 2;
	private static final int MMAlertSelect4 = 3;

	/**
	 * Configures the action bar to show an up arrow without the home icon, binds the views, and
	 * then builds the screen from the Intent extras "userName", "userNumber" and "headUrl".
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.user_two_code);
		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(getBaseContext().getResources()
				.getDrawable(R.drawable.actionbar_bg));
		userNameTv = (TextView) findViewById(R.id.two_code_user_name_tv);
		userNumberTv = (TextView) findViewById(R.id.two_code_user_number_tv);
		headIv = (ImageView) findViewById(R.id.two_code_user_head_iv);
		twoCodeIv = (ImageView) findViewById(R.id.two_code_iv);
		shareIv = (ImageView) findViewById(R.id.user_info_share_iv);
		shareIv.setOnClickListener(shareClickListener);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		// A client made by an earlier instance is reused, and the Qzone sharer is built on its
		// token.
		if (mTencent == null) {
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		}
		mQzoneShare = new QzoneShare(this, mTencent.getQQToken());
		Intent intent = getIntent();
		userNameTv.setText(intent.getStringExtra("userName"));
		userNumberTv.setText(getResources().getString(
				R.string.personal_info_quzouzou_number)
				+ ":"
				+ intent.getStringExtra("userNumber"));
		Bitmap bitmap;
		try {
			// The QR content is the download URL with type=person, userId set to the userNumber
			// extra, OSType=android and the device UUID from MobileUtils. Any failure is only
			// logged, and the QR view stays empty.
			bitmap = TwoCodeUtils
					.generateTwoCode("http://api.service.example:8080/eas/download?type=person&userId="
							+ intent.getStringExtra("userNumber")
							+ "&OSType=android&uuid="
							+ MobileUtils.getUUID(this, getContentResolver()),
							400, 400);
			twoCodeIv.setImageBitmap(bitmap);
		} catch (Exception e) {
			Log.e(TAG, e + "");
		}
		String headUrl = intent.getStringExtra("headUrl");
		// The head image is fetched only for a non-empty URL; this activity is passed as the
		// callback, and its loadImage puts the bitmap in headIv.
		if (StringUtils.isNotEmpty(headUrl)) {
			new AsynImageLoader(headUrl, this);
		}
		super.onCreate(savedInstanceState);
	}

	private View.OnClickListener shareClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MMAlert.showAlert(UserTwoCodeActivity.this, // 上下文
					getString(R.string.share), // 标题
					getResources().getStringArray(R.array.send_img_item), // 内容
					null, // 类型
					new MMAlert.OnAlertSelectId() { // 点击事件
						@Override
						public void onClick(int whichButton) {
							// Each choice captures the screen first. The two WeChat branches
							// recycle the bitmap right after shareWX returns.
							Bitmap bitmap = ScreenShootUtils.shoot(
									UserTwoCodeActivity.this, null);
							switch (whichButton) {
							case MMAlertSelect1:
								ShareUtils.shareWX(bitmap, api, SendMessageToWX.Req.WXSceneTimeline);
								if (bitmap != null)
									bitmap.recycle();
								break;
							case MMAlertSelect2:
								ShareUtils.shareWX(bitmap, api, SendMessageToWX.Req.WXSceneSession);
								if (bitmap != null)
									bitmap.recycle();
								break;
							case MMAlertSelect3:
								// Qzone needs a file path rather than a bitmap, so a separate
								// screenshot is written to quzouzou.png on the SD card path. A
								// null result shows save_fail, and nothing is shared.
								File file = new File(
										FileUtils.getSDCardPath()
												+ "/quzouzou.png");
								file = ScreenShootUtils.shootToLocal(
										UserTwoCodeActivity.this, file);
								if (file == null) {
									Toast.makeText(UserTwoCodeActivity.this, R.string.save_fail, Toast.LENGTH_SHORT).show();
									break;
								}
								// The share bundle carries req_type, title, summary, target URL
								// and local image path, plus an empty imageUrl list.
								Bundle params = new Bundle();
								params.putInt("req_type",
										shareType);
								params.putString("title",
										"趣走走");
								params.putString("summary",
										"让运动更有趣！");
								params.putString("targetUrl",
										"http://www.share-app.example");
								params.putString("imageLocalUrl",
										file.getAbsolutePath());
								ArrayList<String> shareImgUrls = new ArrayList<String>();
								params.putStringArrayList(
										"imageUrl",
										shareImgUrls);
								doShareToQzone(params);
								break;
							case MMAlertSelect4: // 分享到新浪
								mController
										.getConfig()
										.setSsoHandler(
												new SinaSsoHandler());
								// 设置分享内容
								mController
										.setShareContent(getResources()
												.getString(
														R.string.app_name));
								// This bitmap is recycled in onComplete rather than here, so it
								// stays usable while the post is in progress.
								UMImage umimage = new UMImage(
										UserTwoCodeActivity.this,
										bitmap);
								mController.setShareImage(umimage);
								mController.postShare(
										UserTwoCodeActivity.this,
										SHARE_MEDIA.SINA,
										new SocializeListeners.SnsPostListener() {
											@Override
											public void onStart() {
												Toast.makeText(
														UserTwoCodeActivity.this,
														"开始分享",
														Toast.LENGTH_SHORT)
														.show();
											}

											@Override
											public void onComplete(
													SHARE_MEDIA platform,
													int eCode,
													SocializeEntity entity) {
												Toast.makeText(
														UserTwoCodeActivity.this,
														"分享完成",
														Toast.LENGTH_SHORT)
														.show();
												if (bitmap != null)
													bitmap.recycle();
											}
										});
								break;
							default:
								break;
							}
						}

					});
		}
	};

	/**
	 * Runs shareToQzone on a new background thread. The listener only prints cancel, error or
	 * completion to standard output.
	 */
	private void doShareToQzone(final Bundle params) {
		final Activity activity = this;
		new Thread(new Runnable() {

			@Override
			public void run() {
				mQzoneShare.shareToQzone(activity, params, new IUiListener() {

					@Override
					public void onCancel() {
						System.out.println("onCancel ----share to Qzone");
					}

					@Override
					public void onError(UiError error) {
						System.out.println("onError ----share to Qzone"
								+ error.errorDetail);
						System.out.println("onError ----share to Qzone"
								+ error.errorMessage);
					}

					@Override
					public void onComplete(Object response) {
						System.out.println("onComplete ----share to Qzone");
					}
				});
			}
		}).start();
	}

	/**
	 * 构造 {@link IUiListener} 实例.
	 */
	IUiListener qqLoginListener = new BaseUiListener() {
		// Logs the elapsed realtime and probes for "openid", then hands the whole response to
		// initOpenidAndToken. A missing openid is logged, but the token setup still runs.
		@Override
		protected void doComplete(JSONObject values) {
			Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:"
					+ SystemClock.elapsedRealtime());
			try {
				values.getString("openid");
			} catch (Exception e) {
				Log.e(TAG, "tence login error");
			}
			initOpenidAndToken(values);
		}
	};

	/**
	 * 定义 {@link IUiListener} 的实现, 用于处理授权完成后的回调.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onError(UiError e) {

		}

		@Override
		public void onCancel() {

		}

		/**
		 * Casts the response to JSONObject before forwarding it; any other response type throws
		 * ClassCastException. doComplete does nothing unless a subclass overrides it.
		 */
		@Override
		public void onComplete(Object response) {
			doComplete((JSONObject) response);
		}

		protected void doComplete(JSONObject values) {

		}

	}

	/**
	 * Applies the token, expiry and openid to the shared Tencent client only when all three are
	 * non-empty. A missing key makes getString throw, the exception is swallowed, and the client
	 * keeps its previous state.
	 */
	private void initOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The up arrow finishes the activity; the superclass result is still returned in every case.
	 */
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

	/**
	 * ImageCallback target for the head-image load started in onCreate.
	 */
	@Override
	public void loadImage(Bitmap bitmap) {
		headIv.setImageBitmap(bitmap);
	}

}
