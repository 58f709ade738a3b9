/*
 * Draws a step ring whose inner circle is centred at radius+21 px from the top-left: a thin grey
 * circle, an optional bitmap filling it, an optional small triangle above it, a green arc swept
 * clockwise from the top by a progress angle, an optional rotated triangle marker and red label at
 * the arc's end, and centred text. One shared Paint is reconfigured before each step, so the order
 * of steps in onDraw sets each one's look. The angle comes from currentSteps and targetSteps, read
 * either as progress or, in ranking mode, as a rank.
 */
package com.solverix.device.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.solverix.R;
import com.solverix.util.BitmapUtils;
import com.solverix.util.StringUtils;

/**
 * 自定义圆环
 */
public class RingView extends View {
    private Paint paint ;
    private int color;
    /**
     * Margins in px; strokeWidth + outsideWidth + innerWidth = 21 is the offset from the view's
     * top-left to the inner circle's bounding square, used throughout onDraw.
     */
    private static final int strokeWidth = 10;
    private static final int outsideWidth = 10;
    private static final int innerWidth = 1;
    /**
     * 三角形高度
     */
    private static final int triangleHeight = 10;
    /**
     * 要显示的文字
     */
    private String text;
    private String topTriangleText;
    private String moveTriangleText;
    /**
     * 要显示的文字字号
     */
    private float textSize = 15;
    /**
     * 圆的半径
     */
    private float radius;

    /**
     * 移动三角形的参考坐标
     */
    private float circleX;
    private float circleY;

    /**
     * 目标步数
     */
    private Integer targetSteps = 1;

    /**
     * 当前步数
     */

    private Integer currentSteps = 0;

    private boolean isShowTopTriangle = false;

    private boolean isShowCircleTriangle = false;

    private boolean isRanking = false;

    private Context context;

    private Bitmap bitmap;

    private DisplayMetrics dm;

    Matrix mat = new Matrix();
    private float angle = 0;

    public RingView(Context context) {
        this(context, null);
    }

