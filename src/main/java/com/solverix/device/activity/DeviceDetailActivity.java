/*
 * Shows one bound device and lets the user remove its binding. The device number arrives as the
 * deviceNumber intent extra and is kept in a field. InitThread and RemoveDeviceThread both send
 * that field to the server along with the stored userId. Each thread hands the JSON reply to
 * handler as a string: what 0 fills the image and text views from the detail, and what 1 acts on
 * the removal result. handler runs on the activity's main thread, so the views are touched only
 * there.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solverix.R;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DeviceDetailActivity extends Activity {
	private String TAG = "DeviceDetailActivity";
	private ActionBar actionBar;
	private ImageView deviceIv;
	private TextView deviceNumberTv;
	private TextView bindDateTv;
	private Button removeDeviceBtn;
	private SharedPreferences shared;
	private String deviceNumber;
	
	/**
	 * Each click starts its own removal thread and request.
	 */
	private View.OnClickListener removeClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			new RemoveDeviceThread().start();
		}
	};
	
	/**
	 *消息处理对象
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch(msg.what){
			case 0:
				try{
					JSONObject json = new JSONObject(data.getString("json"));
					// This local shadows the field, so the number shown comes from the server
					// reply, not from the intent extra.
					String deviceNumber = json.getString("deviceNumber");
					String bindDate = json.getString("bindDate");
					json.getString("electricQuantity");
					String deviceType = json.getString("deviceType");
					// Only deviceType "0" sets an image; for other types the view keeps what the
					// layout gives it.
					if("0".equals(deviceType)){
						deviceIv.setImageResource(R.drawable.ytk);
					}
					// The label from resources is joined directly to the value, with no separator
					// added here.
					deviceNumberTv.setText(getResources().getString(R.string.device_number)+deviceNumber);
					bindDateTv.setText(getResources().getString(R.string.bind_date)+bindDate);
				}catch(Exception e){
					Log.e(TAG, e.toString());
				}
				break;
			case 1:
				try{
					JSONObject json = new JSONObject(data.getString("json"));
					String code = json.optString("resultCode");
					// A resultCode of "0" counts as success and opens the list screen again
					// without finishing this one. Any other code, or none, shows an error.
					if("0".equals(code)){
						Intent intent = new Intent(DeviceDetailActivity.this,DeviceBindedListActivity.class);
						startActivity(intent);
					}else{
						Toast.makeText(DeviceDetailActivity.this, getResources().getString(R.string.p_error), Toast.LENGTH_SHORT).show();
					}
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
		setContentView(R.layout.device_binded_detail);
		
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		
		shared = getSharedPreferences("solverix", MODE_PRIVATE);
		
		deviceIv = (ImageView)findViewById(R.id.device_pic_iv);
		deviceNumberTv = (TextView)findViewById(R.id.device_number);
		bindDateTv = (TextView)findViewById(R.id.bind_date);
		removeDeviceBtn = (Button)findViewById(R.id.remove_device_btn);
		removeDeviceBtn.setOnClickListener(removeClickListener);
		
		try{
			// getStringExtra leaves deviceNumber null when the extra is missing; both threads
			// still pass that value on.
			deviceNumber = getIntent().getStringExtra("deviceNumber");
		}catch(Exception e){}
		// The detail request runs off the UI thread and reports back through handler with what 0.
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
				String userId = shared.getString("userId", null);
				// Without a stored userId no request is made and the views keep their layout
				// defaults.
				if(StringUtils.isNotEmpty(userId)){
					List<NameValuePair> list = new ArrayList<NameValuePair>();
					list.add(new BasicNameValuePair("userId", userId));
					list.add(new BasicNameValuePair("deviceNumber", deviceNumber));
					JSONObject obj = NetworkUtils.requestUrlByGet(list, "/device/getDeviceDetail", shared);
					// datas is forwarded whole. handler reads deviceNumber, bindDate,
					// electricQuantity and deviceType from it with getString, so a missing key is
					// logged and nothing is shown.
					if(obj != null && !obj.isNull("datas")){
						JSONObject datas = obj.getJSONObject("datas");
						Message msg = new Message();
		                Bundle data = new Bundle();
		                data.putString("json", datas.toString());
		                msg.setData(data);
		                msg.what = 0;
		                handler.sendMessage(msg);
					}
				}
			}catch(Exception e){
				Log.e(TAG, e.toString());
			}
		}
		
	}
	
	private class RemoveDeviceThread extends Thread implements Runnable{

		@Override
		public void run() {
			try{
				String userId = shared.getString("userId", null);
				if(StringUtils.isNotEmpty(userId)){
					List<NameValuePair> list = new ArrayList<NameValuePair>();
					list.add(new BasicNameValuePair("userId", userId));
					list.add(new BasicNameValuePair("deviceNumber", deviceNumber));
					// Unlike InitThread, this sends the whole reply to handler, so resultCode is
					// read at its top level.
					JSONObject obj = NetworkUtils.requestUrlByGet(list, "/device/removeDeviceBind", shared);
					Message msg = new Message();
	                Bundle data = new Bundle();
	                data.putString("json", obj.toString());
	                msg.setData(data);
	                msg.what = 1;
	                handler.sendMessage(msg);
				}
			}catch(Exception e){
				Log.e(TAG, e.toString());
			}
		}
		
	}

}
