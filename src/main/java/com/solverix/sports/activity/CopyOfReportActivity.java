/*
 * Shows two bar charts of random values, one bar per day of the current month and one bar per
 * month of the year, each placed in its own layout. Two tab buttons choose which chart layout is
 * visible. onCreate finds the views and attaches the tab listener. It then builds each chart from
 * a renderer and a dataset with AChartEngine's ChartFactory and adds the chart views to their
 * layouts. The action bar's home item starts RunActivity.
 */
package com.solverix.sports.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solverix.R;
import com.solverix.device.activity.RunActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class CopyOfReportActivity extends Activity {

	private ActionBar actionBar;

	private LinearLayout monthChartLL,yearChartLL;

	private Button monthChartTabBtn, yearChartTabBtn;

	/**
	 * The pressed tab gets the light background and its layout becomes VISIBLE, while the other
	 * tab turns black and its layout INVISIBLE. INVISIBLE keeps that layout's space, so the two
	 * charts do not shift each other. Any other view id changes nothing.
	 */
	private View.OnClickListener tabSwitchListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.month_chart_tab_btn:
				monthChartTabBtn.setBackgroundResource(R.drawable.regedit_left_light);
				yearChartTabBtn.setBackgroundResource(R.drawable.regedit_right_black);
				monthChartLL.setVisibility(View.VISIBLE);
				yearChartLL.setVisibility(View.INVISIBLE);
				break;
			case R.id.year_chart_tab_btn:
				monthChartTabBtn.setBackgroundResource(R.drawable.regedit_left_black);
				yearChartTabBtn.setBackgroundResource(R.drawable.regedit_right_light);
				monthChartLL.setVisibility(View.INVISIBLE);
				yearChartLL.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};
	private static final int SERIES_NR = 2;

	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.run_report);

		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));

		monthChartLL = (LinearLayout) findViewById(R.id.month_chart_ll);
		yearChartLL = (LinearLayout) findViewById(R.id.year_chart_ll);

		monthChartTabBtn = (Button) findViewById(R.id.month_chart_tab_btn);
		monthChartTabBtn.setOnClickListener(tabSwitchListener);

		yearChartTabBtn = (Button) findViewById(R.id.year_chart_tab_btn);
		yearChartTabBtn.setOnClickListener(tabSwitchListener);

		XYMultipleSeriesRenderer monthRenderer = getMonthBarDemoRenderer();
		XYMultipleSeriesRenderer yearRenderer = getYearBarDemoRenderer();

		// The month renderer holds one series renderer, matching the single series in
		// getMonthDataset, so each dataset is paired with its own renderer.
		GraphicalView monthGraphView = ChartFactory.getBarChartView(this, getMonthDataset(), monthRenderer, BarChart.Type.DEFAULT);

		monthChartLL.addView(monthGraphView);
		GraphicalView yearGraphView = ChartFactory.getBarChartView(this, getYearDataset(), yearRenderer, BarChart.Type.DEFAULT);
		yearChartLL.addView(yearGraphView);

		super.onCreate(savedInstanceState);
	}

	/**
	 * Builds a single series with one bar per day of the current month. getActualMaximum gives the
	 * month's true length, for example 30 in April or 29 in a leap-year February.
	 */
	private XYMultipleSeriesDataset getMonthDataset() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		int nr = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		Random r = new Random();

		CategorySeries series =  new CategorySeries("");

		for (int k = 0; k < nr; k++) {
			// Math.random() is in [0, 1), so each value is an integer from 1 to 10000. That stays
			// below the Y-axis maximum of 15000.
			series.add((int) (Math.random() * 10000 + 1));
		}
		dataset.addSeries(series.toXYSeries());

		return dataset;
	}

	private XYMultipleSeriesDataset getYearDataset() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		Random r = new Random();

		CategorySeries series =  new CategorySeries("");

		// Twelve bars, one per month, with the same 1 to 10000 value range as the month chart.
		for (int k = 0; k < 12; k++) {
			series.add((int) (Math.random() * 10000 + 1));
		}
		dataset.addSeries(series.toXYSeries());

		return dataset;
	}

	/**
	 * A single grey series renderer, with the axes and title set by setMonthChartSettings.
	 */
	public XYMultipleSeriesRenderer getMonthBarDemoRenderer() {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		SimpleSeriesRenderer r = new SimpleSeriesRenderer();
		r.setColor(Color.GRAY);
		renderer.addSeriesRenderer(r);
		setMonthChartSettings(renderer);
		return renderer;

	}

	public XYMultipleSeriesRenderer getYearBarDemoRenderer() {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		SimpleSeriesRenderer r = new SimpleSeriesRenderer();
		r.setColor(Color.GRAY);
		renderer.addSeriesRenderer(r);
		setYearChartSettings(renderer);
		return renderer;

	}

	private void setMonthChartSettings(XYMultipleSeriesRenderer renderer) {
		// 本月1日到月底，和柱形一样
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1. For year Y in January, month is "Y-1-" and
		// the title reads "Y-1-1至Y-1-31".
		String month = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-";
		renderer.setChartTitle(month + "1至" + month + cal.getActualMaximum(Calendar.DAY_OF_MONTH));

		renderer.setXAxisMin(0);
		// The X range is fixed at 0 to 31 whatever the month's length, so in shorter months the
		// right end stays empty.
		renderer.setXAxisMax(31);
		renderer.setYAxisMin(0);
		renderer.setYAxisMax(15000);

		// Panning is allowed along X only, which keeps the Y range fixed.
		renderer.setPanEnabled(true, false);
	}

	private void setYearChartSettings(XYMultipleSeriesRenderer renderer) {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		renderer.setChartTitle(year + "-1-1至" + year + "-12-31");

		renderer.setXAxisMin(0);
		renderer.setXAxisMax(12);
		renderer.setYAxisMin(0);
		renderer.setYAxisMax(15000);
		// Sets the gap between the twelve bars.
		renderer.setBarSpacing(1);

		renderer.setPanEnabled(true, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Opens RunActivity as a new activity; the item is still passed on to super
			// afterwards.
			Intent intent = new Intent(CopyOfReportActivity.this, RunActivity.class);
			startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
