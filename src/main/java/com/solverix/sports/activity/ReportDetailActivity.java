/*
 * Shows the user's step history as two horizontally scrolling bar charts, one bar per day of a
 * month and one per month of a year. onCreate binds the views, sets both pull-to-refresh scroll
 * views to half the screen height, then reads the month's daily records for the stored user id. If
 * there are any, it draws them at once through addMonthBars; otherwise it starts LoadStepThread
 * for today's date. Both bar builders use the same scale rule and pass each bar to createBarView,
 * which reads the bar's day label through the single calendar field. Tab, share, touch and refresh
 * listeners, and updateHandler, are each constructed with this activity.
 */
package com.solverix.sports.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solverix.R;
import com.solverix.common.activity.BaseActivity;
import com.solverix.refresh.PullToRefreshHorizontalScrollView;
import com.solverix.util.LocationUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReportDetailActivity extends BaseActivity {

	public String monthTitle, yearTitle, dayTitle, stepTitle;

	TextView monthLeftDateText, monthRightDateText;
	TextView yearLeftDateText, yearRightDateText;

	public TextView showMonthStepsText, showYearStepsText;

	PullToRefreshHorizontalScrollView dayRefreshView;
	PullToRefreshHorizontalScrollView monthRefreshView;

	private View.OnClickListener shareClickListener = new ReportShareClickListener(this);
	private com.solverix.refresh.OnInterceptTouchEventListener dayInterceptListener = new DayInterceptTouchListener(this);

	private com.solverix.refresh.OnInterceptTouchEventListener monthInterceptListener = new MonthInterceptTouchListener(this);

	public FrameLayout monthChartScope, yearChartScope;

	public LinearLayout monthChartLayout, yearChartLayout;

	public Button monthTab, yearTab;

	public boolean isLoadingDay = false, isLoadingMonth = false, isLoadingYear = false;

	int[] screenSize;

	com.solverix.sports.view.StepBarView monthBar, yearBar;

	ImageView historyBgImage;

	String userId;

	String stepDate;

	String shareText;

	/**
	 * Day-level and month-level patterns with literal CJK characters, used for the header date
	 * labels; createBarView instead expects its day argument in the isoDayFormat form.
	 */
	public SimpleDateFormat chineseDayFormat = new SimpleDateFormat("yyyy年MM月dd日");
	public SimpleDateFormat chineseMonthFormat = new SimpleDateFormat("yyyy年MM月");

	public SimpleDateFormat isoDayFormat = new SimpleDateFormat("yyyy-MM-dd");
	public SimpleDateFormat isoMonthFormat = new SimpleDateFormat("yyyy-MM");
	public SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");

	TextView monthDateText, monthStepsText;
	TextView yearDateText, yearStepsText;

	/**
	 * One calendar is reused by every createBarView call, and each call overwrites its time. When
	 * parsing fails, the label falls back to whatever this calendar last held, which at first is
	 * the moment the activity was created.
	 */
	private Calendar calendar = Calendar.getInstance();

	/**
	 * Measure specs of mode UNSPECIFIED with size 0, which let a view be measured at the size it
	 * asks for, with no limit.
	 */
	private int unspecifiedWidthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	private int unspecifiedHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

	public com.solverix.device.view.DeviceViewListener deviceListener = new ReportDeviceListener(this);

	boolean autoRefresh = true;

	public View.OnClickListener tabClickListener = new ReportTabClickListener(this);

	public Handler updateHandler = new ReportDetailHandler(this);

	/**
	 * Builds one bar per DailyStepRecord in list order, inserting each at index i of
	 * monthChartLayout. The scale is set from the first record's chart height and then stays
	 * fixed: 75 pixels are taken off and the rest spans 20000 steps. For example, a height of 475
	 * gives 0.02 px per step, so 8000 steps draw 160 px high, and counts above 20000 draw taller
	 * than that span. An empty list adds nothing.
	 */
	final void addMonthBars(List monthDailies) {
		com.solverix.model.step.DailyStepRecord monthDaily;
		Double heightScope = null;
		int steps;

		for (int i = 0; i < monthDailies.size(); i++) {
			monthDaily = (com.solverix.model.step.DailyStepRecord)monthDailies.get(i);
			if (heightScope == null) {
				// bar height per step, taken from the first record
				heightScope = (double)(monthDaily.getChartHeight()-25-50)/(double)20000;
			}
			steps = monthDaily.getSteps();
			// Rebuilds an ISO day string from the record's month and its day number, padding
			// one-digit days, so a day of 7 ends in -07. If the date does not parse, day stays
			// empty, createBarView cannot parse it, and the label takes the calendar's last day.
			String day = "";
			try {
				day = isoMonthFormat.format(isoMonthFormat.parse(monthDaily.getDate()))+"-"+(monthDaily.getDay()<10?"0"+monthDaily.getDay():monthDaily.getDay());
			} catch (Exception e) {
				Log.e("ReportDetailHandler", ""+e);
			}
			// The int cast truncates, so fractions of a pixel are dropped.
			View day_view = createBarView(day, steps, (int)(steps*heightScope));
			monthChartLayout.addView(day_view,i);
			monthDaily.getBestSteps().intValue();
		}

	}

	/**
	 * Uses the same scaling as addMonthBars, with one bar per MonthlyStepRecord appended to the
	 * end of yearChartLayout. Each bar's date string is the record's year, then the list index
	 * padded to two digits, then -01, so index 3 gives yyyy-03-01.
	 */
	final void addYearBars(List yearly) {
		com.solverix.model.step.MonthlyStepRecord month;
		Double heightScope = null;
		int steps;

		for (int i = 0; i < yearly.size(); i++) {
			String month_date;
			month = (com.solverix.model.step.MonthlyStepRecord) yearly.get(i);
			if (heightScope == null) {
				heightScope = (double) (month.getChartHeight() - 25 - 50) / (double) 20000;

			}
			steps = month.getSteps();
			String monthName = "";
			try {
				month_date = yearFormat.format(yearFormat.parse(month.getDate()));
				monthName = new StringBuilder(String.valueOf(month_date)).append("-")
						.append((i < 10) ? (0 + "" + i) : i).append("-01").toString();
			} catch (Exception e) {
				Log.e("ReportDetailHandler", "" + e);
			}
			View month_view = createBarView(monthName, steps, (int) (steps * heightScope));
			yearChartLayout.addView(month_view);
			month.getBestSteps().intValue();
		}

	}

	/**
	 * Returns a vertical column holding a 25 px wide bar of the given height above a green label.
	 * The label shows the day of month parsed from day in yyyy-MM-dd form. Because it goes through
	 * the shared calendar field, calls must stay on one thread. The column has a 20 px left margin
	 * and the label a 25 px bottom margin.
	 */
	public View createBarView(String day, int steps, int height) {
		LinearLayout dayLayout = new LinearLayout(ReportDetailActivity.this);
		dayLayout.setOrientation(LinearLayout.VERTICAL);
		dayLayout.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout_params.leftMargin = 20;
		dayLayout.setLayoutParams(layout_params);

		com.solverix.sports.view.StepBarView day_bar = new com.solverix.sports.view.StepBarView(ReportDetailActivity.this, day, steps);
		day_bar.setLayoutParams(new LinearLayout.LayoutParams(25, height));

		TextView showDateText = new TextView(ReportDetailActivity.this);
		try {
			calendar.setTime(isoDayFormat.parse(day));
		} catch (Exception e) {
			Log.e("ReportDetailHandler", ""+e);
		}
		showDateText.setText(""+calendar.get(Calendar.DAY_OF_MONTH));
		showDateText.setTextColor(Color.GREEN);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = 25;
		showDateText.setLayoutParams(params);

		dayLayout.addView(day_bar);
		dayLayout.addView(showDateText);
		return dayLayout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.run_report_new);

		monthTab = (Button) findViewById(R.id.month_chart_tab_btn);
		monthTab.setOnClickListener(tabClickListener);

		yearTab = (Button) findViewById(R.id.year_chart_tab_btn);
		yearTab.setOnClickListener(tabClickListener);

		monthChartScope = (FrameLayout) findViewById(R.id.month_chart_scope_ll);
		yearChartScope = (FrameLayout) findViewById(R.id.year_chart_scope_ll);

		monthDateText = (TextView) findViewById(R.id.top_month_date_tv);
		monthStepsText = (TextView) findViewById(R.id.top_month_steps_tv);
		yearDateText = (TextView) findViewById(R.id.top_year_date_tv);
		yearStepsText = (TextView) findViewById(R.id.top_year_steps_tv);

		Date nowDate = new Date();
		monthDateText.setText(chineseDayFormat.format(nowDate));
		yearDateText.setText(chineseMonthFormat.format(nowDate));

		historyBgImage = (ImageView) findViewById(R.id.history_bg_split_iv);

		titleText.setText(getResources().getString(R.string.step_record));
		shareButton.setText(getResources().getString(R.string.share));
		shareButton.setOnClickListener(shareClickListener);

		showMonthStepsText = (TextView) findViewById(R.id.show_month_steps_tv);
		showYearStepsText = (TextView) findViewById(R.id.show_year_steps_tv);

		monthChartLayout = (LinearLayout) findViewById(R.id.month_chart_ll);
		yearChartLayout = (LinearLayout) findViewById(R.id.year_chart_ll);

		// Puts 500 px of blank space before the first bar and after the last bar in each chart
		// row.
		monthChartLayout.setPadding(500, 0, 500, 0);
		yearChartLayout.setPadding(500, 0, 500, 0);

		monthLeftDateText = (TextView) findViewById(R.id.month_left_date_tv);
		monthRightDateText = (TextView) findViewById(R.id.month_right_date_tv);
		yearLeftDateText = (TextView) findViewById(R.id.year_left_date_tv);
		yearRightDateText = (TextView) findViewById(R.id.year_right_date_tv);

		dayRefreshView = (PullToRefreshHorizontalScrollView) findViewById(R.id.day_refresh_view);
		dayRefreshView.setOnInterceptTouchEventListener(dayInterceptListener);
		dayRefreshView.setOnRefreshListener(new DayRefreshListener(this));

		monthRefreshView = (PullToRefreshHorizontalScrollView) findViewById(R.id.month_refresh_view);
		monthRefreshView.setOnInterceptTouchEventListener(monthInterceptListener);
		monthRefreshView.setOnRefreshListener(new MonthRefreshListener(this));

		// Both refresh views get half of the second value of the screen size as their height.
		// Their layout params must be RelativeLayout params, or the cast throws.
		int[] screenSize = LocationUtil.getScreenSize(this);
		RelativeLayout.LayoutParams reportDayParam = (RelativeLayout.LayoutParams) dayRefreshView.getLayoutParams();
		reportDayParam.height = screenSize[1]/2;
		dayRefreshView.setLayoutParams(reportDayParam);

		RelativeLayout.LayoutParams reportMonthParam = (RelativeLayout.LayoutParams) monthRefreshView.getLayoutParams();
		reportMonthParam.height = screenSize[1]/2;
		monthRefreshView.setLayoutParams(reportMonthParam);

		// userId is null when no id is stored, and it is passed to the DAO as it is.
		userId = prefs.getString("userId", null);

		// A null or empty result starts a background load for today's date in ISO day form instead
		// of drawing bars.
		List monthDailies = com.solverix.sports.db.StepRecordDao.getMonthDailies(userId, this);
		if (monthDailies != null && monthDailies.size() > 0) {
			addMonthBars(monthDailies);
		} else {
			new LoadStepThread(this, isoDayFormat.format(new Date()), false).start();
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);

	}

	/**
	 * Home closes the screen, and both share_item and custom_bar_right_operate_tv open
	 * StepShareActivity. The superclass result is returned in every case, including after finish.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
		case android.R.id.home:
			ReportDetailActivity.this.finish();
			break;
		case R.id.share_item:
			intent = new Intent(ReportDetailActivity.this, StepShareActivity.class);
			break;
		case R.id.custom_bar_right_operate_tv:
			intent = new Intent(ReportDetailActivity.this, StepShareActivity.class);
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The analytics agent and com.f.a.a_2 are told of the pause here and of the resume in
	 * onResume, so the two calls stay paired with the lifecycle.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		com.f.a.a_2.b(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		com.f.a.a_2.a(this);
	}

}
