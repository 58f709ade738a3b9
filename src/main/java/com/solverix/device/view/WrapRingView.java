/*
 * Draws a white arc of sweepAngle degrees. On touch it starts a RingTimerThread while the view is
 * held, stops it on release, and forwards press and release to an optional RingCallback.
 */
package com.solverix.device.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 按住时绘制的圆环
 */
public class WrapRingView extends View implements View.OnTouchListener{

	private RingTimerThread ringThread;
	private Paint paint = new Paint();
	int sweepAngle = 0;
	RingCallback ringCallback;
	private boolean touched = false;

	public WrapRingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		this.setOnTouchListener(this);
	}

	public WrapRingView(Context context) {
		super(context);
		paint.setAntiAlias(true);
		this.setOnTouchListener(this);
	}

	public RingCallback getRingCallback() {
		return ringCallback;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(20f);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// Insetting the bounds by 10, half the 20-pixel stroke, keeps the arc inside the view; the
		// arc starts at -90 degrees, which is the top.
		canvas.drawArc(new RectF(10,10,this.getMeasuredWidth() - 10,this.getMeasuredHeight() - 10), -90, sweepAngle, false, paint);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touched = true;
			break;
		case MotionEvent.ACTION_UP:
			touched = false;
			break;
		default:
			break;
		}
		if(touched){
			// A new thread starts only when none is alive and the arc is below 360, so the extra
			// events that arrive while the view is held don't start a second one.
			if((ringThread != null && !ringThread.isAlive()) || ringThread == null){
				if(sweepAngle < 360){
					try {
						this.ringThread = new RingTimerThread(this);
						this.ringThread.start();
					} catch (Exception e) {}
				}
			}
			if(ringCallback != null){
				ringCallback.onPress(v);
			}
		}else{
			// Release clears running on the thread, zeroes the arc and redraws through
			// postInvalidate; events other than down and up keep the last touched state.
			if(this.ringThread != null){
				this.ringThread.running = false;
				sweepAngle = 0;
				this.postInvalidate();
			}
			if(ringCallback != null){
				ringCallback.onRelease(v);
			}
		}
		return true;
	}
	public void setRingCallback(RingCallback ringCallback) {
		this.ringCallback = ringCallback;
	}

}
