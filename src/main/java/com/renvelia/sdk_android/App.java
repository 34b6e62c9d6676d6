/*
 * Keeps the running Application in a static field that onCreate sets, so code without a Context
 * can reach it; the field is null until onCreate has run.
 */
package com.renvelia.sdk_android;

import android.app.Application;

/**
 * Application class named in the manifest. It keeps the running instance for the deprecated
 * constructors that take no Context.
 */
public class App extends Application {

    public static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
