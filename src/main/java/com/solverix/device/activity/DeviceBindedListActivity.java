/*
 * Shows the stored user's bound devices in a grid, followed by one add tile. onCreate starts
 * InitThread, which reads userId from the solverix preferences and fetches the device list over
 * the network. It then passes the array to handler as a JSON string. handler is created with the
 * activity on the main thread and runs there. It builds one map per device plus the add entry and
 * sets the adapter. The click listener then depends on list positions matching grid positions.
 */
package com.solverix.device.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.solverix.R;
import com.solverix.adapter.SimpleImageAdapter;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceBindedListActivity extends Activity {
	private String TAG = "DeviceBindedListActivity";
	private ActionBar actionBar;
	private GridView deviceListGv;
	private SharedPreferences shared;
	
	/**
	 * The last grid position is the add tile, appended after the devices, so it opens
	 * DeviceBindActivity. Any earlier position reads deviceNumber from the same index in list.
	 * With two devices the list holds three maps: positions 0 and 1 open details and position 2
	 * opens binding.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = null;
			if(position == (parent.getCount() -1)){
				intent = new Intent(DeviceBindedListActivity.this,DeviceBindActivity.class);
			}else{
				intent = new Intent(DeviceBindedListActivity.this,DeviceDetailActivity.class);
				intent.putExtra("deviceNumber", list.get(position).get("deviceNumber").toString());
			}
			if(intent != null)
				startActivity(intent);
		}
	};
	
	/**
	 * Filled only inside handler on the UI thread and read by the click listener; its order must
	 * stay the adapter's item order.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch(msg.what){
			case 0:
				try{
					JSONArray jsonArray = new JSONArray(data.getString("json"));
					for (int i = 0; i < jsonArray.length(); i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						JSONObject json = jsonArray.getJSONObject(i);
						// Only deviceType "0" gets devicePic and deviceName entries; maps for
						// other types have neither key.
						if("0".equals(json.getString("deviceType"))){
							map.put("devicePic", R.drawable.ytk);
							map.put("deviceName", R.drawable.ytk_name);
						}
						map.put("deviceNumber", json.getString("deviceNumber"));
		                map.put("deviceType", json.getString("deviceType"));
		                map.put("electricQuantity", json.getString("electricQuantity"));
		                list.add(map);
					}
					// The add entry is appended after every device so it is always last; its empty
					// strings keep the same keys present as in the device maps.
					Map<String, Object> map = new HashMap<String, Object>();
	                map.put("devicePic", R.drawable.add_device);
	                map.put("deviceName", "");
	                map.put("deviceNumber", "");
	                map.put("deviceType", "");
	                map.put("electricQuantity", "");
	                list.add(map);
	                
					SimpleImageAdapter simpleAdapter = new SimpleImageAdapter(DeviceBindedListActivity.this, list,
				                R.layout.device_binded_item, new String[] { "devicePic", "deviceName" },
				                new int[] { R.id.device_pic_iv, R.id.device_name_iv });
					deviceListGv.setAdapter(simpleAdapter);
				}catch(Exception e){
					Log.e(TAG, e.toString());
				}
				
				break;
			}
			super.handleMessage(msg);
		}
		
	};	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.device_binded_list);
		
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		
		// This is the same preferences file that DeviceDetailActivity reads userId from.
		shared = getSharedPreferences("solverix", MODE_PRIVATE);
		
		deviceListGv = (GridView)findViewById(R.id.binded_device_list_gv);
		deviceListGv.setOnItemClickListener(itemClickListener);
		
		// The request runs off the UI thread, and its result reaches the views only through
		// handler with what 0.
		new InitThread().start();
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private class InitThread extends Thread implements Runnable{

		@Override
		public void run() {
			try{
				// With no stored userId nothing is requested and the grid stays empty, without
				// even the add tile.
				String userId = shared.getString("userId", null);
				if(StringUtils.isNotEmpty(userId)){
					List<NameValuePair> list = new ArrayList<NameValuePair>();
					list.add(new BasicNameValuePair("userId", userId));
					JSONObject obj = NetworkUtils.requestUrlByGet(list, "/user/getUserBindedDeviceList", shared);
					// Only a reply carrying datas.deviceList sends message 0; any other shape
					// leaves the screen empty.
					if(obj != null && !obj.isNull("datas")){
						JSONObject datas = obj.getJSONObject("datas");
						if(datas != null && !datas.isNull("deviceList")){
							JSONArray jsonArray = datas.getJSONArray("deviceList");
							Message msg = new Message();
			                Bundle data = new Bundle();
			                data.putString("json", jsonArray.toString());
			                msg.setData(data);
			                msg.what = 0;
			                handler.sendMessage(msg);
						}
					}
				}
			}catch(Exception e){
				Log.e(TAG, e.toString());
			}
		}
		
	}

}
