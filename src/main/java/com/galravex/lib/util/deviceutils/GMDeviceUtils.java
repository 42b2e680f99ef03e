/*
 * Returns Settings.Secure.ANDROID_ID as the platform gives it, with no caching or null check.
 */
package com.galravex.lib.util.deviceutils;

import android.content.Context;
import android.provider.Settings;

public class GMDeviceUtils {

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
