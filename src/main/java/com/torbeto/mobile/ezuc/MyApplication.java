/*
 * Sets up app-wide state when the process starts. It registers activity lifecycle callbacks that
 * keep CustomActivityManager's list of started activities current, and it hands out TaskRunner
 * instances.
 */
package com.torbeto.mobile.ezuc;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class MyApplication extends Application {

    /**
     * Each call returns a new runner, so each caller's onDestroy cancels only that runner's task.
     */
    public static TaskRunner newTaskRunner() {
        return new TaskRunner();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering in onCreate happens before any activity starts, so no start or stop event is
        // missed.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Starting an activity that is already listed moves it to the end, which makes it
                // the top.
                CustomActivityManager.getInstance().pushActivity(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Once the last started activity stops, the list is empty and isInBackground
                // returns true.
                CustomActivityManager.getInstance().popActivity(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
