/*
 * Records a run on an AMap 2D map and stores its route locally as one Roadmap row with many
 * RoadmapDetail points. When the activity starts, it uploads roadmaps that have not been sent yet
 * and fetches the user's joined corporate events. Location fixes arrive in
 * onLocationChanged(AMapLocation). While a run is started, each fix draws a red segment from the
 * previous point, adds to the distance and stores a detail row. Pressing begin creates the
 * roadmap. Pressing end requests a map screenshot, and its callback saves the PNG, uploads pending
 * data and resets the run. Background threads return server replies to the main-thread handler,
 * keyed by message.what.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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
import com.solverix.db.RoadmapDetailOperate;
import com.solverix.db.entity.Roadmap;
import com.solverix.db.entity.RoadmapDetail;
import com.solverix.google.zxing.CaptureActivity;
import com.solverix.util.NetworkUtils;
import com.solverix.util.PictureUtils;
import com.solverix.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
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
 * Serves as the map's LocationSource through activate and deactivate, and as the listener the
 * location proxy calls. Each fix therefore reaches this class first, which then forwards it to the
 * map's listener.
 */
public class RunningActivity extends Activity implements LocationSource,
		AMapLocationListener {
	private final static String TAG = "RunningActivity";
	private MapView mapView;
	private AMap aMap;
	private UiSettings mUiSettings;
	private OnLocationChangedListener mListener;
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * Holds the latest successful fix. Both are null until the first one arrives, and begin and
	 * end do nothing while they are null.
	 */
	private Double latitude, longitude;
	/**
	 * Start point of the next segment. While either is null, no segment is drawn or stored.
	 */
	private Double upLatitude, upLongitude;
	/**
	 * Metres added up since begin. Each detail row stores it truncated to an int, and end resets
	 * it to 0.
	 */
	private float distance = 0;
	private ActionBar actionBar;
	private SharedPreferences shared;
	private String userId;
	/**
	 * Id of the roadmap row being recorded, kept as a string. Begin acts only while this is empty,
	 * so it also marks whether a run is active.
	 */
	private String roadmapId;
	/**
	 * When non-empty, every successful fix calls the begin handler, so the run starts by itself on
	 * the first fix.
	 */
	private String eventId;
	private RoadmapDetailOperate roadmapDetailOperate;
	/**
	 * Unsent roadmaps found by the last getToSendMapData call. Handler case 2 marks whatever this
	 * field holds when the reply arrives as sent.
	 */
	private List<Roadmap> roadmapList;
	private ListView corporateLv;
	private LinearLayout corporateLl;
	private Button closeCorporateBtn;
	/**
	 * Segments are drawn and stored only while this is true.
	 */
	private boolean isStarted = false;
	private ImageView beginRunIv, endRunIv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.running);
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setBackgroundDrawable(getBaseContext().getResources()
				.getDrawable(R.drawable.actionbar_bg));
		shared = getSharedPreferences("solverix", MODE_PRIVATE);
		// Null when no user is saved. Uploads at startup and after a screenshot are then skipped.
		userId = shared.getString("userId", null);
		roadmapDetailOperate = new RoadmapDetailOperate(RunningActivity.this);

		if (StringUtils.isNotEmpty(userId)) {
			JSONArray mapData = new JSONArray();
			// Uploads routes left over from earlier runs before the map starts. The reply comes
			// back as message 2.
			File[] files = getToSendMapData(mapData);
			if (mapData.length() > 0) {
				new SendDataThread(mapData, files).start();
			}
		}
		corporateLv = (ListView) findViewById(R.id.joined_corporate_lv);
		corporateLl = (LinearLayout) findViewById(R.id.joined_corporate_ll);
		// An alpha of 100 out of 255 makes the corporate panel's background translucent.
		corporateLl.getBackground().setAlpha(100);
		closeCorporateBtn = (Button) findViewById(R.id.joined_corporate_close_btn);
		closeCorporateBtn.setOnClickListener(clickListener);
		mapView = (MapView) findViewById(R.id.running_map);
		// The MapView must get onCreate before init calls getMap on it.
		mapView.onCreate(savedInstanceState);
		init();
		beginRunIv = (ImageView) findViewById(R.id.begin_run_iv);
		endRunIv = (ImageView) findViewById(R.id.end_run_iv);
		beginRunIv.setOnClickListener(clickListener);
		endRunIv.setOnClickListener(clickListener);

		try {
			eventId = getIntent().getStringExtra("eventId");
		} catch (Exception e) {
		}

		// Fetches joined corporate events whether or not userId is set. The reply comes back as
		// message 3.
		new CorporateThread().start();
	}

	/**
	 * Adds one JSONArray to mapData for each unsent roadmap and returns a files array in the same
	 * order. files[i] belongs to roadmap i and stays null when it has no headId or preparing the
	 * file fails. A roadmap with no unsent details still adds an empty array, so the two indexes
	 * stay aligned. For example, two unsent roadmaps where the first has 3 details give mapData
	 * [[p,p,p],[...]] and a files array of length 2.
	 */
	private File[] getToSendMapData(JSONArray mapData) {
		roadmapList = roadmapDetailOperate.findNotSendRoadmap();
		File[] files = new File[roadmapList.size()];
		for (int i = 0; i < roadmapList.size(); i++) {
			Roadmap roadmap = roadmapList.get(i);
			if (StringUtils.isNotEmpty(roadmap.getHeadId())) {
				try {
					files[i] = PictureUtils.saveBefore(roadmap.getHeadId());
				} catch (Exception e) {
					Log.e(TAG, e + "");
				}
			} else {
				files[i] = null;
			}
			List<RoadmapDetail> roadmapDetailList = roadmapDetailOperate
					.findNotSendRoadmapDetail(roadmap.getRoadmapId().toString());
			JSONArray data = new JSONArray();
			for (int j = 0; j < roadmapDetailList.size(); j++) {
				try {
					RoadmapDetail roadmapDetail = roadmapDetailList.get(j);
					JSONObject one = new JSONObject();
					one.put("time", roadmapDetail.getLocationTime().toString());
					one.put("distance", roadmapDetail.getDistance().toString());
					one.put("longitude", roadmapDetail.getLongitude()
							.toString());
					one.put("latitude", roadmapDetail.getLatitude().toString());
					// A roadmap with no event sends an empty string for eventId.
					one.put("eventId", roadmap.getEventId() == null ? ""
							: roadmap.getEventId());
					data.put(one);
				} catch (Exception e) {
					Log.e(TAG, e + "");
				}
			}
			mapData.put(data);
		}
		return files;
	}

	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// The null check ensures the map is set up only once.
		if (aMap == null) {
			aMap = mapView.getMap();
			mUiSettings = aMap.getUiSettings();
			// Zooms in by 20 levels from the current zoom.
			aMap.moveCamera(CameraUpdateFactory.zoomBy(20));
			setUpMap();

		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_marker));// 设置小蓝点的图标
		myLocationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
		aMap.setMyLocationStyle(myLocationStyle);
		// Setting this class as the location source leads the map to call activate, which starts
		// the location requests.
		aMap.setLocationSource(this);// 设置定位监听
		aMap.setMyLocationEnabled(true);// 显示定位层并可触发定位
		mUiSettings.setMyLocationButtonEnabled(false);
		mUiSettings.setZoomControlsEnabled(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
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

	/**
	 * These Android LocationListener callbacks are left empty. Fixes are handled in the
	 * AMapLocation overload.
	 */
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

	/**
	 * Only fixes with error code 0 are used. If eventId is set, the begin handler runs on each
	 * fix, but it has an effect only on the first, because it then sets roadmapId. That first call
	 * also makes upLatitude equal the current fix, so the same fix draws no segment.
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		if (mListener != null && null != aLocation) {
			if (aLocation.getAMapException().getErrorCode() == 0) {
				mListener.onLocationChanged(aLocation);// 显示系统小蓝点
				aMap.invalidate();// 刷新地图
				latitude = aLocation.getLatitude();
				longitude = aLocation.getLongitude();
				if (StringUtils.isNotEmpty(eventId)) { // 有活动事件时自动进入开始跑步状态
					clickListener.onClick(beginRunIv);
				}
				// Equal Double values skip the fix, so a repeated position adds no zero-length
				// segment or detail row.
				if (isStarted && upLatitude != null && upLongitude != null
						&& (!upLatitude.equals(latitude) || !upLongitude.equals(longitude))) {
					LatLng upPoint = new LatLng(upLatitude, upLongitude);
					LatLng point = new LatLng(latitude, longitude);
					aMap.addPolyline(new PolylineOptions().add(upPoint, point)
							.color(Color.RED));
					aMap.invalidate();// 刷新地图
					// Adds the straight-line length in metres. For example, moving from (30.0,
					// 120.0) to (30.0, 120.001) adds about 96.4 m.
					distance += AMapUtils
							.calculateLineDistance(upPoint, point);

					Toast.makeText(
							RunningActivity.this,
							"纬度=" + latitude + ",经度=" + longitude + ",距离="
									+ distance, Toast.LENGTH_SHORT).show();
					// A detail row is stored only while a roadmap id exists. parseInt needs the id
					// to be numeric.
					if (longitude != null && latitude != null
							&& StringUtils.isNotEmpty(roadmapId)) {
						RoadmapDetail roadmapDetail = new RoadmapDetail();
						roadmapDetail.setRoadmapId(Integer.parseInt(roadmapId));
						roadmapDetail.setLongitude(longitude);
						roadmapDetail.setLatitude(latitude);
						roadmapDetail.setLocationTime(new Date().getTime());
						// The int value truncates toward zero, so 96.4 m is stored as 96.
						roadmapDetail.setDistance(new Float(distance)
								.intValue());
						roadmapDetailOperate.addRoadmapDetail(roadmapDetail);
					}
					// 下一段从这个点开始
					upLatitude = latitude;
					upLongitude = longitude;

				}
			}
		}

	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		// The listener is kept so fixes can show the blue dot. The proxy is created only once and
		// reports to this class, so fixes reach onLocationChanged(AMapLocation).
		mListener = listener;
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			// Location API定位采用GPS和网络混合定位方式
			// 参数依次为定位provider、时间间隔(毫秒)、距离间隔(米)、定位监听者
			mAMapLocationManager.setGpsEnable(true);
			mAMapLocationManager.requestLocationData("lbs",
					6000, 10, this);

		}
	}

	/**
	 * The screenshot is taken asynchronously. MapScreenShotListener receives the bitmap and does
	 * the saving, uploading and resetting.
	 */
	public void mapScreenShot() {
		// 对地图进行截屏
		aMap.getMapScreenShot(new MapScreenShotListener());
	}

	@Override
	public void deactivate() {
		// Clearing the listener stops fixes from being forwarded. The proxy is nulled so the next
		// activate creates a new one.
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
			// A run is saved and uploaded only by the screenshot callback, so the screenshot is
			// requested before finish() whenever a run is active.
			if (longitude != null && latitude != null
					&& StringUtils.isNotEmpty(roadmapId)) {
				mapScreenShot();
			}
			finish();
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

	/**
	 * Created during activity construction, so it handles messages on the main thread. Codes: 2 is
	 * the upload reply, 3 the corporate list, 1 the map image upload, and R.id values come from
	 * RunThread's type. Code 0 only moves the segment start to the latest fix.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case 0:
				upLatitude = latitude;
				upLongitude = longitude;
				break;
			// Takes the roadmap id from a server reply's datas and starts the next segment at the
			// latest fix.
			case R.id.begin_run_iv:
				try {
					JSONObject json = new JSONObject(
							bundle.getString("json"));
					if (!json.isNull("datas")) {
						JSONObject datas = json.getJSONObject("datas");
						if (!datas.isNull("roadmapId")) {
							roadmapId = datas.getString("roadmapId");
							if (StringUtils.isNotEmpty(roadmapId)) {
								upLatitude = latitude;
								upLongitude = longitude;
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e + "");
				}

				break;
			case R.id.end_run_iv:
				isStarted = false;
				distance = 0;
				upLatitude = null;
				upLongitude = null;
				break;
			// Clears roadmapId first. The three getString calls only require the keys to exist; a
			// missing key throws, and the exception is logged.
			case 1:
				try {
					roadmapId = null;
					JSONObject json = new JSONObject(
							bundle.getString("json"));
					json.getString("roadmapId");
					json.getString("isUpload");
					json.getString("headUrl");
				} catch (Exception e) {
					Log.e(TAG, e + "");
				}

				break;
			case 2:
				try {
					JSONObject json = new JSONObject(
							bundle.getString("json"));
					if (!json.isNull("resultCode")) {
						// Only a resultCode of "0" marks the roadmaps in roadmapList as sent. Any
						// other reply leaves them to be sent again.
						if ("0".equals(json.getString("resultCode"))) {
							roadmapDetailOperate
									.updateRoadmapToSend(roadmapList);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e + "");
				}

				break;
			case 3:
				try {
					JSONObject json = new JSONObject(
							bundle.getString("json"));
					if (!json.isNull("datas")) {
						JSONObject datas = json.getJSONObject("datas");
						if (!datas.isNull("corporateList")) {
							JSONArray corporates = datas
									.getJSONArray("corporateList");
							List<Map<String, String>> data = new ArrayList<Map<String, String>>();
							// Converts the epoch-millisecond dates to local time strings. The
							// reminder resource gets beginDate as argument 0 and title as argument
							// 1.
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							for (int i = 0; i < corporates.length(); i++) {
								JSONObject o = corporates.getJSONObject(i);
								Map<String, String> m = new HashMap<String, String>();
								String beginDate = sdf.format(new Date(o
										.getLong("beginDate")));
								m.put("beginDate", beginDate);
								m.put("endDate", sdf.format(new Date(o
										.getLong("endDate"))));
								m.put("title", o.getString("title"));
								m.put("desc", MessageFormat.format(
										getResources().getString(R.string.joined_corporate_remind),
										beginDate, o.getString("title")));
								data.add(m);
							}
							// The panel is shown only when there is at least one event. Otherwise
							// it keeps its layout visibility.
							if (data.size() > 0) {
								corporateLl.setVisibility(View.VISIBLE);
								SimpleAdapter adapter = new SimpleAdapter(
										RunningActivity.this, data,
										R.layout.running_item, new String[] { "desc" },
										new int[] { R.id.corporate_desc_tv });
								corporateLv.setAdapter(adapter);
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e + "");
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Posts the upload reply as message 2. If the reply is null, toString throws, the exception is
	 * logged and no message is sent.
	 */
	private class SendDataThread extends Thread {
		private JSONArray mapData;
		private File[] files;

		public SendDataThread(JSONArray mapData, File[] files) {
			this.mapData = mapData;
			this.files = files;
		}

		@Override
		public void run() {
			try {
				List<NameValuePair> prams = new ArrayList<NameValuePair>();
				prams.add(new BasicNameValuePair("userId", userId));
				prams.add(new BasicNameValuePair("recordJsonArray", mapData
						.toString()));
				JSONObject json = NetworkUtils.requestUrlByPost(prams,
						files, "/roadmap/recordLocation", shared);
				Message message = new Message();
				message.what = 2;
				Bundle bundle = new Bundle();
				bundle.putString("json", json.toString());
				message.setData(bundle);
				// 发送消息
				handler.sendMessage(message);
			} catch (Exception e) {
				Log.e(TAG, e + "");
			}
		}
	}

	/**
	 * Uploads the image prepared from picPath together with the current roadmapId, then posts the
	 * reply's datas as message 1. roadmapId is read when the thread runs, not when it is created.
	 */
	private class RoadmapShotThread extends Thread {
		private String picPath;

		public RoadmapShotThread(String picPath) {
			this.picPath = picPath;
		}

		@Override
		public void run() {
			try {
				String userId = shared.getString("userId", null);
				if (userId != null) {
					File file = PictureUtils.saveBefore(picPath);
					List<NameValuePair> prams = new ArrayList<NameValuePair>();
					prams.add(new BasicNameValuePair("userId", userId));
					prams.add(new BasicNameValuePair("roadmapId", roadmapId));

					JSONObject json = NetworkUtils.uploadFile(
							file, "/roadmap/uploadMapPic", shared, prams);
					// The prepared file is deleted after the upload call, whatever the reply.
					file.delete();
					if (json != null && !json.isNull("datas")) {
						json = json.getJSONObject("datas");
						Message message = new Message();
						message.what = 1;
						Bundle bundle = new Bundle();
						bundle.putString("json", json.toString());
						message.setData(bundle);
						// 发送消息
						handler.sendMessage(message);
					}
				}
			} catch (Exception e) {
				Log.e("Exception", e.getMessage(), e);
			}
		}
	}

	/**
	 * Gets the user's joined corporate events and posts the reply as message 3.
	 */
	private class CorporateThread extends Thread {
		@Override
		public void run() {
			try {
				List<NameValuePair> prams = new ArrayList<NameValuePair>();
				prams.add(new BasicNameValuePair("userId", userId));
				JSONObject json = NetworkUtils.requestUrlByGet(prams,
						"/event/getJoinedCorporate", shared);
				Message message = new Message();
				message.what = 3;
				Bundle bundle = new Bundle();
				bundle.putString("json", json.toString());
				message.setData(bundle);
				// 发送消息
				handler.sendMessage(message);
			} catch (Exception e) {
				Log.e(TAG, e + "");
			}
		}
	}

	/**
	 * Sends the run's current state with a time the caller supplies. The reply is posted with what
	 * set to type, so type picks the handler case, for example R.id.begin_run_iv. All fields are
	 * read on the background thread when it runs.
	 */
	private class RunThread extends Thread {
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
				if (StringUtils.isNotEmpty(userId)) {
					List<NameValuePair> prams = new ArrayList<NameValuePair>();
					prams.add(new BasicNameValuePair("userId", userId));
					prams.add(new BasicNameValuePair("roadmapId", roadmapId));
					prams.add(new BasicNameValuePair("time", time + ""));
					// A null longitude or latitude becomes the text "null".
					prams.add(new BasicNameValuePair("distance", distance + ""));
					prams.add(new BasicNameValuePair("longitude", longitude
							+ ""));
					prams.add(new BasicNameValuePair("latitude", latitude + ""));
					JSONObject json = NetworkUtils.requestUrlByGet(prams,
							reqUrl, shared);
					Message message = new Message();
					message.what = type;
					Bundle bundle = new Bundle();
					bundle.putString("json", json.toString());
					message.setData(bundle);
					// 发送消息
					handler.sendMessage(message);
				}
			} catch (Exception e) {
				Log.e(TAG, e + "");
			}
		}
	}

	/**
	 * onLocationChanged also calls this listener directly, passing beginRunIv.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.begin_run_iv:
				// Begin needs a fix and no active roadmap, so repeated calls do nothing. After
				// inserting the row, it reads back the last roadmap to get the new id.
				if (longitude != null && latitude != null
						&& StringUtils.isEmpty(roadmapId)) {
					Roadmap roadmap = new Roadmap();
					if (StringUtils.isNotEmpty(userId)) {
						// A non-numeric userId or eventId makes parseInt throw out of onClick.
						roadmap.setUserId(Integer.parseInt(userId));
					}
					if (StringUtils.isNotEmpty(eventId)) {
						roadmap.setEventId(Integer.parseInt(eventId));
					}
					roadmapDetailOperate.addRoadmap(roadmap);
					roadmap = roadmapDetailOperate.findLastRoadmap();
					if (roadmap != null) {
						roadmapId = roadmap.getRoadmapId().toString();
						if (StringUtils.isNotEmpty(roadmapId)) {
							isStarted = true;
							upLatitude = latitude;
							upLongitude = longitude;
							// 起点也记下，轨迹和用时从起点算起
							RoadmapDetail start = new RoadmapDetail();
							start.setRoadmapId(roadmap.getRoadmapId());
							start.setLongitude(longitude);
							start.setLatitude(latitude);
							start.setLocationTime(new Date().getTime());
							start.setDistance(0);
							roadmapDetailOperate.addRoadmapDetail(start);
						}
					}
				}
				
				break;
			case R.id.end_run_iv:
				// End stops recording at once but keeps roadmapId, because the screenshot callback
				// needs it to tag and upload the run.
				if (longitude != null && latitude != null
						&& StringUtils.isNotEmpty(roadmapId)) {
					isStarted = false;
					distance = 0;
					upLatitude = null;
					upLongitude = null;
					eventId = null;
					mapScreenShot();
				}
				break;
			case R.id.joined_corporate_close_btn:
				corporateLl.setVisibility(View.INVISIBLE);
				break;
			}
		}
	};

	/**
	 * Saves the map screenshot and then finishes the run.
	 */
	private class MapScreenShotListener implements AMap.OnMapScreenShotListener {
		// 截图
		@Override
		public void onMapScreenShot(Bitmap bitmap) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyyMMddHHmmss");
			FileOutputStream fos;
			try {
				// The file name uses the time to the second, so two screenshots taken within the
				// same second get the same path.
				String picPath = (Environment.getExternalStorageDirectory()
						+ "/quzouzou_" + dateFormat.format(new Date()) + ".png");
				fos = new FileOutputStream(picPath);
				// PNG is lossless, so Android ignores the quality value of 100.
				boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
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
				// Only a successful compress stores the path, uploads pending data and resets the
				// run. If it fails, roadmapId stays set and begin stays blocked.
				if (compressed) {
					roadmapDetailOperate.updateRoadmapScreen(roadmapId, picPath);
					if (StringUtils.isNotEmpty(userId)) {
						JSONArray mapData = new JSONArray();
						File[] files = getToSendMapData(mapData);
						if (mapData.length() > 0) {
							new SendDataThread(mapData, files).start();
						}
					}
					isStarted = false;
					distance = 0;
					upLatitude = null;
					upLongitude = null;
					roadmapId = null;
					eventId = null;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

	}
}
