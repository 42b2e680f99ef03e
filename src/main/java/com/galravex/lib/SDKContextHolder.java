/*
 * Holds the application Context for the SDK's static helpers, such as TrackLogSql's database, and
 * hooks GMAppUtil's activity counter to it when set.
 */
package com.galravex.lib;

import android.app.Application;
import android.content.Context;

import com.galravex.lib.util.GMAppUtil;

/**
 * Keeps the application Context that the host hands over at start.
 */
public class SDKContextHolder {

    private static Context mContext;

    /**
     * Also registers GMAppUtil's lifecycle callbacks, so that is_front follows the app's activities.
     */
    public static void setContext(Context context) {
        // The application context is stored rather than the one passed, so no activity is kept;
        // the cast below needs it to be an Application.
        mContext = context.getApplicationContext();
        ((Application) mContext).registerActivityLifecycleCallbacks(GMAppUtil.ACTIVITY_LIFECYCLE_CALLBACKS);
    }

    public static Context getContext() {
        return mContext;
    }
}
