/*
 * A slide switch: a square thumb bitmap as tall as the view that the user drags along its width.
 * onTouch updates onSlip (dragging), nowX (finger position) and nowStatus (checked) and
 * invalidates; onDraw derives the thumb's left edge from them. Lifting snaps the thumb to one end
 * and reports the state to the OnChangedListener.
 */
package com.solverix.device.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solverix.R;

public class SlideRunView extends View implements View.OnTouchListener{
    private boolean onSlip = false;
    private float downX, nowX;
    private Bitmap slipper_btn;
    private OnChangedListener listener;
    private boolean nowStatus = false;

    public SlideRunView(Context context) {
        super(context);
        init();
    }


    public SlideRunView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        slipper_btn = BitmapFactory.decodeResource(getResources(), R.drawable.slide_run_people);
        setOnTouchListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        float x = 0;
        // While dragging the thumb is centred on the finger: with height 100 and the finger at
        // 120, x = 70.
        if (onSlip) {
            if (nowX >= this.getMeasuredWidth())
                x = this.getMeasuredWidth() - this.getMeasuredHeight() / 2;
            else
                x = nowX - this.getMeasuredHeight() / 2;
        } else {
            if (nowStatus) {
                x = this.getMeasuredWidth() - this.getMeasuredHeight();
            } else {
                x = 0;
            }
        }
        // Clamps the thumb to [0, width - height]; with width 300 and height 100, a finger at 280
        // gives 230, clamped to 200.
        if (x < 0)
            x = 0;
        else if (x > this.getMeasuredWidth() - this.getMeasuredHeight())
            x = this.getMeasuredWidth() - this.getMeasuredHeight();
        float y = this.getMeasuredHeight()/2 - this.getMeasuredHeight() / 2;
        // Used as the destination: the whole bitmap is scaled into the height-by-height square
        // starting at x.
        Rect src = new Rect((int)x, 0, (int)x + this.getMeasuredHeight(),this.getMeasuredHeight());
        canvas.drawBitmap(slipper_btn, null, src, paint);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                nowX = event.getX();
                break;
            case MotionEvent.ACTION_DOWN:
                // A press right of or below the measured bounds returns false, so the gesture is
                // not taken and state stays unchanged.
                if (event.getX() > this.getMeasuredWidth()
                        || event.getY() > this.getMeasuredHeight()) {
                    return false;
                }
                onSlip = true;
                downX = event.getX();
                nowX = downX;
                break;
            case MotionEvent.ACTION_UP:
                onSlip = false;
                // The lift position, not the drag distance, decides: with width 300, lifting at x
                // of 150 or more sets checked.
                if (event.getX() >= (getMeasuredWidth() / 2)) {
                    nowStatus = true;
                    nowX = this.getMeasuredWidth()-this.getMeasuredHeight();
                } else {
                    nowStatus = false;
                    nowX = 0;
                }

                if (listener != null) {
                    listener.OnChanged(this, nowStatus);
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                // A parent took the drag over: the thumb goes back to the stored state.
                onSlip = false;
                break;
            default:
                break;
        }
        // Returning true keeps the move and up events of the gesture coming to this view.
        invalidate();
        return true;
    }

    public void setOnChangedListener(OnChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Neither notifies the listener nor redraws; when not dragging, onDraw places the thumb from
     * nowStatus.
     */
    public void setChecked(boolean checkState) {
        if (checkState) {
            nowX = this.getMeasuredWidth() - this.getMeasuredHeight();
        } else {
            nowX = 0;
        }
        nowStatus = checkState;
    }
    public interface OnChangedListener {
        public void OnChanged(SlideRunView view, boolean onChecked);
    }

}
