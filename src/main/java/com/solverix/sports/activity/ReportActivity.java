/*
 * Shows step counts as two scrolling bar charts, one bar per day of a month and one bar per month
 * of a year, with two tab buttons switching between them. Worker threads fetch a period's report
 * from the server and post the JSON to a main-thread handler, which builds the bars and either
 * appends them or inserts them in front. The touch listener watches the scroll position. When a
 * chart's first bar reaches its Y axis, it requests the earlier period named by the last response
 * (if that response reported data) and puts matching X labels in front. Lists of loaded dates keep
 * a period from being requested twice, and the year chart is loaded only on the first visit to its
 * tab.
 */
package com.solverix.sports.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solverix.R;
import com.solverix.sports.animation.HeightAnimation;
import com.solverix.sports.biz.MonthRectClickListener;
import com.solverix.sports.biz.YearRectClickListener;
import com.solverix.sports.util.YUtils;
import com.solverix.sports.view.RectView;
import com.solverix.util.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 报表
 */
public class ReportActivity extends Activity {

	private static final String TAG = "ReportActivity";
	
	private ActionBar actionBar;
	
	private SharedPreferences shared;
	private int screenWidth;
	/**
	 * Captured once in onCreate. YUtils derives from it the shared height of axis columns and bar
	 * rows, the label spacing and every bar height.
	 */
	private int screenHeight;
	/**
	 * 包括按每月按每年显示
	 */
	private LinearLayout monthChartLL;
	private LinearLayout yearChartLL;
	/**
	 * 按月下面的左边刻度
	 */
	private LinearLayout reportYLL;
	/**
	 * 按月下面的，每日柱形显示
	 */
	private LinearLayout monthRectLl;
	/**
	 * 按月下面的底部刻度显示
	 */
	private LinearLayout reportXLL;
	/**
	 * 按年下面的左边刻度
	 */
	private LinearLayout yearReportYLL;
	/**
	 * 按年下面的底部刻度显示
	 */
	private LinearLayout yearReportXLL;
	/**
	 * 按年下面的，每月柱形显示
	 */
	private LinearLayout yearRectLl;
	/**
	 * 切换标签按钮
	 */
	private Button monthChartTabBtn;
	private Button yearChartTabBtn;
	/**
	 * 图形可滚动区域
	 */
	private HorizontalScrollView monthReportHsv;
	private HorizontalScrollView yearReportHsv;
	/**
	 * 刻度间隔
	 */
	private int monthSteps = 4000;
	/**
	 * With monthSteps this gives month Y axis labels from 0 to 4000 × 5 = 20000, and that top
	 * value is the full scale passed to YUtils.getCylinHeight for each day bar.
	 */
	private int monthCount = 6;
	private int yearSteps = 1000;
	/**
	 * The year axis likewise runs from 0 to 1000 × 10 = 10000 steps, the full scale for the month
	 * bars in the year chart.
	 */
	private int yearCount = 11;
	/**
	 * 图形柱形宽度
	 */
	private int cylinWidth = 50;
	/**
	 * 两图形之间间隔
	 */
	private int marginLeft = 10;
	
	private int moveTime = 0;
	
	/**
	 * Overwritten by each monthly response. The scroll listener requests monthBeforeDate when the
	 * month chart reaches its left edge. The year pair below is filled the same way from yearly
	 * responses.
	 */
	private String monthBeforeDate;
	private String monthAfterDate;
	private String yearBeforeDate;
	private String yearAfterDate;
	
