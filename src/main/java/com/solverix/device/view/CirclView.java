/*
 * Draws a translucent gray filled circle sized from the view's measured width.
 */
package com.solverix.device.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 简单的圆
 */
public class CirclView extends View{
	
	private Paint paint = new Paint();

	public CirclView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CirclView(Context context) {
		super(context);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(95, 102, 102, 102));
		// Center x, center y and radius all come from width/2 in integer division, so the circle
		// fits only a square view; a width of 101 gives center (50,50) and radius 50.
		canvas.drawCircle(this.getMeasuredWidth()/2, this.getMeasuredWidth()/2, this.getMeasuredWidth()/2, paint);
		super.onDraw(canvas);
	}
}
