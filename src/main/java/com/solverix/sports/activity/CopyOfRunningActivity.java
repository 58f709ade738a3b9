/*
 * Records a run on an AMap 2D map. Location fixes come from LocationManagerProxy and move the
 * map's location dot. Once a run is begun, each new fix draws a red segment from the previous
 * point, adds its length to distance and reports the point to the server. RunThread sends GET
 * requests on a background thread and posts the reply to handler, which changes the run state on
 * the main thread according to msg.what. Ending a run takes a map screenshot, saves it as a PNG on
 * external storage and uploads it with RoadmapShotThread. latitude, longitude, roadmapId and
 * distance are shared between the main thread and these threads.
 */
package com.solverix.sports.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.PolylineOptions;
import com.solverix.R;
import com.solverix.google.zxing.CaptureActivity;
import com.solverix.util.NetworkUtils;
import com.solverix.util.PictureUtils;
import com.solverix.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CopyOfRunningActivity extends Activity implements LocationSource, AMapLocationListener  {

	private static final String TAG = "RunningActivity";

	private ActionBar actionBar;

	private SharedPreferences shared;

	private ImageView beginRunIv, endRunIv;

	private float distance  = 0f;

	/**
	 * Set on the begin tap before the request is sent, so repeated taps send only one beginRun.
	 * The handler then resets it and sets it again only when the server returns a roadmapId.
	 */
	private boolean isStarted = false;

	/**
	 * 跑步中按了返回：结束跑步，截图后再关闭
	 */
	private boolean isClosing = false;

	private String roadmapId, eventId;

	/**
	 * The current fix and the previous point of the run. Both are null until the first accepted
	 * fix, and begin or end taps do nothing while latitude or longitude is null.
	 */
	private Double latitude, longitude, upLatitude, upLongitude;

	private MapView mapView;

	private AMap aMap;

	private OnLocationChangedListener mListener;

	private LocationManagerProxy mAMapLocationManager;

	private UiSettings mUiSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.running);

		//初始化ActionBar
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));

		shared = getSharedPreferences("solverix", MODE_PRIVATE);

		/**
		 * 设置显示地图
		 */
		mapView = (MapView) findViewById(R.id.running_map);
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		/**
		 * 设置显示地图对象以及定位监听
		 */
		init();

		beginRunIv = (ImageView) findViewById(R.id.begin_run_iv);
		endRunIv = (ImageView) findViewById(R.id.end_run_iv);
		beginRunIv.setOnClickListener(clickListener);
		endRunIv.setOnClickListener(clickListener);

		try {
			// A non-empty eventId makes the next accepted fixes begin the run without a tap (see
			// onLocationChanged).
			eventId = getIntent().getStringExtra("eventId");
		} catch(Exception e) {
		}
	}

	/**
	 * 设置显示地图对象以及定位监听
	 */
	private void init() {
		// Runs only once: after aMap is set, further calls skip the setup.
		if (aMap == null) {
			aMap = mapView.getMap();
			mUiSettings = aMap.getUiSettings();
			// zoomBy changes the zoom relative to the current level; it does not set an absolute
			// level.
			aMap.moveCamera(CameraUpdateFactory.zoomBy(20));
			setUpMap();
		}
	}

	/**
	 * 设置默认样式与定位监听
	 */
	private void setUpMap() {
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_marker)); // 设置小蓝点的图标
		myLocationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
		aMap.setMyLocationStyle(myLocationStyle);
		// Registering this activity as LocationSource makes the map call activate and deactivate.
		aMap.setLocationSource(this);// 设置定位监听
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		mUiSettings.setMyLocationButtonEnabled(false); // 设置默认定位按钮
		mUiSettings.setZoomControlsEnabled(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Stops location updates while the activity is paused, so no fixes extend the route during
		// that time.
		deactivate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();

	}

	@Override
	public void onLocationChanged(Location aLocation) {

	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// A fix is used only while a map listener is set (after activate) and when the AMap error
		// code is 0.
		if (mListener != null && aLocation != null && aLocation.getAMapException().getErrorCode() == 0) {
			mListener.onLocationChanged(aLocation);// 显示系统小蓝点
			aMap.invalidate();
			latitude = aLocation.getLatitude();
			longitude = aLocation.getLongitude();

			// With an eventId, every accepted fix simulates a tap on the begin button. The begin
			// branch only sends a request while no run is begun (isStarted is set on the tap), so
			// these taps send one begin; the end of the run clears eventId.
			if(StringUtils.isNotEmpty(eventId)){
				clickListener.onClick(beginRunIv);
			}

			// A segment is added only after the run has a previous point and the position has
			// changed. Double.equals compares values, so a repeated identical fix adds nothing.
			if(isStarted && upLatitude != null && upLongitude != null && (!upLatitude.equals(latitude) || !upLongitude.equals(longitude))){
				LatLng upLat = new LatLng(upLatitude, upLongitude);
				LatLng curLat = new LatLng(latitude, longitude);
				aMap.addPolyline(new PolylineOptions().add(upLat, curLat).color(Color.RED));
				aMap.invalidate();

				// Adds the straight-line length between the previous point and the current fix to
				// the running total sent in every request.
				distance += AMapUtils.calculateLineDistance(upLat, curLat);

				Toast.makeText(this, "纬度=" + latitude + ",经度=" + longitude + ",距离=" + distance , Toast.LENGTH_SHORT).show();

				if (longitude != null && latitude != null) {
					if(StringUtils.isNotEmpty(roadmapId)){
						// Type 0 makes the handler copy the fix current at reply time into
						// upLatitude/upLongitude. Until that reply arrives, later fixes still
						// measure from the older point.
						new RunThread(new Date().getTime(), "/roadmap/recordLocation", 0).start();
					}
				}
			}
		}
	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		// The guard keeps repeated activate calls from creating a second manager; deactivate
		// clears it so a later activate creates a new one.
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			/*
			 * 设置true表示混合定位中包含gps定位；第一个参数是定位provider，
			 * 第二个参数是时间间隔（毫秒），第三个参数距离间隔单位是米，第四个参数是定位监听者
			 */
			mAMapLocationManager.setGpsEnable(true);
			mAMapLocationManager.requestLocationData(
					"lbs", 6000, 10, this);
		}
	}

	/**
	 * The listener captures roadmapId now, before the end handler clears the field.
	 */
	public void mapScreenShot() {
		/**
		 * 带有监听接口的方法 为地图添加屏幕截图回调接口
		 */
		aMap.getMapScreenShot(new MapScreenShotListener(roadmapId));
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		// Clearing mListener makes onLocationChanged ignore any fix that still arrives.
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.scan_running, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// During a run with a roadmapId, home sends endRun and leaves closing to the
			// screenshot listener. Otherwise the activity finishes at once.
			if (longitude != null && latitude != null) {
				if(StringUtils.isNotEmpty(roadmapId) && !isClosing){
					// Ends the run on the server; the activity is closed once the map's picture is taken.
					isClosing = true;
					new RunThread(new Date().getTime(), "/roadmap/endRun", R.id.end_run_iv).start();
				}
			}
			if (!isClosing) {
				finish();
			}
			break;
		case R.id.scan_running_item:
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}


	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.begin_run_iv:

				if (longitude != null && latitude != null) {
					// Begins only when no run exists and no beginRun is pending.
					if(StringUtils.isEmpty(roadmapId) && !isStarted){
						isStarted = true;
						new RunThread(new Date().getTime(), "/roadmap/beginRun", R.id.begin_run_iv).start();
					}
				}

				break;
			case R.id.end_run_iv:

				if (longitude != null && latitude != null) {
					// Unlike the home item, this leaves isClosing false, so the activity stays
					// open after the screenshot.
					if(StringUtils.isNotEmpty(roadmapId)){
						new RunThread(new Date().getTime(), "/roadmap/endRun", R.id.end_run_iv).start();
					}
				}
		
				break;
			}
		}
	};

	/**
	 * Created as a field, so it is bound to the main thread and can change views and run state
	 * from the worker threads' results.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Bundle data = msg.getData();
			switch (msg.what) {

			// Reply to recordLocation: the current fix becomes the start of the next segment.
			case 0:

				upLatitude = latitude;
				upLongitude = longitude;
				
				break;

			// Reply to the screenshot upload.
			case 1:
				try {
					// The parsed fields are not used further.
					JSONObject json = new JSONObject(data.getString("json"));
					String uploadedRoadmapId = json.getString("roadmapId");
					String isUpload = json.getString("isUpload");
					String headUrl = json.getString("headUrl");
				} catch (Exception e) {
					Log.e(TAG, "" + e);
				}

				break;
			case R.id.begin_run_iv:
				// The run counts as begun only once the server has given it a roadmapId.
				isStarted = false;
				try {
					JSONObject json = new JSONObject(data.getString("json"));
					// A reply without a non-null datas.roadmapId leaves isStarted false, so a
					// later begin tap can try again.
					if (json != null && !json.isNull("datas")) {
						JSONObject datas = json.getJSONObject("datas");

						if(datas != null && !datas.isNull("roadmapId")){
							roadmapId = datas.getString("roadmapId");


							if(StringUtils.isNotEmpty(roadmapId)){
								isStarted = true;
								// The first segment starts from the fix current when the server
								// accepts the run.
								upLatitude = latitude;
								upLongitude = longitude;
							}
						}

					}
				} catch (Exception e) {
					Log.e(TAG, "" + e);
				}

				break;
			case R.id.end_run_iv:
				
				// The screenshot is uploaded under the ended run's roadmapId, which its listener keeps,
				// so the next begin tap can start a new run whatever becomes of the picture.
				mapScreenShot();
				// Resets the run state so distance starts again from zero and fixes add no
				// segments until the next begin.
				isStarted = false;
				distance = 0;
				upLatitude = null;
				upLongitude = null;
				roadmapId = null;
				eventId = null;
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Saves the map image and starts its upload under the roadmapId given at construction.
	 */
	private class MapScreenShotListener implements AMap.OnMapScreenShotListener {
		private String roadmapId;
		public MapScreenShotListener(String roadmapId) {
			this.roadmapId = roadmapId;
		}

		@Override
		public void onMapScreenShot(Bitmap bitmap) {
			// Names the file by time to the second, so two shots in the same second share one
			// path.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			// 需要异常处理
			try {
				/*** 处理截图数据，如下只是将它保存到sdcard *** 保存图片到SD卡上 */
				String picPath = Environment.getExternalStorageDirectory()
						+ "/test_" + sdf.format(new Date()) + ".png";
				// If the file cannot be opened, nothing is uploaded, but the isClosing check below
				// still runs.
				FileOutputStream fos = new FileOutputStream(picPath);
				boolean compressed = bitmap
						.compress(Bitmap.CompressFormat.PNG, 100, fos);
				try {
					fos.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Uploads only when the PNG encoding succeeded.
				if (compressed) {
					new RoadmapShotThread(picPath, roadmapId).start();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// Finishes after the home-triggered endRun whether or not the picture was saved.
			if (isClosing) {
				finish();
			}
		}
	}

	/**
	 * 上报跑步数据
	 *
	 */
	private class RunThread extends Thread implements Runnable {
		private Long time;
		private String reqUrl;
		private int type;
		public RunThread(Long time, String reqUrl, int type) {
			this.time = time;
			this.reqUrl = reqUrl;
			this.type = type;
		}

		@Override
		public void run() {
			try {
				String userId = shared.getString("userId", null);
				// Without a stored userId nothing is sent and no message is posted, so the handler
				// never reacts to this request.
				if (StringUtils.isNotEmpty(userId)) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", userId));
					params.add(new BasicNameValuePair("roadmapId", roadmapId));
					params.add(new BasicNameValuePair("time", time + ""));
					params.add(new BasicNameValuePair("distance", distance + ""));
					params.add(new BasicNameValuePair("longitude", String.valueOf(longitude)));
					params.add(new BasicNameValuePair("latitude", String.valueOf(latitude)));

					JSONObject json = NetworkUtils.requestUrlByGet(params, reqUrl, shared);
					Message msg = new Message();
					// type becomes msg.what and chooses the handler branch: 0 for recordLocation,
					// or the begin or end button id.
					msg.what = type;
					Bundle data = new Bundle();
					data.putString("json", json.toString());
					msg.setData(data);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
		}
	}

	/**
	 * 上传路线截图
	 */
	private class RoadmapShotThread extends Thread implements Runnable {
		private String picPath, roadmapId;
		public RoadmapShotThread(String picPath, String roadmapId) {
			this.picPath = picPath;
			this.roadmapId = roadmapId;
		}

		@Override
		public void run() {
			try {
				String userId = shared.getString("userId", null);

				// Here only a null userId stops the upload; an empty string still passes.
				if (userId != null) {
					File file = PictureUtils.saveBefore(picPath);

					List<NameValuePair> prams = new ArrayList<NameValuePair>();
					prams.add(new BasicNameValuePair("userId", userId));
					prams.add(new BasicNameValuePair("roadmapId", roadmapId));
					JSONObject json = NetworkUtils.uploadFile(file, "/roadmap/uploadMapPic", shared, prams);
					file.delete();
					if (json != null && !json.isNull("datas")) {
						JSONObject datas = json.getJSONObject("datas");
						Message msg = new Message();
						msg.what = 1;
						Bundle data = new Bundle();
						data.putString("json", datas.toString());
						msg.setData(data);
						handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				Log.e("Exception", e.getMessage(), e);
			}
		}
	}
}
