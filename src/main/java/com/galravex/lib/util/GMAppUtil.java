/*
 * Tracks whether the app is in the foreground by counting started activities through the callbacks
 * SDKContextHolder.setContext registers. Only start and stop events change the count; the other
 * callbacks are empty.
 */
package com.galravex.lib.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class GMAppUtil {

    /**
     * True while at least one activity of the app is started.
     */
    public static boolean isForeground = false;

    private static int mStartedActivityCount = 0;

    public static final Application.ActivityLifecycleCallbacks ACTIVITY_LIFECYCLE_CALLBACKS =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStarted(Activity activity) {
                    // E.g. A starts (1), B starts (2), A stops (1): still foreground, since the
                    // next activity starts before the previous one stops.
                    mStartedActivityCount++;
                    isForeground = true;
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // Clamped at 0, so the stop of an activity started before registration can't
                    // drive the count negative.
                    mStartedActivityCount = Math.max(0, mStartedActivityCount - 1);
                    isForeground = mStartedActivityCount > 0;
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            };
}
