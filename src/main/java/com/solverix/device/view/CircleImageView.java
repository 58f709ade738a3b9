/*
 * Fills a translucent white circle whose center and radius are half the measured width, set up
 * again on every draw.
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
public class CircleImageView extends View{

	private Paint paint = new Paint();
	private int ringWidth;

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context) {
		super(context);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		this.ringWidth = (int) (this.getMeasuredWidth() * 0.6 / 7);

		paint.setAntiAlias(true);
		paint.setColor(Color.argb(90, 255, 255, 255));
		paint.setStyle(Paint.Style.FILL); //实心
		paint.setStrokeWidth(0);
		// The integer half width serves as both center coordinates and as the radius, so the disc
		// fits a square view; a width of 200 gives radius 100 at (100,100).
		int cxy = this.getMeasuredWidth() / 2;
		canvas.drawCircle(cxy  , cxy  , cxy  , paint);
		
		super.onDraw(canvas);
	}
	
}
