package com.torbeto.mobile.ezuc;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's started (visible) activities, most recently started last. MyApplication pushes an
 * activity when it starts and pops it when it stops.
 */
public class CustomActivityManager {
    private static final CustomActivityManager instance = new CustomActivityManager();
    private final List<Activity> activities = new ArrayList<>();

    public static CustomActivityManager getInstance() {
        return instance;
    }

    public synchronized void pushActivity(Activity activity) {
        activities.remove(activity);
        activities.add(activity);
    }

    public synchronized void popActivity(Activity activity) {
        activities.remove(activity);
    }

    public synchronized Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public synchronized int getCount() {
        return activities.size();
    }

    public synchronized boolean isInForeground() {
        return !activities.isEmpty();
    }

    public synchronized boolean isInBackground() {
        return activities.isEmpty();
    }
}
