/*
 * Two-state switch drawn entirely in onDraw from three fields: nowStatus holds the state, onSlip
 * marks an active drag, and nowX is the finger's x. onTouch updates these and calls invalidate,
 * and onDraw turns them into the track colour and the thumb position. A release that moved less
 * than the touch slop goes through performClick, which toggles. A longer drag sets the state from
 * the half of the view where the finger was released.
 */
package com.solverix.setting.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 开关控件：圆角底条加圆形滑块，打开时底条为绿色、滑块在右边，关闭时底条为灰色、滑块在左边。
 * 点击切换状态，拖动时按松手的位置决定状态；用户操作后回调监听器，setChecked不回调。
 */
public class WiperSwitchView extends View implements View.OnTouchListener {
	private static final int COLOR_ON = 0xff4cd964;
	private static final int COLOR_OFF = 0xffcccccc;
	private static final int COLOR_THUMB = 0xffffffff;

	private boolean onSlip = false;
	private float downX, nowX;
	private OnChangedListener listener;
	private boolean nowStatus = false;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WiperSwitchView(Context context) {
		super(context);
		init();
	}

	public WiperSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOnTouchListener(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// wrap_content时默认大小52dp x 30dp
		float density = getResources().getDisplayMetrics().density;
		// resolveSize honours exact or at-most specs from the parent; at density 2, for example,
		// the wrap_content size is 104 x 60 px.
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getMeasuredWidth();
		float h = getMeasuredHeight();
		float x;
		if (onSlip) {
			// 拖动时滑块中心跟随手指
			x = nowX - h / 2;
		} else {
			// The thumb is a circle of diameter h, so its left edge runs from 0 (off) to w - h
			// (on).
			x = nowStatus ? w - h : 0;
		}
		// Clamping keeps the thumb inside the track while the finger drags past either end. During
		// a drag the track turns green once the clamped thumb centre reaches the middle, matching
		// the half-width test applied on release.
		if (x < 0) {
			x = 0;
		} else if (x > w - h) {
			x = w - h;
		}
		// 底条
		paint.setColor((onSlip ? x + h / 2 >= w / 2 : nowStatus) ? COLOR_ON : COLOR_OFF);
		canvas.drawRoundRect(new RectF(0, 0, w, h), h / 2, h / 2, paint);
		// 滑块
		paint.setColor(COLOR_THUMB);
		// A radius of h/2 - 2 leaves a 2 px ring of track colour around the thumb.
		canvas.drawCircle(x + h / 2, h / 2, h / 2 - 2, paint);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			nowX = event.getX();
			break;
		case MotionEvent.ACTION_DOWN:
			// Touches that start right of or below the measured size are declined by returning
			// false, so no drag starts.
			if (event.getX() > getMeasuredWidth() || event.getY() > getMeasuredHeight()) {
				return false;
			}
			onSlip = true;
			downX = event.getX();
			nowX = downX;
			break;
		case MotionEvent.ACTION_UP:
			onSlip = false;
			// Movement under the system touch slop counts as a tap. With a slop of 16 px, for
			// example, a release 10 px from downX toggles. The early return skips the invalidate
			// below because performClick redraws itself.
			if (Math.abs(event.getX() - downX) < ViewConfiguration.get(getContext())
					.getScaledTouchSlop()) {
				// 点击：切换状态
				performClick();
				return true;
			}
			// 拖动：按松手的位置决定状态
			nowStatus = event.getX() >= getMeasuredWidth() / 2;
			if (listener != null) {
				listener.OnChanged(this, nowStatus);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			onSlip = false;
			break;
		default:
			break;
		}
		// Redraws after every event so the thumb follows moves and snaps to its end after a
		// release or cancel.
		invalidate();
		return true;
	}

	@Override
	public boolean performClick() {
		// Any performClick call, not only a tap handled in onTouch, toggles and notifies in the
		// same way.
		nowStatus = !nowStatus;
		invalidate();
		if (listener != null) {
			listener.OnChanged(this, nowStatus);
		}
		return super.performClick();
	}

	public void setOnChangedListener(OnChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * 设置开关状态，不回调监听器，也不重绘（调用者随后postInvalidate）
	 */
	public void setChecked(boolean checkState) {
		nowStatus = checkState;
	}

	public interface OnChangedListener {
		public void OnChanged(WiperSwitchView wiperSwitch, boolean checkState);
	}
}
