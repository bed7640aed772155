package com.cysara.dpm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Starts the DPM service and hands its binder to whoever binds.
 */
public class DpmBinderService extends Service {
    private DpmService mService;

    @Override
    public void onCreate() {
        super.onCreate();
        mService = new DpmService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mService;
    }
}
