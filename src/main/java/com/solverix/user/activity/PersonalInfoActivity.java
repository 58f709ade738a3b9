/*
 * Shows a user's profile and lets the user change their avatar. onCreate requests
 * "/user/getPersonalInfo" on a background thread and posts what=0 to personalHandler, which fills
 * the text views, draws a QR code from userNumber and starts loading the avatar, which arrives
 * through loadImage. Tapping the head row offers camera or gallery; the result gives picPath, and
 * UserHeadThread uploads it and posts what=1 so the new avatar can be downloaded. The other rows
 * open the nickname, mood and QR screens; the QR screen receives headUrl, userName and userNumber,
 * which stay null until what=0 has been handled.
 */
package com.solverix.user.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.solverix.R;
import com.solverix.task.ImageDownloadTask;
import com.solverix.util.AsynImageLoader;
import com.solverix.util.FileUtils;
import com.solverix.util.MMAlert;
import com.solverix.util.NetworkUtils;
import com.solverix.util.PictureUtils;
import com.solverix.util.ScreenShootUtils;
import com.solverix.util.StringUtils;
import com.solverix.util.TwoCodeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 个人资料类
 * 
 */
public class PersonalInfoActivity extends Activity implements AsynImageLoader.ImageCallback {

	private final String tag = "PersonalInfoActivity";
	/**
	 * Set in onActivityResult before UserHeadThread starts, and read by that thread.
	 */
	private String picPath; // 头像路径

	private TableRow headTr;
	// 头像、名字、趣走走账号、心情值、二维码和月平均步数
	private ImageView head;
	private TextView nameTV;
	private TextView userNumberTV;
	private TextView moodTV;
	private TextView aveStepsTV;
	private TextView heightStepsTV;
	private TableRow nickNameTr;
	private ImageView twoCodeIV;
	private TableRow moodTr;
	private TableRow twoCodeTr;
	private String headUrl;
	private String userNumber;
	private SharedPreferences shared;
	/**
	 * Set only in UserHeadThread from preferences; onCreate uses its own local userId taken from
	 * the intent.
	 */
	private String userId;
	/**
	 * Camera thumbnail, recycled by destoryBimap before a new capture and after an upload reply.
	 */
	private Bitmap photo;

