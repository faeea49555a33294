/*
 * Logs every activity lifecycle callback at verbose level with the activity's simple class name
 * and does nothing else, so it changes no screen behavior. Callbacks arrive only after an instance
 * is registered with the Application, and then they come for every activity of the process.
 */
package de.pelsavia.framework.core.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import de.pelsavia.framework.utility.BasicClass;

/**
 * Protokolliert die Lebenszyklen der Activities.
 */
public class ActivityLifeCycleHandler extends BasicClass implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        getLogger().verbose("onActivityCreated: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        getLogger().verbose("onActivityStarted: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        getLogger().verbose("onActivityResumed: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        getLogger().verbose("onActivityPaused: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        getLogger().verbose("onActivityStopped: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Runs when an activity saves its state, for example before it may be destroyed in the
        // background; the log line shows nothing of the bundle.
        getLogger().verbose("onActivitySaveInstanceState: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        getLogger().verbose("onActivityDestroyed: " + activity.getClass().getSimpleName());
    }
}
