package com.ixvibex.core;

import android.app.Application;

/**
 * Base application of the ixvibex apps: keeps the running instance, so that code without a Context
 * (services' helpers, Platform) can reach the application's resources and preferences.
 */
public class CoreApplication extends Application {

    private static CoreApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static CoreApplication getInstance() {
        return instance;
    }
}
