/*
 * Fills a sky-blue disc centered in the view, with a radius 70 pixels smaller than half the
 * measured height.
 */
package com.solverix.device.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 填充的圆
 */
public class GradientCircleView extends View{
	
	private Paint paint;
	private float cx;
	private float cy;

	public GradientCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	public GradientCircleView(Context context) {
		this(context, null);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(0, 191, 255));
		// Each draw recomputes cx and cy from the measured size, replacing whatever setCx or setCy
		// stored; a width of 300 gives cx 150.
		cx = this.getMeasuredWidth()/2;
		cy = this.getMeasuredHeight()/2;  

		// A height of 400 gives a radius of 200 - 70 = 130.
		canvas.drawCircle(cx, cy, this.getMeasuredHeight()/2 -70, paint);

		super.onDraw(canvas);
	}

	public float getCx() {
		return cx;
	}

	public void setCx(float cx) {
		this.cx = cx;
	}

	public float getCy() {
		return cy;
	}

	public void setCy(float cy) {
		this.cy = cy;
	}
}
