/*
 * Shows the signed-in user's system messages as a list that grows a page at a time. Each page is
 * fetched on a new InitMsgThread, which posts the raw message array to the main-thread handler.
 * The handler turns each entry into a title/content/date map, appends it to dataList and then
 * either builds the adapter or refreshes it. When the PageListView asks for more, RefreshListView
 * bumps currentPage and starts another fetch, so dataList and currentPage are the state carried
 * across fetches.
 */
package com.solverix.user.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;

import com.solverix.R;
import com.solverix.adapter.SimpleImageAdapter;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;
import com.solverix.view.PageListView;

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

public class SystemMsgActivity extends Activity {
	private final String TAG="SystemMsgActivity";
	private ActionBar actionBar;
	private SharedPreferences shared;
	private PageListView systemMgLv;
	private SimpleImageAdapter adapter;
	/**
	 * The page number starts at 1. The first page with rows creates the adapter; later pages
	 * append to dataList and only refresh it.
	 */
	private int currentPage=1;
	/**
	 * Backs the adapter directly: rows are only appended here, in handleMessage, and the adapter
	 * shows them after notifyDataSetChanged.
	 */
	private List<Map<String,String>> dataList=new ArrayList<Map<String,String>>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.system_msg_list);
		actionBar=getActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		
		shared=getSharedPreferences("solverix", Activity.MODE_PRIVATE);
		
		systemMgLv=(PageListView) findViewById(R.id.system_msg_lv);
		systemMgLv.setRefreshPageListView(new RefreshListView());
		
		// The first fetch asks for page 1. With no userId saved in preferences the thread does
		// nothing and the list stays empty.
		new InitMsgThread(currentPage).start();
		
		super.onCreate(savedInstanceState);
	}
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
	private class InitMsgThread extends Thread implements Runnable{
		/**
		 * Holds a copy of the page number taken at construction, so a later bump of the outer
		 * currentPage doesn't change the page this request asks for.
		 */
		private int currentPage;
		public InitMsgThread(int currentPage){
			this.currentPage=currentPage;
		}
		@Override
		public void run() {
			try {
				String userId=shared.getString("userId",null);
				if(StringUtils.isNotEmpty(userId)){
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", userId));
					params.add(new BasicNameValuePair("count", "10"));
					params.add(new BasicNameValuePair("currentPage", currentPage+""));
					
					JSONObject json = NetworkUtils.requestUrlByGet(params,"/user/getSystemMsg",shared);
					// A reply without "datas" throws here and is only logged. With a null msgList
					// no message is posted, and the page adds nothing.
					json=json.getJSONObject("datas");
					if(!json.isNull("msgList")){
						JSONArray jsonArray=json.getJSONArray("msgList");
						Message msg=new Message();
						msg.what=0;
						Bundle data=new Bundle();
						data.putString("json", jsonArray.toString());
						msg.setData(data);
						handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e+"");
			}
		}
		
	}
	
	/**
	 * Created with the activity, so it is bound to the main looper and handleMessage runs on the
	 * UI thread, where the adapter and list view may be touched.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			Bundle data=msg.getData();
			switch (msg.what) {
			case 0:
				try {
					 JSONArray jsonArray = new JSONArray(data.getString("json"));
					 Map<String ,String> map;
					 int count=0;
					 @SuppressLint("SimpleDateFormat")
					 SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
					 for(int i=0;i<jsonArray.length();i++){
						 JSONObject json=jsonArray.getJSONObject(i);
						 map = new HashMap<String, String>();
						 map.put("title", json.getString("title"));
						 map.put("content", json.getString("content"));
						 // The date arrives as epoch milliseconds in a string and is shown as
						 // yyyy-MM-dd in the device time zone. A non-numeric value throws and
						 // stops the loop, so rows before it stay in dataList but no refresh runs
						 // for this page.
						 map.put("date",sdf.format(new Date(Long.parseLong(json.getString("date")))));
						 dataList.add(map);
						 count++;
					 }
					 if(count>0){
						// The first page with rows builds the adapter over the shared dataList,
						// whichever page it is; later pages reuse it.
						if(adapter==null){
							adapter = new SimpleImageAdapter(SystemMsgActivity.this, dataList,
									R.layout.system_msg_item, new String[] { "title", "content", "date"}, new int[] {
											R.id.system_msg_title_tv, R.id.system_msg_content_tv, R.id.system_msg_time_tv});
							systemMgLv.setAdapter(adapter);
						}else{
							adapter.notifyDataSetChanged();
						}
					 }
				} catch (Exception e) {
					Log.e(TAG, e+"");
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	// Loads the next page when the list asks for more
	private class RefreshListView implements PageListView.RefreshPageListView{
		@Override
		public void refresh() {
			// The counter rises even if the requested page comes back empty, so the next refresh
			// asks for the page after it.
			currentPage++;
			new InitMsgThread(currentPage).start();
		}
	}
}
