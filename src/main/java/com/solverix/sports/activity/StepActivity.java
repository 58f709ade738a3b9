/*
 * Screen that starts and stops a step-counting run from two buttons. Start stamps the time, swaps
 * which button is clickable, and registers a new RunEventListener on the accelerometer at the
 * fastest rate, so that listener keeps the step text view updated; a RunSensorEventListener is
 * also built and given the view. Stop reports the elapsed seconds, unregisters the listener and,
 * when its list holds entries, writes three of its lists to text files under the SD card path.
 * onDestroy also unregisters it, which covers a page closed mid-run.
 */
package com.solverix.sports.activity;

import android.app.Activity;
import android.app.Service;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solverix.R;
import com.solverix.sports.listener.RunEventListener;
import com.solverix.sports.listener.RunSensorEventListener;
import com.solverix.util.FileUtils;

public class StepActivity extends Activity{
	private SensorManager mSensorMgr=null;
	private TextView showStepsTv;
	private Button startBtn;
	private Button stopBtn;
	private RunSensorEventListener eventListener=null;
	private RunEventListener runEventListener=null;
	/**
	 * beginTime is stamped on each start, and runSeconds is derived from it at stop.
	 */
	long beginTime=0;
	long runSeconds=0;
	private OnClickListener clickListener=new OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.begin_run_btn:{
					if(mSensorMgr!=null){
						beginTime=System.currentTimeMillis();
						Toast.makeText(StepActivity.this, "开始跑步", Toast.LENGTH_LONG).show();
						startBtn.setClickable(false); //开始按钮不能再按了
						stopBtn.setClickable(true);//结束按钮可以点击
						Sensor mSensor=mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
						Sensor gravity=mSensorMgr.getDefaultSensor(Sensor.TYPE_GRAVITY);
						eventListener=new RunSensorEventListener();
						eventListener.setShowStepsText(showStepsTv);
						// With a null service, the listener reports a count of 1 to any step
						// listener instead of bumping a shared counter.
						runEventListener=new RunEventListener(StepActivity.this,showStepsTv,null);
						mSensorMgr.registerListener(runEventListener, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
					}
				}
				break;
				case R.id.stop_run_btn:{
					// eventListener is set only by a start, so a stop pressed before any start
					// does nothing.
					if(mSensorMgr!=null && eventListener!=null){
						long endTime=System.currentTimeMillis();
						// Integer division truncates, so 2,500 ms gives 2 seconds.
						runSeconds=(endTime-beginTime)/1000;
						Toast.makeText(StepActivity.this, "共跑了"+runSeconds+"秒", Toast.LENGTH_LONG).show();
						Toast.makeText(StepActivity.this, "结束跑步", Toast.LENGTH_LONG).show();
						startBtn.setClickable(true); //开始按钮可以点击
						stopBtn.setClickable(false);//结束按钮不能再按了
						mSensorMgr.unregisterListener(runEventListener);
						if(runEventListener.list.size()>0){
							FileUtils.writeText(FileUtils.getSDCardPath()+"/quzouzou.txt", runEventListener.list.toString());
							FileUtils.writeText(FileUtils.getSDCardPath()+"/quzouzou_sqrt.txt", runEventListener.allgList.toString());
							FileUtils.writeText(FileUtils.getSDCardPath()+"/quzouzou_smooth.txt", runEventListener.smoothList.toString());
						}
						
					}
				}
				break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.steps);
		showStepsTv=(TextView)this.findViewById(R.id.current_steps_tv);
		startBtn=(Button)this.findViewById(R.id.begin_run_btn);
		stopBtn=(Button)this.findViewById(R.id.stop_run_btn);
		startBtn.setOnClickListener(clickListener);
		stopBtn.setOnClickListener(clickListener);
		// At first only start is clickable; the two click handlers then swap the two buttons.
		stopBtn.setClickable(false);
		mSensorMgr=(SensorManager)getSystemService(Service.SENSOR_SERVICE);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		// 没按结束就关掉页面时也停止计步
		if(mSensorMgr!=null && runEventListener!=null){
			mSensorMgr.unregisterListener(runEventListener);
		}
		super.onDestroy();
	}
	
	
	
}
