/*
 * Thin getters over Build and the default Locale; DeviceInfoConstant puts brand, model and release
 * into each event's device map.
 */
package com.galravex.lib.util.deviceutils;

import android.os.Build;

import java.util.Locale;

public class SystemManager {

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
