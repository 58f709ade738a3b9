/*
 * Counts steps by registering a RunEventListener on the default accelerometer at the fastest
 * sampling rate. The sensor manager is fetched in onCreate, so onStart and startRun both rely on
 * it having run. Each builds the listener on first use and passes it any StepListener set
 * beforehand through setStepListener. Bound clients reach this instance through StepBinder, and
 * onDestroy unregisters the listener.
 */
package com.solverix.sports.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;

import com.solverix.sports.listener.RunEventListener;

public class StepService extends Service {
	
    private SensorManager mSensorMgr = null;
    
    private RunEventListener runEventListener = null;
    
    private RunEventListener.StepListener stepListener;
    
    public int count = 0;
    
    /**
     * Loops forever, printing the given name every three seconds on the calling thread; it returns
     * only when sleep is interrupted or another exception is thrown.
     */
    public void print(final String funName){
		try {
			while (true) {
				Thread.sleep(3000);
				System.out.println(funName+"==========service");
			}
		} catch (Exception e) {
			return;
		}
    }
	
	@Override
	public void onCreate() {
		mSensorMgr = (SensorManager) this.getSystemService(SENSOR_SERVICE);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		//绑定成功后，调起内部类StepBinder实现IBinder
		System.out.println("service ========onBind");
		return new StepBinder();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// The listener is built once and reused; the StepListener is copied onto it only when set,
		// so setStepListener must come before this call to take effect.
		if (runEventListener == null)
			runEventListener = new RunEventListener(this, null, this);
		if(stepListener != null)
			runEventListener.setStepListener(stepListener);
        Sensor mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorMgr.registerListener(runEventListener, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
		System.out.println("service ========onStart");
	}

	/**
	 * Does the same registration as onStart, for clients that reach the service by binding;
	 * StepServiceConnection calls it right after setting the listener.
	 */
	public void startRun() {
		if (runEventListener == null)
			runEventListener = new RunEventListener(this, null, this);
		if(stepListener != null)
			runEventListener.setStepListener(stepListener);
        Sensor mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorMgr.registerListener(runEventListener, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
	}
	
	@Override
	public void onDestroy() {
		System.out.println("service ========onDestroy");
		// runEventListener stays null when neither onStart nor startRun ran, and then there is
		// nothing to unregister.
		if (mSensorMgr != null)
			if (runEventListener != null)
				mSensorMgr.unregisterListener(runEventListener);
	}
	
	//把本类的一个实例实现IBinder接口
	public class StepBinder extends Binder {
		/**
		 * Hands back the enclosing service object itself, so callers get direct access to it.
		 */
		public StepService getService(){
			return StepService.this;
		}
	}

	public RunEventListener.StepListener getStepListener() {
		return stepListener;
	}

	public void setStepListener(RunEventListener.StepListener stepListener) {
		this.stepListener = stepListener;
	}
}
