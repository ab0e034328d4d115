package com.rensavio;

import android.app.Application;
import android.content.Context;

import com.rensavio.Utils.HttpService;

/**
 * Holds the application context for code that has no Context of its own, and reads the device id
 * once at start so every sign-in request carries it.
 */
public class MyVPNApplication extends Application {
    private static Context mContext;

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        HttpService.setDeviceID(this);
    }
}
