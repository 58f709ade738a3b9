/*
 * Uses only the first sensor event to decide support: equal values on all three axes set the
 * public isSupport flag to false, any difference sets it true.
 */
package com.solverix.device.listener;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class SupportSensorCheckListener implements SensorEventListener{
    public boolean isSupport = false;
    private int sampleCount = 0;

    @Override
    public void onSensorChanged(SensorEvent event) {
        System.out.println("===========进来了==========");
        /*
         * 三轴数值完全相同时视为传感器不支持
         */
        if(sampleCount == 0){           //只取第一次数据
            float[] values = event.values;
            if(values[0] == values[1] && values[1] == values[2]){
                isSupport = false;
            }else{
                isSupport = true;
            }
            // sampleCount stays at 1 after this, so later events only print the log line.
            sampleCount++;
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

}
