/*
 * Draws a white ring 5 pixels wide, centered on half the measured width.
 */
package com.solverix.device.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 白色圆环
 */
public class LockRingView extends View{

	private Paint paint = new Paint();

	public LockRingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LockRingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LockRingView(Context context) {
		super(context);
	}
	@Override
	protected void onDraw(Canvas canvas) {

		paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);  
        paint.setStrokeWidth(5f);
        paint.setColor(Color.WHITE);
        int cxy = this.getMeasuredWidth()/2;  
        // The stroke is centered on the path, so a radius of half width minus 2.5 puts its outer
        // edge on the view's edge; a width of 100 gives radius 47.5 and an outer edge at 50.
        canvas.drawCircle(cxy,cxy ,(float) (cxy - 2.5), paint);
        
		super.onDraw(canvas);
	}
}
