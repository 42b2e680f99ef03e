/*
 * Reads versionName for the calling package; a missing package and a null versionName both give
 * "", so callers never get null.
 */
package com.galravex.lib.util.deviceutils;

import android.content.Context;
import android.content.pm.PackageManager;

public class GMAppVersionUtils {

    /**
     * The app's versionName, "" when unknown.
     */
    public static String getVersionName(Context context) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
