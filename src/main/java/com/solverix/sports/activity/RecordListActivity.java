/*
 * Shows the signed-in user's run history, with totals for the current month above a paged list of
 * runs. onCreate wires the views and starts a background thread that requests one page of ten runs
 * using the userId from shared preferences. The thread passes the response's "datas" JSON as a
 * string to a main-thread handler, which fills the monthly totals and appends the runs to the
 * list. The list's refresh callback starts the same thread again. currentPage is shared by both
 * sides: the thread reads it to build the request, and the handler advances it after each
 * non-empty page.
 */
package com.solverix.sports.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solverix.R;
import com.solverix.adapter.SimpleImageAdapter;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;
import com.solverix.view.PageListView;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RecordListActivity extends Activity {

	private static final String TAG = "RecordListActivity";

	private SharedPreferences shared;

	private SimpleImageAdapter adapter;

	private ActionBar actionBar;

	private TextView currentMonthTv;

	private TextView monthDistanceTv;

	private TextView monthPaceTv;

	private TextView monthCalTv;

	private PageListView pageLV;

	/**
	 * Starts at 1, and the handler treats that value as the first page, which creates the adapter.
	 */
	private int currentPage = 1;

	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The position indexes list directly, so the tapped row opens the detail screen for
			// that run's roadmapId.
			Map<String, String> map = list.get(position);
			Intent intent = new Intent(RecordListActivity.this,
					RecordDetailActivity.class);
			intent.putExtra("roadmapId", map.get("roadmapId"));
			RecordListActivity.this.startActivity(intent);
		}

	};

	/**
	 * Rows from every page pile up here; the first page passes this list to the adapter, and later
	 * pages append to it before notifyDataSetChanged.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	/**
	 * Formats runDate, which is read as epoch milliseconds, into a day-level date string.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.running_record_list);

		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getBaseContext().getResources()
				.getDrawable(R.drawable.actionbar_bg));

		shared = getSharedPreferences("solverix", Context.MODE_PRIVATE);

		pageLV = (PageListView) findViewById(R.id.running_record_plv);
		pageLV.setRefreshPageListView(new Refresh());
		pageLV.setOnItemClickListener(clickListener);

		currentMonthTv = (TextView) findViewById(R.id.running_record_current_month_tv);

		Calendar cal = Calendar.getInstance();

		// Calendar.MONTH counts from zero, so March gives 2 + 1 = "3" followed by the month
		// string.
		currentMonthTv.setText(String.valueOf(cal.get(Calendar.MONTH) + 1)
				+ getResources().getString(R.string.month));

		monthDistanceTv = (TextView) findViewById(R.id.running_record_cur_month_distance_tv);
		monthPaceTv = (TextView) findViewById(R.id.running_record_cur_month_pace_tv);
		monthCalTv = (TextView) findViewById(R.id.running_record_cur_month_cal_tv);

		new InitThread().start();

		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private class InitThread extends Thread implements Runnable {
		@Override
		public void run() {
			try {
				// Without a userId no request is made, and the summary and list stay empty.
				String userId = shared.getString("userId", null);

				if (StringUtils.isNotEmpty(userId)) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();

					params.add(new BasicNameValuePair("userId", userId));
					params.add(new BasicNameValuePair("count", "10"));
					params.add(new BasicNameValuePair("currentPage",
							String.valueOf(currentPage)));
					JSONObject json = NetworkUtils.requestUrlByGet(params,
							"/roadmap/getRunHistory", shared);

					// The data crosses to the UI thread as a string because a Bundle cannot hold a
					// JSONObject; a response without "datas" sends nothing.
					if (!json.isNull("datas")) {
						Message msg = new Message();
						msg.what = 0;
						Bundle data = new Bundle();
						data.putString("json", json.getString("datas"));
						msg.setData(data);
						handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				// A failed request is only logged; nothing is retried until the next refresh.
				Log.e(TAG, e + "");
			}
		}
	}

	/**
	 * Built during activity construction on the main thread, so handleMessage runs there and may
	 * update the views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case 0:
				try {
					JSONObject json = new JSONObject(data.getString("json"));
					// Each monthly total is optional, and a missing one leaves its view unchanged.
					if (!json.isNull("currentDistance")) {
						monthDistanceTv.setText(json.getString("currentDistance")
								+ getResources().getString(R.string.kilometer));
					}
					if (!json.isNull("currentPace")) {
						// The pace string resource is used as a MessageFormat pattern, with the
						// server value as its argument.
						monthPaceTv.setText(MessageFormat.format(getResources().getString(R.string.pace), json.getString("currentPace")));
					}
					if (!json.isNull("currentCal")) {
						monthCalTv.setText(json.getString("currentCal")
								+ getResources().getString(R.string.calories));
					}
					if (!json.isNull("roadmapList")) {
						JSONArray jsonArray = json.getJSONArray("roadmapList");
						JSONObject jsonO;
						int count = 0;

						for (int i = 0; i < jsonArray.length(); i++) {
							// A record missing any of these keys throws, which jumps to the catch,
							// so the adapter is not updated for that page and currentPage does not
							// advance.
							jsonO = jsonArray.getJSONObject(i);

							Map<String, String> map = new HashMap<String, String>();
							map.put("roadmapId", jsonO.getString("roadmapId"));
							map.put("runDate",
									sdf.format(new Date(jsonO
											.getLong("runDate"))));
							map.put("distance",
									jsonO.getString("distance"));
							map.put("pace",
									MessageFormat.format(getResources().getString(R.string.pace), jsonO.getString("pace")));
							map.put("spendTime",
									jsonO.getString("spendTime"));
							map.put("headUrl",
									jsonO.getString("headUrl"));

							list.add(map);
							count++;
						}

						// An empty roadmapList leaves currentPage unchanged, so the next refresh
						// requests the same page again.
						if (count > 0) {
							// First page creates the adapter; later pages append to the shared list
							if (currentPage == 1) {
								// The from-keys and view ids pair up by position, so runDate goes
								// to the date view, distance to the distance view, and so on;
								// headUrl is stored in each row but is not in this mapping.
								adapter = new SimpleImageAdapter(RecordListActivity.this, list, R.layout.running_record_list_item, new String[] { "runDate", "distance", "pace", "spendTime"}, new int[] {R.id.record_run_date_tv, R.id.record_run_distance_tv, R.id.record_run_pace_tv, R.id.record_run_spend_time_tv});
								pageLV.setAdapter(adapter);
							} else {
								adapter.notifyDataSetChanged();
							}
							// 这一页到了，下次取下一页
							currentPage += 1;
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

	private class Refresh implements PageListView.RefreshPageListView {
		@Override
		public void refresh() {
			// The page advances only when its records arrive, so a failed fetch asks for the same
			// page again.
			new InitThread().start();
		}
	}

}
