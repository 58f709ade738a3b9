/*
 * Restarts step counting on each time-tick broadcast. It scans the running services for
 * StepService and, if none is found, binds to it with auto-create. The step listener given at
 * construction goes to a new StepServiceConnection, which wires it into the service once bound.
 */
package com.solverix.sports.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.solverix.sports.listener.RunEventListener;
import com.solverix.sports.service.StepService;
import com.solverix.sports.service.StepServiceConnection;

public class StepReceiver extends BroadcastReceiver{

	private StepService stepService;

	private TextView stepsTv;
	
	private RunEventListener.StepListener stepListener;
	
	
	public StepReceiver(RunEventListener.StepListener stepListener) {
		super();
		this.stepListener = stepListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Only ACTION_TIME_TICK is handled, which the system sends once a minute; any other action
		// does nothing.
		if(intent.getAction().equals(Intent.ACTION_TIME_TICK)){
			boolean isServiceRunning=false;
			
			//判断当前是否有正在运行的service，如果没有开启service
			ActivityManager am=(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			//遍历当前正在运行的所有service，查找StepService
			for(ActivityManager.RunningServiceInfo info:am.getRunningServices(Integer.MAX_VALUE)){
				// The match is on the fully qualified class name, so moving or renaming
				// StepService without changing this string makes every tick bind again.
				if("com.solverix.sports.service.StepService".equals(info.service.getClassName())){
					isServiceRunning=true;
				}
			}
			if(!isServiceRunning){
				// A new StepServiceConnection is made for each bind, so each rebind goes through
				// onServiceConnected again with the same listener.
				Intent i=new Intent(context, StepService.class);
				//通过bindService调起StepService的唯一方式是，该service必须已经开启，
				//否则，它只是调用自己的onCreate()，但并不执行onStart()或onStartCommand。
				context.bindService(i, new StepServiceConnection(stepListener), Context.BIND_AUTO_CREATE);
			}
		}
	}


	public TextView getStepsTv() {
		return stepsTv;
	}

	public void setStepsTv(TextView stepsTv) {
		this.stepsTv = stepsTv;
	}
	
}
