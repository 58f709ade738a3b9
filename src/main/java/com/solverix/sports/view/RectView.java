/*
 * Fills the whole measured view area with a rectangle in a settable color and alpha. A press
 * reports the stored date string to a RectClick callback. Every touch event is consumed, and the
 * callback fires on the press, not on release.
 */
package com.solverix.sports.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RectView extends View{

	private RectClick onclick;

    private String date;
	
	private int rectColor = Color.GRAY;
	
	private int rectAlpha = 70;
	
	private Paint  paint = new Paint();
     
    public RectView(Context context, AttributeSet attrs) 
    {
	   // Only the context is passed to super, so the attrs are not applied; antialiasing is turned
	   // on here but not in the string constructor.
	   super(context);            
	   paint.setAntiAlias(true);  
    }
    
    public RectView(Context context,String str) 
    {          
	   super(context);  
	   date = str;
	   setFocusable(true);
    }
        
    @Override
    protected void onDraw(Canvas canvas) {
    	
    	paint.setStyle(Paint.Style.FILL); 
    	paint.setColor(rectColor); 
    	// Alpha is set after the color because setColor also sets the alpha from the color value;
    	// the default 70 of 255 leaves the gray mostly transparent.
    	paint.setAlpha(rectAlpha);
    	RectF rect = new RectF(0, 0, this.getMeasuredWidth(),this.getMeasuredHeight());
		canvas.drawRect(rect, paint);
	   
	   // The rectangle is drawn before super.onDraw, so anything the base class draws lands on
	   // top.
	   super.onDraw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
       switch(event.getAction()){
       case MotionEvent.ACTION_DOWN:
    	   // With no callback set, the press is still consumed but nothing happens.
    	   if(onclick != null)
    		   onclick.onClickListener(date);
    	   break;
    	   case MotionEvent.ACTION_UP:
    	   break;
       }
       // Returning true claims every event, so no other handler of this view sees it.
       return true;
    }
    
    public interface RectClick{
    	public void onClickListener(String str);
    }
    

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}


	public int getRectColor() {
		return rectColor;
	}

	public void setRectColor(int rectColor) {
		this.rectColor = rectColor;
	}

	public int getRectAlpha() {
		return rectAlpha;
	}

	
	public void setRectAlpha(int rectAlpha) {
		this.rectAlpha = rectAlpha;
	}

	public RectClick getOnclick() {
		return onclick;
	}

	public void setOnclick(RectClick onclick) {
		this.onclick = onclick;
	}
}
