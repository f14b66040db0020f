package com.bellatia.libjee.utils;

import android.app.Application;
import android.content.Context;

/**
 * Base application of the library: keeps the application context for code that has none at hand.
 */
public class PApplication extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
