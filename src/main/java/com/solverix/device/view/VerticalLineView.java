/*
 * Draws a gray vertical line down the full height, as thick as the view is wide.
 */
package com.solverix.device.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 简单的竖线
 */
public class VerticalLineView extends View{

	private Paint paint = new Paint();

	public VerticalLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalLineView(Context context) {
		super(context);
	}
	@Override
	protected void onDraw(Canvas canvas) {

		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(120, 120, 120));
		paint.setStrokeWidth(this.getMeasuredWidth());
		// The stroke is centered on x = 0, so only its right half, half the view width, falls
		// inside the view; a width of 10 shows 5 pixels.
		canvas.drawLine(0, 0, 0, this.getMeasuredHeight(), paint);

		super.onDraw(canvas);
	}
}
