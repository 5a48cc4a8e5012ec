/*
 * Keeps the SDK's open screens in insertion order, keyed by name; closeActivity removes and
 * finishes one, closeAllActivity does so for all.
 */
package com.garlator.dyrz.utils;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;

/** The SDK's open screens by name, so that a result can close them all. */
public class ActivityManager {
    private static final ActivityManager INSTANCE = new ActivityManager();
    /**
     * A second put under the same name replaces the earlier activity, which can then no longer be
     * closed here.
     */
    private final Map<String, Activity> activities = new LinkedHashMap<>();

    public static ActivityManager getInstance() {
        return INSTANCE;
    }

    public void putActivity(String name, Activity activity) {
        activities.put(name, activity);
    }

    public void closeActivity(String name) {
        Activity activity = activities.remove(name);
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    public void closeAllActivity() {
        // The keys are copied first because closeActivity removes from the map inside the loop.
        for (String name : activities.keySet().toArray(new String[0])) {
            closeActivity(name);
        }
    }
}
