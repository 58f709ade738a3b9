/*
 * Draws a horizontal line across the full width in a settable color, white by default, as thick as
 * the view is tall.
 */
package com.solverix.device.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 简单的线
 */
public class HorizontalLineView extends View{

	private Paint paint = new Paint();
	private int lineColor = Color.WHITE;  //默认白色

	public HorizontalLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HorizontalLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalLineView(Context context) {
		super(context);
	}
	@Override
	protected void onDraw(Canvas canvas) {

		paint.setAntiAlias(true);
		paint.setColor(lineColor);
		paint.setStrokeWidth(this.getMeasuredHeight());
		// The stroke is centered on y = 0, so only its lower half, half the view height, lands
		// inside the view.
		canvas.drawLine(0, 0, this.getMeasuredWidth(), 0, paint);

		super.onDraw(canvas);
	}

	/**
	 * The new color is used from the next draw on.
	 */
	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
	}
}
