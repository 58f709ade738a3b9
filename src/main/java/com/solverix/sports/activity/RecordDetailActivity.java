/*
 * Displays one recorded run identified by the roadmapId extra. It shows summary totals in text
 * views, the route drawn in red on an AMap 2D map, and a per-kilometre split table in a
 * PageListView. onCreate sets up the map first, then starts InitThread, which fetches the run
 * history and posts the datas string to the handler. The handler fills the views and map on the
 * main thread. The MapView is forwarded each activity lifecycle call (create, resume, pause, save
 * state, destroy) so the map renders and keeps its state.
 */
package com.solverix.sports.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.PolylineOptions;
import com.solverix.R;
import com.solverix.adapter.SimpleImageAdapter;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;
import com.solverix.view.PageListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RecordDetailActivity extends Activity implements AMap.CancelableCallback {

	private final static String TAG = "RecordDetailActivity";
	private ActionBar actionBar;
	private SharedPreferences shared;

	private PageListView kilometerLv;
	private String roadmapId;
	private TextView distanceTv;
	private TextView paceTv;
	private TextView calTv;
	// 总公里
	private TextView totalDistanceTv;
	private AMap aMap;
	private MapView mapView;
	private LocationManagerProxy mAMapLocationManager;
	private LocationSource.OnLocationChangedListener mListener;
	private UiSettings mUiSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.running_record_detail);
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));

		this.shared = getSharedPreferences("solverix", Activity.MODE_PRIVATE);

		kilometerLv = (PageListView) findViewById(R.id.running_record_kilometer_plv);
		distanceTv = (TextView) findViewById(R.id.running_record_distance_tv);
		paceTv = (TextView) findViewById(R.id.running_record_pace_tv);
		calTv = (TextView) findViewById(R.id.running_record_cal_tv);
		totalDistanceTv = (TextView) findViewById(R.id.total_distance_tv);
		mapView = (MapView) findViewById(R.id.running_map);
		mapView.onCreate(savedInstanceState);// 此方法须覆写，虚拟机需要在很多情况下保存地图绘制的当前状态。
		// The map is set up before the fetch starts, so aMap already exists when the handler moves
		// the camera and draws on it.
		init();

		// roadmapId is read before the thread starts because run sends it as a query parameter.
		roadmapId = getIntent().getStringExtra("roadmapId");

		new InitThread().start();
	}

	private void init() {
		// The null check means map and UI settings are fetched and configured only once, however
		// often init is called.
		if (aMap == null) {
			aMap = mapView.getMap();
			mUiSettings = aMap.getUiSettings();
			// This relative zoom is overridden whenever the response includes route bounds,
			// because the handler then sets an absolute camera position.
			aMap.moveCamera(CameraUpdateFactory.zoomBy(10));
			setUpMap();
		}
	}

	private void setUpMap() {
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));// 设置小蓝点的图标
		myLocationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
		// Enables the my-location layer while the default locate button and the zoom controls stay
		// hidden.
		aMap.setMyLocationEnabled(true);
		mUiSettings.setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示,先隐藏
		mUiSettings.setZoomControlsEnabled(false);
	}

	/**
	 * 当Activity显示出来后，每次都会调用onResume
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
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

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case 0:
				try {
					// Each total is optional; a missing or null field leaves that text view
					// showing its layout text.
					JSONObject json = new JSONObject(data.getString("json"));
					if (!json.isNull("totalDistance")) {
						totalDistanceTv.setText(json.getString("totalDistance"));
					}
					if (!json.isNull("totalTime")) {
						// The totalTime value is what distanceTv displays.
						distanceTv.setText(json.getString("totalTime"));
					}
					if (!json.isNull("totalPace")) {
						paceTv.setText(json.getString("totalPace"));
					}
					if (!json.isNull("totalCal")) {
						calTv.setText(json.getString("totalCal"));
					}
					
					
					// All four bounds must be present. The camera centres on the midpoint of the
					// box; for example, latitudes 30.0 and 30.2 give 30.1. CameraPosition then
					// applies zoom 16, a 30-degree tilt and bearing 0.
					if(json != null && !json.isNull("maxLongitude") && !json.isNull("minLongitude") && !json.isNull("maxLatitude") && !json.isNull("minLatitude")){
						double maxLong = Double.parseDouble(json.getString("maxLongitude"));
						double minLong = Double.parseDouble(json.getString("minLongitude"));
						double maxLati = Double.parseDouble(json.getString("maxLatitude"));
						double minLati = Double.parseDouble(json.getString("minLatitude"));
						CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng((maxLati - minLati)/2 + minLati , (maxLong - minLong)/ 2 + minLong), 16, 30 , 0));
						aMap.moveCamera(cameraUpdate);
					}
					
					
					List<Map<String, String>> roadmapMaps = new ArrayList<Map<String, String>>();
					List<Map<String, String>> kilometerMaps = new ArrayList<Map<String, String>>();
					// The route and the split table appear only when both arrays are present; if
					// either is missing, neither is shown.
					if (!json.isNull("roadmapList") && !json.isNull("kilometerList")) {
						JSONArray jsonArray = json.getJSONArray("roadmapList");
						// upLatit and upLongi hold the previous point. Every point after the first
						// adds one red two-point polyline to its predecessor, so n points give n-1
						// segments.
						Double upLatit = null, upLongi = null;
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonO = jsonArray.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("roadmapId", jsonO.getString("roadmapId"));
							map.put("longitude", jsonO.getString("longitude"));
							map.put("latitude", jsonO.getString("latitude"));
							roadmapMaps.add(map);
							
							// 绘制线段
							if(upLatit != null && upLongi != null){
								LatLng upLatlng = new LatLng(upLatit, upLongi);
								LatLng currentLatlng = new LatLng(Double.parseDouble(jsonO.getString("latitude")), Double.parseDouble(jsonO.getString("longitude")));
								aMap.addPolyline(new PolylineOptions().add(upLatlng, currentLatlng).color(Color.RED));
							}
							
							// The previous point is updated after drawing, so the next iteration
							// connects from this one.
							upLatit = Double.parseDouble(jsonO.getString("latitude"));
							upLongi = Double.parseDouble(jsonO.getString("longitude"));
						}
						aMap.invalidate();//刷新地图
						
						JSONArray kilometerArray = json.getJSONArray("kilometerList");
						for (int i = 0; i < kilometerArray.length(); i++) {
							JSONObject jsonO = kilometerArray.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("roadmapId", jsonO.getString("roadmapId"));
							String kilometer = jsonO.getString("kilometer");
							// The displayed kilometre is the 1-based row index, so the first split
							// shows 1 whatever the server's kilometer value is.
							map.put("kilometer", (i + 1) + "");
							map.put("spendTime", jsonO.getString("spendTime"));
							// pace and speed are substituted into the pace and speed string
							// resources through MessageFormat.
							map.put("pace", MessageFormat.format(getResources().getString(R.string.pace), jsonO.getString("pace")));
							map.put("speed", MessageFormat.format(getResources().getString(R.string.speed), jsonO.getString("speed")));
							kilometerMaps.add(map);
						}
						//第一行显示总名
						{
							Map<String, String> map = new HashMap<String, String>();
							map.put("roadmapId", "");
							map.put("kilometer", "里程");
							map.put("spendTime", "用时");
							map.put("pace", "配速");
							map.put("speed", "时速");
							// The header row is added after the splits at index 0, so it sits
							// above them with an empty roadmapId.
							kilometerMaps.add(0, map);
						}
						// A new adapter is built on every message, which replaces any list shown
						// before.
						SimpleImageAdapter adapter = new SimpleImageAdapter(RecordDetailActivity.this, kilometerMaps, R.layout.running_record_detail_item, new String[] { "kilometer",
								"spendTime", "pace", "speed" }, new int[] { R.id.kilometer_tv, R.id.spend_time_tv, R.id.space_tv, R.id.speed_tv });
						kilometerLv.setAdapter(adapter);
					}
				} catch (Exception e) {
					// A parse error stops the rest of this update, but views already set keep
					// their values; that is how totals can show without a route or table.
					Log.e(TAG, "" + e);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	private class InitThread extends Thread implements Runnable {

		public void run() {
			try {
				// Without a stored userId nothing is requested, and the screen keeps its layout
				// defaults.
				String userId = RecordDetailActivity.this.shared.getString("userId", null);
				if (StringUtils.isNotEmpty(userId)) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", userId));
					params.add(new BasicNameValuePair("roadmapId", RecordDetailActivity.this.roadmapId));
					JSONObject json = NetworkUtils.requestUrlByGet(params, "/roadmap/getRunDetailHistory", RecordDetailActivity.this.shared);
					// Only a non-null datas field is forwarded, as the whole datas string under
					// the key json.
					if (!json.isNull("datas")) {
						Message msg = new Message();
						msg.what = 0;
						Bundle data = new Bundle();
						data.putString("json", json.getString("datas"));
						msg.setData(data);
						RecordDetailActivity.this.handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Up/Home finishes the activity, and onDestroy then releases the MapView.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onFinish() {
		
	}

	@Override
	public void onCancel() {
		
	}
}
