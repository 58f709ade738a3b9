/*
 * Loads the user's events page by page and lists them in a PageListView. Tapping an event opens
 * its detail page or, for a started event the user has joined, the running screen. InitThread
 * performs the GET off the main thread with the current page number and posts the datas string to
 * the handler as message 0. The handler appends the rows to the shared list. When the list view
 * asks for more, Refresh increments currentPage before it starts another InitThread, so pages are
 * requested in order. The first page that yields rows creates the adapter, and later pages only
 * notify it.
 */
package com.solverix.sports.activity;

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

import com.solverix.R;
import com.solverix.adapter.SimpleImageAdapter;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;
import com.solverix.view.PageListView;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class EventListActivity extends Activity {

	private final static String TAG = "EventActivity";
	private ActionBar actionBar;
	private SharedPreferences shared;
	private PageListView pageLV;
	private SimpleImageAdapter adapter;

	/**
	 * Pages are 1-based; the handler checks for page 1 to decide whether to build the adapter or
	 * just refresh it.
	 */
	private int currentPage = 1;

	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

		@SuppressWarnings("rawtypes")
		public void onItemClick(AdapterView<?> adapter, View arg1, int posotion, long arg3) {
			// The position indexes straight into list, which holds rows from every loaded page in
			// the order they arrived.
			Map map = EventListActivity.this.list.get(posotion);
			Intent intent = null;
			String days = (String) map.get("status");
			String isJoined = (String) map.get("isJoined");
			// status holds the raw days text. For example, "-1" or "3" opens EventDetailActivity.
			// "0" with isJoined "1" opens RunningActivity, while "0" with isJoined "0" leaves
			// intent null, so the tap does nothing.
			if ("-1".equals(days)) {
				intent = new Intent(EventListActivity.this, EventDetailActivity.class);
			} else if ("0".equals(days)) {
				//判断是否以报名
				if ("1".equals(isJoined)) {
					intent = new Intent(EventListActivity.this, RunningActivity.class);
					intent.putExtra("isScan", false);
				}
			} else {
				intent = new Intent(EventListActivity.this, EventDetailActivity.class);
			}
			if(intent != null){
				// Both target screens receive the event under the same eventId extra.
				intent.putExtra("eventId", map.get("eventId").toString());
				EventListActivity.this.startActivity(intent);				
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.event_list);
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		this.shared = getSharedPreferences("solverix", Activity.MODE_PRIVATE);
		pageLV = (PageListView) findViewById(R.id.events_plv);
		pageLV.setRefreshPageListView(new Refresh());
		pageLV.setOnItemClickListener(clickListener);
		new InitThread().start();
		super.onCreate(savedInstanceState);
	}

	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case 0:
				try {
					int count = 0;
					// data's json entry is the datas string from the response, parsed again here
					// as an object holding eventList.
					JSONObject json = new JSONObject(data.getString("json"));
					if (!json.isNull("eventList")) {
						JSONArray jsonArray = json.getJSONArray("eventList");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonO = jsonArray.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("eventId", jsonO.getString("eventId"));
							map.put("title", jsonO.getString("title"));
							map.put("headUrl", jsonO.getString("headUrl"));
							// status keeps the numeric days text for the click rules, while the
							// days key below is replaced by a display string.
							map.put("status", jsonO.getString("days"));
							map.put("isJoined", jsonO.getString("isJoined"));
							//根据状态显示不同的内容
							int days = jsonO.getInt("days");
							String showSt = null;
							// -1 shows event_is_over and 0 shows event_is_beging. Any other value
							// is substituted into event_days; for example, days 5 fills its
							// placeholder with "5".
							if (-1 == days) {
								showSt = getResources().getString(R.string.event_is_over);
							} else if (days == 0) {
								showSt = getResources().getString(R.string.event_is_beging);
							} else { 
								showSt = MessageFormat.format(getResources().getString(R.string.event_days), jsonO.getString("days"));
							}
							map.put("days", showSt);
							map.put("joinNumber", MessageFormat.format(getResources().getString(R.string.event_join_number), jsonO.getString("joinNumber")));
							EventListActivity.this.list.add(map);
							count++;
						}
						// A page with no events leaves the adapter and list view untouched.
						if (count > 0) {
							// currentPage is read after the fetch; Refresh has already raised it
							// before the later thread starts, so only page-1 data creates the
							// adapter and later pages reuse it.
							if (EventListActivity.this.currentPage == 1) {
								EventListActivity.this.adapter = new SimpleImageAdapter(EventListActivity.this, EventListActivity.this.list, R.layout.event_list_item, new String[] { "title", "headUrl", "days",
										"joinNumber" }, new int[] { R.id.event_title_iv, R.id.event_head_iv, R.id.event_days_iv, R.id.event_join_number_iv });
								EventListActivity.this.pageLV.setAdapter(EventListActivity.this.adapter);
							} else {
								EventListActivity.this.adapter.notifyDataSetChanged();
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "" + e);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Up/Home finishes the activity and returns to the previous screen.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private class InitThread extends Thread implements Runnable {

		public void run() {
			try {
				String userId = EventListActivity.this.shared.getString("userId", null);
				if (StringUtils.isNotEmpty(userId)) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", userId));
					// Each request asks for ten events per page.
					params.add(new BasicNameValuePair("count", "10"));
					params.add(new BasicNameValuePair("currentPage", currentPage + ""));
					JSONObject json = NetworkUtils.requestUrlByGet(params, "/event/getEvents", EventListActivity.this.shared);
					if (!json.isNull("datas")) {
						Message msg = new Message();
						msg.what = 0;
						Bundle data = new Bundle();
						data.putString("json", json.getString("datas"));
						msg.setData(data);
						EventListActivity.this.handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
		}

	}

	private class Refresh implements PageListView.RefreshPageListView {

		public void refresh() {
			// The increment happens before the thread starts, so run sends the new page number.
			currentPage++;
			new InitThread().start();
		}

	}
}
