/*
 * Simpler step counter that also logs each raw accelerometer reading as text in list. Each event
 * more than 1 ms after the last one handled is turned into its deviation from 1 g and smoothed
 * with a 7-sample moving average. Each triple of smoothed values is tested for a rise-then-fall
 * peak, and a matching peak increments steps and updates the text view set through
 * setShowStepsText.
 */
package com.solverix.sports.listener;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RunSensorEventListener  implements SensorEventListener {
	private static final int UPTATE_INTERVAL_TIME = 1;
	private long lastUpdateTime = 0 ;
	private List<Double> vgList = new ArrayList<Double>();
	private List<Double> ogList = new ArrayList<Double>();
	private List<Double> vgSmoothList = new ArrayList<Double>();
	private List<Double> ogSmoothList = new ArrayList<Double>();
	private TextView showStepsTv;
	private int steps=0; 
	private long lastTime = 0;
	private Date date = null;
	public List<String> list = new ArrayList<String>();
	
	int i=0;
	public void setShowStepsText(TextView showStepstv){
		this.showStepsTv=showStepstv;
	}
	@Override
	public void onAccuracyChanged(Sensor sensor,int accuracy){
		
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentUpdateTime = new Date().getTime();
		if(currentUpdateTime - lastUpdateTime > UPTATE_INTERVAL_TIME){
			lastUpdateTime = currentUpdateTime;
			float[] values=event.values;
			
			double x = values[0];
			double y = values[1];
			double z = values[2];
			list.add(values[0]+" "+values[1]+" "+values[2]);  
			
			double vg = Math.sqrt(Math.pow(x, 2) + Math.pow(y,2) + Math.pow(z,2)) / 9.8 -1.0 ;  
			vgList.add(vg);
			
			if(vgList.size() == 7){
				double allG=0;
				for(double g : vgList){
					allG += g;
				}  
				double vgSmooth=allG / 7; 
				vgSmoothList.add(vgSmooth);
				vgList.remove(0);
			}
			  
			
			if(vgSmoothList.size() == 3){
				double firstVg = vgSmoothList.get(0);
				double secondVg = vgSmoothList.get(1);
				double threeVg = vgSmoothList.get(2); 
				long oTime = System.currentTimeMillis();
				
				// On the first triple the elapsed time is 0, so the time test passes.
				if(lastTime == 0){
					lastTime = oTime;
				}  
				
				double intervalTime = 500;
				
				// A stronger middle value tightens the allowed gap from 500 ms to 300 ms.
				if(secondVg > 0.3 ){
					intervalTime = 300;
				}
				if(secondVg - firstVg >0 && threeVg - secondVg<0 && threeVg > 0.15 && (oTime - lastTime) <= intervalTime){
					steps++;
					
					if(showStepsTv!=null){
						showStepsTv.setText(steps+"");
					}
				}
				
				// lastTime moves on every triple, not only on steps, so the gap measures time
				// between successive triples.
				lastTime = oTime;
				vgSmoothList.remove(0);
			}
		}
	}

}
