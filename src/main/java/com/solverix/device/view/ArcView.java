/*
 * Draws a 270-degree gauge: a grey background arc open at the bottom, then a green-to-blue
 * gradient arc whose sweep is progress/target of 270, drawn only when both values are non-zero.
 * Stroke and bounds are recomputed from the measured size on each draw, and the setters only store
 * values, so a change shows after invalidate().
 */
package com.solverix.device.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.solverix.R;

public class ArcView extends View {

    private Paint paint = null;
    private int target;
    private int progress;
    private int arcPaintWidth;
    private float arcX, arcY;
    private float arcRadius;
    LinearGradient lg;//创建线性渐变

    public ArcView(Context context) {
        this(context, null);
    }

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        lg = new LinearGradient(0, 0, 100.00f, 100.00f, Color.GREEN, Color.BLUE, Shader.TileMode.MIRROR); //线性渐变
        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.ArcView);
        arcPaintWidth = typeArray.getInt(R.styleable.ArcView_arcPaintWidth, 5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.rgb(239 - 38, 239 - 38, 239 - 38));
        paint.setStrokeJoin(Paint.Join.ROUND);// 设置外边缘
        paint.setStrokeCap(Paint.Cap.ROUND);// 形状
        // For a measured width of 700 px this gives (int)(700*0.6/7) = 60 px, replacing the
        // attribute value read in the constructor.
        arcPaintWidth = (int) ((getMeasuredWidth() * 0.6 / 7));
        paint.setStrokeWidth(arcPaintWidth); // 线宽
        // Left, top and right are inset by half the stroke so the line stays inside the view; the
        // bottom uses the full measured height.
        RectF oval = new RectF(arcPaintWidth / 2, arcPaintWidth / 2, getMeasuredWidth() - arcPaintWidth / 2, getMeasuredHeight());// 设置个新的长方形

        // Angles run clockwise from 3 o'clock, so starting at -225 and sweeping 270 ends at 45,
        // leaving the 90-degree gap centred at the bottom.
        canvas.drawArc(oval, -225, 270, false, paint);// 画弧，原形背景，颜色较深
        if (target != 0 && progress != 0) {
            paint.setAlpha(100);
            paint.setShader(lg);
            // Example: progress 30 of target 120 gives 270*0.25 = 67.5 degrees; progress at or
            // above the target keeps the full 270.
            float pro = 270;
            if (progress < target) {
                pro = 270 * ((float) progress / (float) target);
            }
            canvas.drawArc(oval, -225, pro, false, paint);
        }
        super.onDraw(canvas);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

}
