package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Tracks the activity in the foreground through the lifecycle callbacks that EngageApp.initialize
 * registers, so that in-app notifications can be shown on it. Held weakly so no activity leaks.
 */
public final class ActivityProvider implements Application.ActivityLifecycleCallbacks {

    private static final ActivityProvider instance = new ActivityProvider();

    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public static ActivityProvider getInstance() {
        return instance;
    }

    public static Application.ActivityLifecycleCallbacks getCallbacks() {
        return instance;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public boolean isActivityAvailable() {
        Activity activity = currentActivity.get();
        return activity != null && !activity.isFinishing();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        InAppNotificationManager.getInstance().onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }
}
