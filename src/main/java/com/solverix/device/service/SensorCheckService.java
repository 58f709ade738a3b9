/*
 * An Android Service with no behaviour that refuses binding by returning null.
 */
package com.solverix.device.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SensorCheckService extends Service {

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

}
