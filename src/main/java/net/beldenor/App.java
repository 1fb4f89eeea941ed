/*
 * Keeps the running Application in a static so code without a Context can reach it; getInstance
 * returns null until onCreate has run.
 */
package net.beldenor;

import android.app.Application;

/**
 * The application. Its instance is set in onCreate, before any activity or receiver runs.
 */
public final class App extends Application {
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
