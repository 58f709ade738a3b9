/*
 * Shows a chart of random data. onCreate sets the chart container's height to 80% of the screen
 * height and fills one series of 30 random whole numbers. It passes that series and a month label
 * to a MonthRecordChartBuilder, then adds the view the builder returns to the container.
 */
package com.solverix.chartdemo.record;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solverix.R;
import com.solverix.chartdemo.demo.chart.ChartBuilder;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.b_2;

public class RunRecordActivity extends Activity {
	private LinearLayout chartLayout;
	
	/**
	 * Appends one array of n values to xy. Each value is Math.random()*10000 cast to int, so it is
	 * a whole number from 0 to 9999 stored as a double. An n of 0 appends an empty array.
	 */
	public void addRandomSeries(List<double[]> xy, int n) {
	    double[] y = new double[n];
	    for (int j = 0; j < n; j++) {
	      y[j] = (int) (Math.random() * 10000);
	    }
	    xy.add(y);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.run_record_chart);
		
		chartLayout = (LinearLayout)this.findViewById(R.id.month_record_chart_ll);
		
		//调整LinearLayout布局
		ViewGroup.LayoutParams layoutParam = chartLayout.getLayoutParams();
		LinearLayout.LayoutParams linearLayoutParam = (LinearLayout.LayoutParams) layoutParam;	
		Display display = this.getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		
		// Only the height changes, and the width stays as the layout set it. For example, a
		// display 1280 pixels tall gives (int)(0.8*1280) = 1024 pixels.
		linearLayoutParam.height = (int)(0.8*screenHeight);
		
		chartLayout.setLayoutParams(linearLayoutParam);
		
		List<double[]> values = new ArrayList<double[]>();
		
		this.addRandomSeries(values, 30);
		
		ChartBuilder chartBuilder = new MonthRecordChartBuilder();
		chartBuilder.setData("2014-09", values);
		b_2 chart = chartBuilder.createView(this);
		
		chartLayout.addView(chart);
		
		super.onCreate(savedInstanceState);
	}
}
