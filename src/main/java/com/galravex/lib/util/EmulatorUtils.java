/*
 * Reads static Build strings only; any one match is enough, e.g. a MODEL containing "sdk", and
 * every test is case-sensitive.
 */
package com.galravex.lib.util;

import android.os.Build;

public class EmulatorUtils {

    /**
     * True when the Build fields carry an emulator's usual signs.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk")
                || Build.MODEL.contains("sdk")
                || Build.MODEL.contains("Emulator");
    }
}
