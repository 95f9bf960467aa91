/*
 * Counts how many of the application's activities are started and how many are resumed, by
 * listening to their lifecycle callbacks through a single instance that install creates and
 * uninstall drops. The counters change only under instanceLock, and isVisibleOrForeground reports
 * true while either count is above zero. The visible and foreground flags follow the counts but
 * are only written to the log. Each change posts a log summary to the main thread.
 */
package app.data;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Null until install and again after uninstall; every static query returns false while it is
     * null.
     */
    private static ForegroundTracker instance;
    private static final Object instanceLock = new Object();
    /**
     * Raised in onActivityResumed and lowered in onActivityPaused, so it equals the number of
     * activities between those two calls.
     */
    private int resumedCount = 0;
    /**
     * Raised in onActivityStarted and lowered in onActivityStopped.
     */
    private int startedCount = 0;
    private boolean visible = false;
    private boolean foreground = false;

    private ForegroundTracker() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        synchronized (instanceLock) {
            resumedCount--;
            Log.e("LifeCycleHandler", "onActivityPaused -> application is in foreground: " + (resumedCount > 0) + " (" + activity.getClass() + ")");
            // When one activity opens another, the first is paused before the second resumes, so
            // this count briefly drops to 0 while the app stays on screen. startedCount stays
            // above 0 across that switch, because the first activity stops only after the second
            // has started.
            setForeground(resumedCount > 0);
        }
        logState();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (instanceLock) {
            resumedCount++;
            Log.e("LifeCycleHandler", "onActivityResumed -> application is in foreground: " + (resumedCount > 0) + " (" + activity.getClass() + ")");
            setForeground(resumedCount > 0);
        }
        logState();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        synchronized (instanceLock) {
            startedCount++;
            Log.e("LifeCycleHandler", "onActivityStarted -> application is visible: " + (startedCount > 0) + " (" + activity.getClass() + ")");
            setVisible(startedCount > 0);
        }
        logState();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        synchronized (instanceLock) {
            startedCount--;
            Log.e("LifeCycleHandler", "onActivityStopped -> application is visible: " + (startedCount > 0) + " (" + activity.getClass() + ")");
            setVisible(startedCount > 0);
        }
        logState();
    }

    public static boolean isVisibleOrForeground() {
        if (instance == null) return false;
        instance.logState();
        synchronized (instanceLock) {
            // Either count is enough, which covers the short gap between one activity pausing and
            // the next resuming.
            return hasStartedActivity() || hasResumedActivity();
        }
    }

    private static boolean hasResumedActivity() {
        if (instance == null) return false;
        return instance.resumedCount > 0;
    }

    private static boolean hasStartedActivity() {
        if (instance == null) return false;
        return instance.startedCount > 0;
    }

    public static void install(Application app) {
        synchronized (instanceLock) {
            // A second install does nothing, so the callbacks are registered only once; after
            // uninstall, install builds a fresh instance with both counts back at 0.
            if (instance == null) {
                instance = new ForegroundTracker();
                app.registerActivityLifecycleCallbacks(instance);
            }
        }
    }

    private void setForeground(boolean value) {
        Log.e("LifeCycleHandler", "LifeCycleHandler: setForeground - " + value);
        // A repeated value returns here, so the change is logged only on a real transition.
        if (foreground == value) return;
        foreground = value;
        Log.e("LifeCycleHandler", "App In Foreground Changed -> application is in foreground: " + foreground);
        logState();
    }

    private void setVisible(boolean value) {
        Log.e("LifeCycleHandler", "LifeCycleHandler: setVisible - " + value);
        if (visible == value) return;
        visible = value;
        Log.e("LifeCycleHandler", "App Visiblility Changed -> application is visible: " + visible);
        logState();
    }

    private void logState() {
        // The Runnable runs later on the main thread and reads the counts without instanceLock, so
        // the logged numbers may already differ from those that triggered it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String message = "";
                message += "Widoczny:  " + (hasStartedActivity() ? "T" : "N");
                message += "\nForegroud: " + (hasResumedActivity() ? "T" : "N");
                message += "\nRazem:     " + (hasStartedActivity() && hasResumedActivity() ? "T" : "N");
                message += "\nCokolwiek: " + (hasStartedActivity() || hasResumedActivity() ? "T" : "N");
                message += "\nresumed: " + resumedCount;
                message += "\nstarted: " + startedCount;
                message += "\nisVisible: " + visible;
                message += "\nisInForeground: " + foreground;
                Log.e("LifeCycleHandler", "LifeCycleHandler: " + message);
            }
        });
    }

    public static void uninstall(Application app) {
        synchronized (instanceLock) {
            if (instance != null) {
                app.unregisterActivityLifecycleCallbacks(instance);
                instance = null;
                Log.e("LifeCycleHandler", "unregister");
            }
        }
    }
}