	private String userName;

	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_infomation);

		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(getBaseContext().getResources()
				.getDrawable(R.drawable.actionbar_bg));

		shared = getSharedPreferences("solverix", Context.MODE_PRIVATE);

		head = (ImageView) findViewById(R.id.personal_info_head_iv);
		nameTV = (TextView) findViewById(R.id.personal_info_name_tv);
		userNumberTV = (TextView) findViewById(R.id.personal_info_quzouzou_number_tv);
		moodTV = (TextView) findViewById(R.id.personal_info_mood_tv);
		twoCodeIV = (ImageView) findViewById(R.id.personal_info_two_code_tv);
		aveStepsTV = (TextView) findViewById(R.id.personal_info_month_ave_tv);
		heightStepsTV = (TextView) findViewById(R.id.personal_info_month_height_tv);

		twoCodeTr = (TableRow) findViewById(R.id.personal_two_code_tr);
		nickNameTr = (TableRow) findViewById(R.id.personal_info_nickname_tr);
		moodTr = (TableRow) findViewById(R.id.personal_info_mood_tr);
		headTr = (TableRow) findViewById(R.id.personal_info_head_tr);

		headTr.setOnClickListener(clickListner);
		twoCodeTr.setOnClickListener(clickListner);
		nickNameTr.setOnClickListener(clickListner);
		moodTr.setOnClickListener(clickListner);

		// Shadows the field and comes from the intent, not preferences. When it is empty, no
		// request is made and the views keep their layout defaults.
		final String userId = getIntent().getStringExtra("userId");
		
		if(StringUtils.isNotEmpty(userId)){
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("userId", userId));
						// The same id is sent as both userId and friendUserId.
						params.add(new BasicNameValuePair("friendUserId", userId));
						JSONObject json = NetworkUtils.requestUrlByGet(params,
								"/user/getPersonalInfo", shared);
						// A null reply posts nothing, so the views stay unchanged.
						if (json != null) {

							JSONObject json1 = json.getJSONObject("datas");
							// 将数据发给主线程中的Handler
							Message msg = new Message();
							msg.what = 0;
							Bundle data = new Bundle();
							data.putString("json", json1.toString());
							msg.setData(data);
							personalHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						Log.e(tag, "" + e);
					}
				}
			}).start();
		}
	}

	private View.OnClickListener clickListner = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Intent intent = null;
			switch (view.getId()) {
			case R.id.personal_info_head_tr:
				// The chosen index maps 0 to camera and 1 to gallery, so the order of
				// R.array.chang_head_item must match.
				MMAlert.showAlert(PersonalInfoActivity.this,
						getString(R.string.chang_head), getResources()
								.getStringArray(R.array.chang_head_item), null,
						new MMAlert.OnAlertSelectId() {
							@Override
							public void onClick(int whichButton) {
								switch (whichButton) {
								case 0:
									// 拍照
									destoryBimap();
									Intent intent = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									startActivityForResult(intent, CAMERA_REQUEST_CODE);

									break;
								case 1:
									// 从手机相册选择
									Intent getImage = new Intent();
									getImage.setType("image/*");
									getImage.setAction(Intent.ACTION_GET_CONTENT);
									startActivityForResult(getImage, GALLERY_REQUEST_CODE);
									break;
								}
							}
						});
				break;
			case R.id.personal_info_nickname_tr:
				intent = new Intent(PersonalInfoActivity.this,
						UserNickNameUpdateActivity.class);
				break;
			case R.id.personal_info_mood_tr:
				intent = new Intent(PersonalInfoActivity.this,
						UserMoodUpdateActivity.class);
				break;
			case R.id.personal_two_code_tr:
				intent = new Intent(PersonalInfoActivity.this,
						UserTwoCodeActivity.class);
				intent.putExtra("headUrl", headUrl);
				intent.putExtra("userName", userName);
				intent.putExtra("userNumber", userNumber);
				break;
			}
			// The head row sets no intent here; its choices start their activities for result from
			// inside the dialog.
			if (intent != null) {
				startActivity(intent);
			}
		}
	};

	/**
	 * 子线程与主线程交互的类
	 */
	private Handler personalHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case 0:
				try {
					JSONObject json = new JSONObject(data.getString("json"));
					userName = json.getString("userName");
					nameTV.setText(userName);
					userNumber = json.getString("userNumber");
					userNumberTV.setText(userNumber);
					moodTV.setText(json.getString("mood"));
					// The QR image encodes userNumber at 400 by 400 pixels.
					twoCodeIV.setImageBitmap(TwoCodeUtils.generateTwoCode(
							json.getString("userNumber"), 400, 400));

					// An empty value is shown as "0", so "" gives "0" plus the step text and
					// "8500" gives "8500" plus the step text. A missing key throws, skipping the
					// rest of this case, including the avatar load.
					aveStepsTV.setText(((StringUtils.isNotEmpty(json
							.getString("monthlyAveSteps"))) ? json
							.getString("monthlyAveSteps") : "0")
							+ getResources().getString(R.string.step));
					
					heightStepsTV.setText(((StringUtils.isNotEmpty(json
							.getString("heightSteps"))) ? json
							.getString("heightSteps") : "0")
							+ getResources().getString(R.string.step));

					headUrl = json.getString("headUrl");

					if (StringUtils.isNotEmpty(headUrl)) {
						// The loader reports the bitmap back through loadImage.
						new AsynImageLoader(headUrl, PersonalInfoActivity.this);
					}
				} catch (Exception e) {
					Log.e(tag, "" + e);
				}
				break;
			case 1:
				try {
					// After the upload reply, the camera thumbnail is no longer needed.
					destoryBimap();
					JSONObject json = new JSONObject(data.getString("json"));

					headUrl = json.getString("headUrl");
					String iUpload = json.getString("isUpload");
					// The new avatar is downloaded into head only when the server reports "1".
					if ("1".equals(iUpload)) {
						new ImageDownloadTask().execute(headUrl, head);
					}
				} catch (Exception e) {
					Log.e(tag, "" + e);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 回调函数，此方法在用户拍摄或选取头像后调用
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed pickers are ignored.
		if (Activity.RESULT_OK == resultCode) {
			// 拍摄模式
			if (CAMERA_REQUEST_CODE == requestCode) {
				// Without an output file, the camera returns only a small thumbnail in the "data"
				// extra. It is written to temp.jpg on the SD card and picPath points there.
				Bundle bundle = data.getExtras();
				Uri uri = data.getData();
				photo = (Bitmap) bundle.get("data"); // get bitmap
				File file;
				try {
					file = new File(FileUtils.getSDCardPath() + "/temp.jpg");
					photo = ScreenShootUtils.savePic(photo, file); // 保存bitmap
					picPath = file.getPath();
					UserHeadThread userHeadThread = new UserHeadThread();
					userHeadThread.start();
				} catch (Exception e) {
					Log.e(Exception.class.getSimpleName(), e.getMessage(), e);
				}
			}

			// 正常选取
			else if (GALLERY_REQUEST_CODE == requestCode) {
				Uri uri = data.getData();
				try {
					String[] pojo = { MediaStore.Images.Media.DATA };
					// Turns the content URI into a file path through the media DATA column; a null
					// cursor skips the upload.
					Cursor cursor = managedQuery(uri, pojo, null, null, null);
					if (cursor != null) {
						int colunm_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						String path = cursor.getString(colunm_index);
						// The extension check ignores case: "/a/IMG_1.jpeg" is accepted, while any
						// other type is dropped without notice.
						String path1 = path.toUpperCase();
						if (path1.endsWith("BMP") || path1.endsWith("PNG")
								|| path1.endsWith("GIF")
								|| path1.endsWith("JPEG")
								|| path1.endsWith("JPG")) {
							this.picPath = path;
							UserHeadThread userHeadThread = new UserHeadThread();
							userHeadThread.start();
						}
					}
				} catch (Exception e) {
					Log.e(Exception.class.getSimpleName(), e.getMessage(), e);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 上传头像文件线程
	 */
	private class UserHeadThread extends Thread implements Runnable {

		@Override
		public void run() {
			try {
				// Read from preferences; with no stored id, nothing is uploaded.
				userId = shared.getString("userId", null);
				if (userId != null) {
					File file = PictureUtils.saveBefore(picPath);
					List<NameValuePair> prams = new ArrayList<NameValuePair>();
					prams.add(new BasicNameValuePair("userId", userId));
					JSONObject json = NetworkUtils.uploadFile(file,
							"/user/uploadPic", shared, prams);
					// The prepared file is deleted after the upload returns; if the upload throws,
					// deletion is skipped.
					file.delete();
					if (json != null) {
						JSONObject json1 = json.getJSONObject("datas");
						// 将数据发给主线程中的Handler
						Message msg = new Message();
						// Handled as case 1, which refreshes the avatar.
						msg.what = 1;
						Bundle data = new Bundle();
						data.putString("json", json1.toString());
						msg.setData(data);
						personalHandler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				Log.e(Exception.class.getSimpleName(), e.getMessage(), e);
			}
		}
	}

	/**
	 * Request codes of the camera and the album pickers, read back in onActivityResult.
	 */
	private static final int CAMERA_REQUEST_CODE = 2;
	private static final int GALLERY_REQUEST_CODE = 1;

	/**
	 * Checked so repeated calls do nothing once the bitmap is recycled and cleared.
	 */
	private void destoryBimap() {
		if (photo != null && !photo.isRecycled()) {
			photo.recycle();
			photo = null;
		}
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

	@Override
	public void loadImage(Bitmap bitmap) {
		head.setImageBitmap(bitmap);
	}
}