    public RingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        TypedArray typeArray = context.obtainStyledAttributes(attrs,
                R.styleable.RingView);
        // 要显示的文字
        text = typeArray.getString(R.styleable.RingView_text);
        // 字体颜色
        color = typeArray.getColor(R.styleable.RingView_textColor,
                Color.BLUE);
        // 字体大小
        textSize = typeArray.getDimension(
                R.styleable.RingView_textSize, 20);
        // circleX and circleY are the origin from which the moving marker and its label are
        // placed; both defaults come from getWidth()/2.
        circleX = typeArray.getFloat(R.styleable.RingView_circleX, getWidth()/2);
        circleY = typeArray.getFloat(R.styleable.RingView_circleY,getWidth()/2);
        radius = typeArray.getFloat(R.styleable.RingView_radius, dip2px(context, 80));
    }

    @Override
    protected void onDraw(Canvas canvas) {

        paint.setStyle(Style.STROKE); //设置只描边，不填充
        paint.setARGB(155,167,190,206);// 设置颜色
        paint.setStrokeWidth(innerWidth);// 设置笔触的宽度
        /**
         * 绘制内圈
         */
        canvas.drawCircle(radius+innerWidth+outsideWidth+strokeWidth, radius+innerWidth+outsideWidth+strokeWidth, radius, paint);

        // 图片
         if(bitmap != null) {// 判断有无图片，有则画图片
             paint.setStyle(Paint.Style.FILL);
             paint.setStrokeWidth(0);
             paint.setFilterBitmap(false);
             // 画图片
             Drawable bd = new BitmapDrawable(BitmapUtils.getCircleBitmap(bitmap,radius*2,radius*2,radius*2));
             int offset = innerWidth+outsideWidth+strokeWidth;//偏移量
             bd.setBounds(offset, offset,(int) (radius * 2) + offset, (int) (radius* 2) + offset);
             bd.draw(canvas);
         }
        // 在圆的外面画一个三角形
        if(isShowTopTriangle){
            // With radius 160 the tip is at (181, 10) and the base runs from (180, 0) to (200, 0)
            // along the top edge, so the triangle points down at the ring.
            Path path = new Path();
            path.moveTo(radius+innerWidth+outsideWidth+strokeWidth, strokeWidth);
            path.lineTo(radius+innerWidth+outsideWidth, 0);
            path.lineTo(radius+innerWidth+outsideWidth+(2*triangleHeight), 0);
            path.close();
            paint.setStyle(Style.FILL);
            paint.setARGB(155,167,190,206);// 设置颜色
            paint.setStrokeWidth(strokeWidth);// 设置笔触的宽度
            canvas.drawPath(path,paint);
        }

        // 绘制圆的进度绿色区域
        paint.setStyle(Paint.Style.STROKE);//设置空心
        paint.setColor(Color.GREEN);// 绿色进度条
        paint.setStrokeWidth(10);//宽度
        // With radius 160 the box spans 16 to 342 px on both axes, centred at 179, so the 10 px
        // green band lies around the inner circle.
        RectF oval3 = new RectF(16F, 16f, (radius * 2) + 12 + outsideWidth, (radius* 2) + 12 + outsideWidth);  //用于定义的圆弧的形状和大小的界限
        float angle = 0;
        if(isRanking){
            // Ranking mode fills more for a better rank: rank 3 with targetSteps 10 gives (1 -
            // 2/10)*360 = 288 degrees; rank 1 is set to a full 360.
            angle = (1- (currentSteps-1f)/targetSteps)*360;
            if(currentSteps == 1){
                angle = 360;
            }
        }else{
            // Progress mode: 2500 of 10000 steps gives 90 degrees; counts above the target give
            // more than 360.
            angle = ((float)currentSteps/targetSteps)*360;
        }
        // A non-positive angle draws a zero sweep, so no arc appears.
        if(angle<=0){
            // 设置空心圆 -90是从顶部开始，0是结束处为0
            canvas.drawArc(oval3, -90, 0, false, paint);
        }else{
            // 设置空心圆 -90是从顶部开始，angle是扫过的角度
            canvas.drawArc(oval3, -90, angle , false, paint);
        }
        /**
         * 移动三角形，带数值
         */
        float x2 = (float) ((radius+20)*Math.sin(2 * Math.PI * angle / 360));
        float y2 = (float) ((radius+20)*Math.cos(2 * Math.PI * angle / 360));
        if(isShowCircleTriangle){
            mat.reset();
            mat.setRotate(angle);
            // The triangle resource is fetched and copied, rotated by angle, on each draw; its
            // top-left corner, not its centre, is placed at the offset point.
            Bitmap mBitTriangle = ((BitmapDrawable) getResources().getDrawable(R.drawable.triangle)).getBitmap();
            Bitmap mBitQQ2 = Bitmap.createBitmap(mBitTriangle,0,0,mBitTriangle.getWidth(),mBitTriangle.getHeight(),mat,true);
            canvas.drawBitmap(mBitQQ2, circleX+x2, circleY-y2, paint);
        }
        // 移动到的位置
        paint.setStyle(Paint.Style.FILL);
        paint.setARGB(155,167,190,206);// 设置颜色
        paint.setStrokeWidth(10);// 宽度
        if(StringUtils.isNotEmpty(moveTriangleText)){
            paint.setColor(Color.RED);
            String moveTriangleStr = moveTriangleText + getResources().getString(R.string.ranking);
            float moveStrWidth = paint.measureText(moveTriangleStr);
            // In the upper half of the ring (angle up to 90 or from 270) the label goes 40 px
            // above the marker point, otherwise 40 px below; it is shifted right 20 px and centred
            // on its measured width.
            if(angle>=270 || angle <= 90){
                canvas.drawText(moveTriangleStr, circleX+20+x2-moveStrWidth/2, circleY-40-y2, paint);
            }else{
                canvas.drawText(moveTriangleStr, circleX+20+x2-moveStrWidth/2, circleY+40-y2, paint);
            }
        }
        paint.setStyle(Style.FILL); // 设置绘制填充
        paint.setColor(color);// 字体颜色
        paint.setTextSize(textSize);// 字体大小
        if (text != null) {
            float textWidth = paint.measureText(text);// 测出字体占多少像素的宽
            FontMetrics fm = paint.getFontMetrics();//计算字体占的像素高度
            FontMetricsInt fmInt = paint.getFontMetricsInt();//BOTTOM为压缩后的基线距离（整数）
            // Centred horizontally on the ring centre; the baseline sits half the font's
            // top-to-bottom height below the centre so the text looks vertically centred.
            canvas.drawText(text, radius + innerWidth + outsideWidth + strokeWidth - textWidth/2,
                    innerWidth + strokeWidth + outsideWidth + radius + (fmInt.bottom-fmInt.top)/2, paint);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * 根据手机分辨率从dip转成px
     */
    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 80 dp at
        // density 2.0 gives 160.5, cast to 160.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public DisplayMetrics getDm() {
        return dm;
    }

    public void setDm(DisplayMetrics dm) {
        this.dm = dm;
    }

    public Integer getTargetSteps() {
        return targetSteps;
    }

    public void setTargetSteps(Integer targetSteps) {
        this.targetSteps = targetSteps;
    }

    public Integer getCurrentSteps() {
        return currentSteps;
    }

    /**
     * Like the other setters, this only stores the value; call invalidate() to redraw.
     */
    public void setCurrentSteps(Integer currentSteps) {
        this.currentSteps = currentSteps;
    }

    public boolean isShowTopTriangle() {
        return isShowTopTriangle;
    }

    public void setShowTopTriangle(boolean showTopTriangle) {
        isShowTopTriangle = showTopTriangle;
    }

    public boolean isShowCircleTriangle() {
        return isShowCircleTriangle;
    }

    public void setShowCircleTriangle(boolean showCircleTriangle) {
        isShowCircleTriangle = showCircleTriangle;
    }

    public boolean isRanking() {
        return isRanking;
    }

    public void setRanking(boolean ranking) {
        isRanking = ranking;
    }

    public String getTopTriangleText() {
        return topTriangleText;
    }

    public void setTopTriangleText(String topTriangleText) {
        this.topTriangleText = topTriangleText;
    }

    public String getMoveTriangleText() {
        return moveTriangleText;
    }

    public void setMoveTriangleText(String moveTriangleText) {
        this.moveTriangleText = moveTriangleText;
    }
}
