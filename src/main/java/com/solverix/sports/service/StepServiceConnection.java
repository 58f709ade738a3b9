/*
 * Links a bound StepService to a step listener. When the binder arrives it takes the service from
 * it, sets the listener and then starts the run, in that order so that startRun copies the
 * listener into the sensor listener.
 */
package com.solverix.sports.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.solverix.sports.listener.RunEventListener;

public class StepServiceConnection implements ServiceConnection{

	private int steps=0;
	
	private StepService stepService;
	
	private RunEventListener.StepListener stepListener;

	public StepServiceConnection(RunEventListener.StepListener stepListener) {
		super();
		this.stepListener = stepListener;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		stepService=((StepService.StepBinder)service).getService();
		stepService.setStepListener(stepListener);
		stepService.startRun();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		
	}
	
}
