/*
 * Counts how many activities are between resume and pause: each resume adds one and each pause
 * takes one away, and every other callback does nothing. Example: moving from A to B pauses A
 * (count 0) before resuming B (count 1), so isConnected is briefly false in between.
 */
package kr.pelvara.common.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's activities in the foreground: connected while at least one is resumed.
 */
public class ActivityLifecycleMonitor implements Application.ActivityLifecycleCallbacks {
    private int resumed;

    public boolean isConnected() {
        return resumed > 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumed--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
