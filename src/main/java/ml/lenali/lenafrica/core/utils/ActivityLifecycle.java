/*
 * Keeps two counters that the framework updates through the lifecycle callbacks: created rises and
 * falls with onCreate and onDestroy, and started with onStart and onStop.
 */
package ml.lenali.lenafrica.core.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's activities: the app is launched while one exists and in the background while
 * none is started. LenaliApplication registers it.
 */
public class ActivityLifecycle implements Application.ActivityLifecycleCallbacks {

    /**
     * Made lazily, once; getInstance is synchronized so two threads cannot create two instances.
     */
    private static ActivityLifecycle instance;

    private int created;
    private int started;

    public static synchronized ActivityLifecycle getInstance() {
        if (instance == null) {
            instance = new ActivityLifecycle();
        }
        return instance;
    }

    public boolean isLaunched() {
        // True from the first onActivityCreated until every created activity is destroyed.
        return created > 0;
    }

    public boolean isBackground() {
        // True when every started activity has been stopped, e.g. two starts and two stops give 0.
        return started == 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        created++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        created--;
    }
}
