/*
 * Fills an opaque white circle whose center and radius all equal half the measured width.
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
public class WhileCircleView extends View{

	private Paint paint = new Paint();

	public WhileCircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WhileCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WhileCircleView(Context context) {
		super(context);
	}
	@Override
	protected void onDraw(Canvas canvas) {

		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(255, 255, 255));
		// Because y and the radius also use the width, the disc fits a square view; a width of 80
		// gives radius 40 at (40,40).
		canvas.drawCircle(this.getMeasuredWidth()/2, this.getMeasuredWidth()/2, this.getMeasuredWidth()/2, paint);

		super.onDraw(canvas);
	}
}
