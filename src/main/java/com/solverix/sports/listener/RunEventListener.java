/*
 * Counts steps from accelerometer events and saves them per day and per hour. Each accepted event
 * is turned into its deviation from 1 g and smoothed with a 7-sample moving average. Every three
 * smoothed values are checked for a peak that passes height, spacing and re-arm tests, and peaks
 * are buffered until ten in a row arrive before they count. Whenever the count changes, today's
 * record is created or updated through StepOperate with a per-hour breakdown, and the optional
 * StepListener gets the day total. The constructor loads today's stored total for the saved user.
 */
package com.solverix.sports.listener;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.widget.TextView;

import com.solverix.db.StepOperate;
import com.solverix.db.entity.StepData;
import com.solverix.sports.service.StepService;
import com.solverix.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RunEventListener implements SensorEventListener {
	private static final int UPTATE_INTERVAL_TIME = 1;
	private long currentUpdateTime;
	private long timeInterval;
	private long lastUpdateTime = 0;
	
	public List<Double> gList = new ArrayList<Double>();
	public List<Double> allgList = new ArrayList<Double>();
	public List<String> list = new ArrayList<String>();
	private List<Double> gSmoothList = new ArrayList<Double>();
	public List<Double> smoothList = new ArrayList<Double>();
	private TextView showStepsTv;
	private long lastTime = 0;
	/**
	 * Set to 2 when the smoothed signal rises through 0.05. Each counted peak uses one, with a
	 * floor of -1, so at most two peaks count per rise.
	 */
	int Int_Cross_Zero = 0;
	long peakBlockCountdown = 0;
	double stepGapCountdown = 0;
	private  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private long time;
	private int hour;
	private Date date;
	private Calendar cal;
	private StepData stepData;
	private String stepsHour;
	private String[] hours;
	private int hourSteps;
	public int totalSteps = 0;
	/**
	 * -10 means no run is being buffered; 1 to 9 counts the peaks of a new run that have not yet
	 * been credited.
	 */
	int Int_Step_Temp_Record = -10;
	public int Int_Steps_Count = 0;
	//最近的波谷、波峰值，跨越多次回调保留
	private double a_Bottom = 0;
	private double a_Summit = 0;
	private boolean isChange = false;
	private String userId;
	private StepListener stepListener;
	private SharedPreferences shared;
	private StepService stepService;
	private StepOperate stepOperate;
	public RunEventListener(Context context,TextView showStepstv,StepService stepService){
		this.showStepsTv=showStepstv;
		this.stepService = stepService;
		this.shared = context.getSharedPreferences("solverix", Context.MODE_PRIVATE);
		this.stepOperate = new StepOperate(context);
		try{
			String userId = shared.getString("userId", null);
			// Formatting and then parsing drops the time of day, which gives today's midnight key;
			// any exception leaves totalSteps at 0.
			long time = sdf.parse(sdf.format(new Date())).getTime();
			totalSteps = stepOperate.findSteps(time,userId);
		}catch(Exception e){}
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		currentUpdateTime = System.currentTimeMillis();
		timeInterval = currentUpdateTime - lastUpdateTime;
		if (timeInterval > UPTATE_INTERVAL_TIME) {
			float[] values = event.values;
			double x = values[0];
			double y = values[1];
			double z = values[2];
			// At rest the magnitude is near 9.8, so g is near 0; a magnitude of 14.7 gives 0.5.
			double g = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)
					+ Math.pow(z, 2)) / 9.8 - 1.0;
			gList.add(g);
			// Once the window first fills, each new sample yields one mean of the latest seven and
			// the oldest is dropped.
			if(gList.size()==7) {
				double allG = 0;
				for (double gg : gList) {
					
					allG += gg;
				}
				double vgSmooth=allG / 7;
				
				gSmoothList.add(vgSmooth);
				gList.remove(0);
			}
			isChange=false;
			// g1 is the middle value; a change of sign between the slopes a0 and a1 marks it as a
			// trough (falling first) or a peak (rising first).
			if (gSmoothList.size() == 3) {
				double g0 = gSmoothList.get(0);
				double g1 = gSmoothList.get(1);
				double g2 = gSmoothList.get(2);
				//系数
				double a0;
				double a1;
				a0= g1 - g0;
				a1= g2-g1;
				
				// Re-arms the peak test only when the smoothed signal crosses upward through 0.05.
				if(g0<0.05) {
					if(g1>0.05) {
						Int_Cross_Zero = 2;
					}
				}
				// Both countdowns drop once per smoothed sample; peakBlockCountdown blocks new peaks
				// for 30 or 45 samples after one.
				peakBlockCountdown--;
				stepGapCountdown--;//计步阀值阀值
				
				//求导计算波峰波谷相关数据 
				boolean Bool_gSummit = false;
				if(a0 * a1<0 && a0<0) {
					 a_Bottom = g1;
				}
				
				if(a0 * a1<0 && a0> 0) {
					// The test uses the previous summit, because a_Summit is updated only after
					// it: with a_Summit 0.4 and a_Bottom -0.1, g1 = 0.3 passes, since 0.4 > 0.1
					// and 0.3 > 0.2.
					if((g1 - a_Bottom > a_Summit/4) && g1 > a_Summit/2){
						Bool_gSummit = true;
					}else{
						Bool_gSummit = false;
					}
					
				}
				if(a0 * a1<0 && a0> 0) {
					a_Summit = g1;
				}
				
				if((Bool_gSummit) && (peakBlockCountdown<1) && (g1>0.09) && Int_Cross_Zero > 0){
					//双步数临时缓冲器计算 Int_Step_Temp_Record;不清零，等待累积
					if((Int_Step_Temp_Record < 0) &&(stepGapCountdown > 0)){//如果临时数据中是零，而计步计时器>零（也就是说计步计时器没完成一个计时周期）
						Int_Steps_Count++;
						isChange=true;
					}
					
					//终止计步，开始第一步计数
					if(stepGapCountdown<=0){
						Int_Step_Temp_Record=1;
					}
					
					//步数继续存在（在计步临时寄存器里面）
					if((stepGapCountdown>0) && (Int_Step_Temp_Record >= 0)){
						Int_Step_Temp_Record++;
					}	
					//当临时寄存器计数阀值>=10把记忆中的步数写入实际寄存其中
					if((Int_Step_Temp_Record >= 10) && (stepGapCountdown>0)){
						Int_Steps_Count=Int_Steps_Count+Int_Step_Temp_Record;
						Int_Step_Temp_Record =-10;
						isChange=true;
					}
					stepGapCountdown = 100;//重置计步计时器阀值。如果执行就说明已经完成寄存并且计步成功。如果两步之间间隔>计步定时器，都会停止并且之后默认重新开始。
					Int_Cross_Zero --;//后退一步余量
					if(Int_Cross_Zero < -1){
						Int_Cross_Zero =-1;
					}
					if(g1>0.5){//当波峰大于0.5
						peakBlockCountdown = 30;
					}else{
						peakBlockCountdown = 45;//重置计步阀值
					}
				}
				
				// Dropping the oldest keeps two values, so the next smoothed value completes a new
				// triple.
				gSmoothList.remove(0);
			}
			
			// The database is touched only when a peak changed the count.
			if(isChange){
				System.out.println("亲，有步数更新哦！==================");
				try{
					if(StringUtils.isEmpty(userId)){
						userId = shared.getString("userId", null);
					}
					cal= Calendar.getInstance();
					date=new Date();
					cal.setTime(date);
					hour=cal.get(Calendar.HOUR_OF_DAY);
					time = sdf.parse(sdf.format(date)).getTime();
					stepData = stepOperate.findStep(time,userId);
					stepsHour="";
					if(stepData==null){//数据库不存在步数
						// With no stored record for today, the session count is forced to 10
						// before it is saved.
						this.Int_Steps_Count=10;
						// A new day starts from this count alone: the total loaded for an earlier day no
						// longer counts.
						totalSteps=0;
						stepData= new StepData();
						if(StringUtils.isNotEmpty(userId)){
							// A non-numeric userId makes parseInt throw, and the catch below then
							// skips the save.
							stepData.setUserId(Integer.parseInt(userId));
						}else{
							stepData.setUserId(null);
						}
						stepData.setRunDate(time);
						stepData.setIsSend("0");
						stepData.setTotalSteps(Int_Steps_Count);
						// stepsHour has one comma-separated entry per hour from hour 0 to now: at hour 3
						// it becomes "0,0,0,10".
						for(int i=0;i<hour;i++){
							stepsHour+="0,";
						}
						stepsHour+=Int_Steps_Count;
						
						stepData.setStepsHour(stepsHour);
						stepOperate.addStep(stepData);
					}else{
						hours = stepData.getStepsHour().split(",");
						// Earlier hours keep their entries (0 where none); this hour gets the day's
						// total less the earlier hours.
						hourSteps=Int_Steps_Count+totalSteps;
						stepsHour="";
						for(int i=0;i<hour;i++){
							String h = i<hours.length ? hours[i] : "0";
							stepsHour+=h+",";
							hourSteps-=Integer.parseInt(h);
						}
						// For example, at hour 2 with stored entries "5,7" and a day total of 20,
						// stepsHour becomes "5,7,8".
						stepsHour+=hourSteps;
						stepData.setIsSend("0");
						stepData.setStepsHour(stepsHour);
						stepData.setTotalSteps(Int_Steps_Count+totalSteps);
						stepOperate.updateStepOperate(stepData);
					}
					if(stepListener!=null){
						int count;
						if(stepService!=null){
							// Increments the service's shared counter so each notification gets
							// the next number.
							count=++stepService.count;
						}else{
							count=1;
						}
						// This record is read only for the log line below.
						StepData stepData = stepOperate.findLastSendStep();
						System.out.println("数据库最后更新步数===="+stepData.getTotalSteps()+",显示步数===="+(Int_Steps_Count+totalSteps));
						stepListener.stepsChange(Int_Steps_Count+totalSteps,count);
					}
				}catch(Exception e ){
					e.printStackTrace();
				}
			}
			// Shows the session count only, not totalSteps, and refreshes on every accepted event.
			if (showStepsTv != null) {
				showStepsTv.setTextSize(40);
				showStepsTv.setTextColor(Color.RED);
				showStepsTv.setText(Int_Steps_Count+"");
			}
		}
		
	}
	
	/**
	 * Session steps plus today's total loaded at construction (0 once a new day's record is begun).
	 */
	public int getListenerCurrentSteps(){
		return Int_Steps_Count+totalSteps;
	}
	
	/**
	 * Receives the day total (session plus loaded total) and the notification number.
	 */
	public interface StepListener{
		void stepsChange(int currentSteps,int count);
	}
	public StepListener getStepListener() {
		return stepListener;
	}
	public void setStepListener(StepListener stepListener) {
		this.stepListener = stepListener;
	}
	
}