	/**
	 * 滚动事件定义
	 */
	private OnTouchListener scrollListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// Only moves are inspected, and false is returned so the scroll view still scrolls on
			// every event.
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
					try {
						// 左边刻度条宽度
						int yWidth = 0;
						// yWidth is the Y axis column width of whichever chart is touched. The
						// chart counts as scrolled fully left when its first bar's screen x minus
						// marginLeft equals it, e.g. an 80 px axis and a first bar at x = 90.
						if (v.getId() == R.id.month_report_hsv) {
							yWidth = reportYLL.getWidth();
						} else if (v.getId() == R.id.year_report_hsv) {
							yWidth = yearReportYLL.getWidth();
						}
						
						// 每日统计图区域第一个元素
						LinearLayout chilView = (LinearLayout) monthReportHsv.getChildAt(0);
						LinearLayout cView = (LinearLayout) chilView.getChildAt(0);
						RectView firstRectView = (RectView) cView.getChildAt(0);
						RectView lastRectView = (RectView) cView.getChildAt(cView.getChildCount() - 1);
						
						// 每年统计图第一个元素
						LinearLayout yearChilView = (LinearLayout) yearReportHsv.getChildAt(0);
						LinearLayout yearView = (LinearLayout) yearChilView.getChildAt(0);
						// The year row stays empty until the year tab is first opened and its
						// response arrives, so its bars are looked up only when present.
						if (yearView != null && yearView.getChildCount() > 0) {
							RectView yearFirstRectView = (RectView) yearView.getChildAt(0);
							RectView yearLastRectView = (RectView) yearView.getChildAt(yearView.getChildCount() - 1);
							int[] yearLocation = new int[2];
							yearFirstRectView.getLocationOnScreen(yearLocation);
							int[] yearLocation2 = new int[2];
							yearLastRectView.getLocationOnScreen(yearLocation2);
							
							// 每年图形到最左侧了
							if (v.getId() == R.id.year_report_hsv) {
								if (yWidth == (yearLocation[0] - marginLeft)) {
									// 是否存在每年数据
									if (isExistsYearData) {
										// 检查是否添加上一年数据
										if (!yearDataList.contains(yearBeforeDate)) {
											yearDataList.add(yearBeforeDate);
											new InitYearThread(yearBeforeDate, true).start();
											// Twelve month labels go in front on the axis,
											// matching the twelve bars the response will insert at
											// the front.
											initX(12, 1, yearReportXLL);
										}
									} else {
										// isExistsYearData is the flag from the latest yearly
										// response, so the earlier year is fetched only when that
										// response reported data.
										Toast.makeText(ReportActivity.this, getResources().getString(R.string.is_not_data), Toast.LENGTH_SHORT).show();
									}
								} else if (v.getMeasuredWidth() >= yearLocation2[0]) {
									// 每年图形到最右端了
									Toast.makeText(ReportActivity.this, getResources().getString(R.string.the_future_has_not_come), Toast.LENGTH_SHORT).show();
								}
							}
						}
						
						int[] location = new int[2];
						firstRectView.getLocationOnScreen(location);
						int[] location2 = new int[2];
						lastRectView.getLocationOnScreen(location2);
						
						// 每月图形到最左侧了
						if (v.getId() == R.id.month_report_hsv) {
							if (yWidth == (location[0] - marginLeft)) {
								// 该日期是否存在数据
								if (isExistsMonthData) {
									// 检查是否已添加
									if (!monthDataList.contains(monthBeforeDate)) {
										monthDataList.add(monthBeforeDate);
										new InitMonthThread(monthBeforeDate, true).start();
										// The earlier month's own day count sizes its labels, e.g.
										// 28 for a non-leap February, so they match the bars the
										// handler inserts.
										Calendar cal = Calendar.getInstance();
										cal.setTime(sdf.parse(monthBeforeDate));
										int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
										// Bottom labels for the earlier month go in front on the
										// axis, numbered 1 to that month's day count.
										initX(days, 1, reportXLL);
									}
								} else {
									Toast.makeText(ReportActivity.this, getResources().getString(R.string.is_not_data), Toast.LENGTH_SHORT).show();
								}
							} else if (v.getMeasuredWidth() >= location2[0]) {
								// 每月图形到最右端了
								Toast.makeText(ReportActivity.this, getResources().getString(R.string.the_future_has_not_come), Toast.LENGTH_SHORT).show();
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "" + e);
					}
				break;
			default:
				break;
			}
			return false;
		}
	};
	
	/**
	 * 该日期是否有数据
	 */
	private boolean isExistsMonthData = false;
	private boolean isExistsYearData = false;
	/**
	 * 已添加月集合
	 */
	private List<String> monthDataList = new ArrayList<String>();
	/**
	 * 已添加年集合
	 */
	private List<String> yearDataList = new ArrayList<String>();
	
	/**
	 * 日期转换
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view has to be set before the findViewById calls below.
		setContentView(R.layout.run_report);

		actionBar = getActionBar();
		// Up navigation is handled in onOptionsItemSelected, which finishes the activity.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(this.getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));

		// userId and deviceNumber for the requests are read from here.
		shared = this.getSharedPreferences("solverix", MODE_PRIVATE);

		// 获取当前分辨率
		Display mDisplay = getWindowManager().getDefaultDisplay();
		screenWidth = mDisplay.getWidth();
		screenHeight = mDisplay.getHeight();

		monthChartLL = (LinearLayout) findViewById(R.id.month_chart_ll);
		yearChartLL = (LinearLayout) findViewById(R.id.year_chart_ll);
		/************************************* 以下是每日显示 ****************************************/
		reportYLL = (LinearLayout) findViewById(R.id.report_y_ll);
		// 设置高度
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, YUtils.getYHeight(screenHeight));
		reportYLL.setLayoutParams(params);
		reportXLL = (LinearLayout) findViewById(R.id.report_x_ll);
		monthRectLl = (LinearLayout) findViewById(R.id.month_rect_ll);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, YUtils.getYHeight(screenHeight));
		monthRectLl.setLayoutParams(params2);
		/************************************* 以下是每年显示 ****************************************/
		yearReportYLL = (LinearLayout) findViewById(R.id.year_report_y_ll);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, YUtils.getYHeight(screenHeight));
		yearReportYLL.setLayoutParams(params1);
		yearRectLl = (LinearLayout) findViewById(R.id.year_rect_ll);
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, YUtils.getYHeight(screenHeight));
		yearRectLl.setLayoutParams(params3);
		yearReportXLL = (LinearLayout) findViewById(R.id.year_report_x_ll);
		
		/**
		 * 标签切换按钮
		 */
		monthChartTabBtn = (Button) findViewById(R.id.month_chart_tab_btn);
		// Both buttons share one listener that switches on the view id.
		monthChartTabBtn.setOnClickListener(tabSwitchListener);
		yearChartTabBtn = (Button) findViewById(R.id.year_chart_tab_btn);
		yearChartTabBtn.setOnClickListener(tabSwitchListener);
		
		monthReportHsv = (HorizontalScrollView) findViewById(R.id.month_report_hsv);
		yearReportHsv = (HorizontalScrollView) findViewById(R.id.year_report_hsv);
		
		// One touch listener serves both charts and tells them apart by view id.
		monthReportHsv.setOnTouchListener(scrollListener);
		yearReportHsv.setOnTouchListener(scrollListener);
		
		// The first month request sends date "0" with isBefore false, so its bars are appended,
		// and the month drawn comes from the response's reportDate. The axes are built now without
		// waiting for the response.
		new InitMonthThread("0", false).start();
		initY(monthCount, monthSteps, reportYLL, YUtils.getMargin(screenHeight, monthCount));
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// Bottom labels are sized from the device's current month, e.g. 31 labels in a 31-day
		// month, while the bars follow the server's reportDate.
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		initX(days, 1, reportXLL);
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * 初始化左边刻度显示
	 * 
	 * @param count
	 * @param step
	 * @param linearLayout
	 */
	private void initY(int count, int step, LinearLayout linearLayout, int margin) {
		// Labels are added top-down, from (count − 1) × step to 0; for the month axis that is
		// 20000, 16000, … 0. Each label except the lowest gets a bottom margin of margin − 50 to
		// spread the ticks over the column.
		for (int i = count - 1; i >= 0; i--) {
			TextView text = new TextView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.RIGHT;
			if (i != 0) {
				params.setMargins(0, 0, 0, margin - 50);
			}
			text.setLayoutParams(params);
			text.setText("" + (i * step));
			linearLayout.addView(text);
		}
	}

	/**
	 * 初始化底部刻度显示（放在已有刻度之前，和更早的柱形一样）
	 * 
	 * @param count
	 * @param step
	 * @param linearLayout
	 */
	public void initX(int count, int step, LinearLayout linearLayout) {
		// Labels run from 1 to count (times step) and go in at index i − 1, so the new block lands
		// in front of the existing labels in ascending order. With 1 to 30 shown, initX(31, 1, …)
		// leaves 1 to 31 followed by 1 to 30.
		for (int i = 1; i <= count; i++) {
			TextView text = new TextView(this);
			// A width of cylinWidth and a left margin of marginLeft on each label mirror each
			// bar's layout, which keeps a label under its bar.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cylinWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			if (i != 0) {
				params.setMargins(marginLeft, 0, 0, 0);
			}
			text.setLayoutParams(params);
			text.setText("" + (i * step));
			linearLayout.addView(text, i - 1);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 初始化查询每月数据
	 */
	private class InitMonthThread extends Thread implements Runnable {
		
		/**
		 * 查询日期
		 */
		private String date;
		
		/**
		 * 该月数据是否向前添加
		 */
		private boolean isBefore = false;
		
		private InitMonthThread(String date, boolean isBefore) {
			this.date = date;
			this.isBefore = isBefore;
		}
		
		@Override
		public void run() {
			// Runs off the main thread, and the result reaches the UI only through handler. A null
			// response posts nothing and any exception is logged, so the chart simply stays
			// unchanged.
			try {
				String userId = shared.getString("userId", null);
				String deviceNumber = shared.getString("deviceNumber", null);
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userId", userId));
				params.add(new BasicNameValuePair("deviceNumber", deviceNumber));
				params.add(new BasicNameValuePair("date", date));
				
				// Sends the stored userId and deviceNumber plus the requested date. Only the datas
				// object is forwarded, as a string, tagged what = 0 and carrying the isBefore
				// flag.
				JSONObject json = NetworkUtils.requestUrlByGet(params, "/report/getMonthlyReport", shared);
				if (json != null) {
					Message msg = new Message();
					msg.what = 0;
					Bundle data = new Bundle();
					// 返回每日统计数据详细信息
					data.putString("json", json.getJSONObject("datas").toString());
					data.putBoolean("isBefore", isBefore);
					msg.setData(data);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
		}
	}
	
	/**
	 * 初始化查询每年数据
	 */
	private class InitYearThread extends Thread implements Runnable {
		
		private String date;
		
		/**
		 * 该年数据是否向前添加
		 */
		private boolean isBefore = false;
		
		private InitYearThread(String date, boolean isBefore) {
			this.date = date;
			this.isBefore = isBefore;
		}
		
		@Override
		public void run() {
			try {
				String userId = shared.getString("userId", null);
				String deviceNumber = shared.getString("deviceNumber", null);
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userId", userId));
				params.add(new BasicNameValuePair("deviceNumber", deviceNumber));
				params.add(new BasicNameValuePair("date", date));
				
				// Same flow as the month thread but against the yearly endpoint, tagged what = 1
				// for the handler.
				JSONObject json = NetworkUtils.requestUrlByGet(params, "/report/getYearAveReport", shared);
				if (json != null) {
					Message msg = new Message();
					msg.what = 1;
					Bundle data = new Bundle();
					// 返回每年统计数据详细信息
					data.putString("json", json.getJSONObject("datas").toString());
					data.putBoolean("isBefore", isBefore);
					msg.setData(data);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
		}
	}
	
	/**
	 * 查询数据返回后数据处理
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			Bundle data = msg.getData();
			
			// The handler is created with the activity on the main thread, so these branches may
			// touch views. They also write the dates and data flags the scroll listener reads;
			// both run on that thread.
			switch (msg.what) {
			
			case 0:
				/**
				 * 每月数据处理
				 */
				try {
					JSONObject json = new JSONObject(data.getString("json"));
					
					String reportDate = json.getString("reportDate");
					monthBeforeDate = json.getString("beforeDate");
					monthAfterDate = json.getString("afterDate");
					// Only the string "1" counts as having data. Anything else makes a later
					// left-edge scroll show the no-data notice.
					isExistsMonthData = "1".equals(json.getString("isExistsData"));
					boolean isBefore = data.getBoolean("isBefore");
					
					Calendar cal = Calendar.getInstance();
					cal.setTime(sdf.parse(reportDate));
					// 当前月天数
					int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
					for (int i = 1; i <= days; i++) {
						int steps = Integer.parseInt(json.getString("" + i));
						
						// Every day gets a bar (zero steps: zero height), so bar i-1 is day i above its label.
						if (steps >= 0) {
							// Height comes from steps measured against the axis top value
							// monthSteps × 5 = 20000, together with the screen height.
							float height = YUtils.getCylinHeight(screenHeight, monthSteps * (monthCount - 1), steps);
							// The bar's date joins reportDate's year and month with a two-digit
							// day, e.g. day 7 gives the suffix -07.
							String date = sdf1.format(sdf1.parse(reportDate)) + "-" + (i < 10 ? "0" + i : i);
							
							RectView rectView = new RectView(ReportActivity.this, date);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cylinWidth, (int)height);
							params.leftMargin = marginLeft;
							rectView.setLayoutParams(params);
							rectView.setOnclick(new MonthRectClickListener(ReportActivity.this));
							
							// 动态增长(毫秒,由0到height)
							HeightAnimation.rectHeightAnimation(rectView, 2000, 0, (int)height);
							
							// An earlier month's bars go in at index i − 1, landing in day order
							// in front of the bars already shown, just as initX put its labels in
							// front. Otherwise the bars are appended.
							if (isBefore) {
								monthRectLl.addView(rectView, i - 1);
							} else {
								monthRectLl.addView(rectView, monthRectLl.getChildCount());
							}
						}
					}
					
					// Recording reportDate lets the scroll listener skip a month already drawn.
					monthDataList.add(reportDate);
					
				} catch (Exception e) {
					Log.e(TAG, "" + e);
				}
				break;
				
			case 1:
				/**
				 * 每年数据处理
				 */
				try {
					JSONObject json = new JSONObject(data.getString("json"));
					
					String reportDate = json.getString("reportDate");
					yearBeforeDate = json.getString("beforeDate");
					yearAfterDate = json.getString("afterDate");
					boolean isBefore = data.getBoolean("isBefore");
					isExistsYearData = "1".equals(json.getString("isExistsData"));
					
					// 12个月
					for (int i = 1; i <= 12; i++) {
						int steps = Integer.parseInt(json.getString("" + i));
						
						if (steps >= 0) {
							float height = YUtils.getCylinHeight(screenHeight, yearSteps * (yearCount - 1), steps);
							// The bar date takes the text before the first '-' in reportDate as
							// the year, then a two-digit month and day 01, e.g. month 3 gives
							// -03-01.
							String date = reportDate.substring(0, reportDate.indexOf("-")) + "-" + (i < 10 ? "0" + i : i) + "-01";
							RectView rectView = new RectView(ReportActivity.this, date);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cylinWidth, (int)height);
							params.leftMargin = marginLeft;
							rectView.setLayoutParams(params);
							rectView.setOnclick(new YearRectClickListener(ReportActivity.this));
							
							// An earlier year's twelve bars go in front, matching the twelve
							// labels initX put in front.
							if (isBefore) {
								yearRectLl.addView(rectView, i - 1);
							} else {
								yearRectLl.addView(rectView, yearRectLl.getChildCount());
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "" + e);
				}
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * 顶部tab标签点击
	 */
	private boolean monthIsClick = true;
	/**
	 * Guards the one-time setup of the year chart.
	 */
	private boolean yearIsClick = false;
	private OnClickListener tabSwitchListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.month_chart_tab_btn:
				monthChartTabBtn.setBackgroundResource(R.drawable.regedit_left_light);
				yearChartTabBtn.setBackgroundResource(R.drawable.regedit_right_black);
				monthChartLL.setVisibility(LinearLayout.VISIBLE);
				// INVISIBLE, unlike GONE, keeps the hidden chart's space in the layout.
				yearChartLL.setVisibility(LinearLayout.INVISIBLE);
				break;
			case R.id.year_chart_tab_btn:
				// The first visit starts the year request and builds the axes: labels from 10000
				// down to 0 at the side and 1 to 12 along the bottom. Later visits only switch
				// visibility.
				if (!yearIsClick) {
					yearIsClick = true;
					new InitYearThread("0", false).start();
					initY(yearCount, yearSteps, yearReportYLL, YUtils.getMargin(screenHeight, yearCount));
					initX(12, 1, yearReportXLL);
				}
				monthChartTabBtn.setBackgroundResource(R.drawable.regedit_left_black);
				yearChartTabBtn.setBackgroundResource(R.drawable.regedit_right_light);
				monthChartLL.setVisibility(LinearLayout.INVISIBLE);
				yearChartLL.setVisibility(LinearLayout.VISIBLE);
				break;
			default:
				break;
			}
		}
	};
	
}
