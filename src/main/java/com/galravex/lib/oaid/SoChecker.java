/*
 * Looks in the app's native library folder for "lib" + SO_NAME + ".so". The result can go straight
 * to System.loadLibrary, or be tested for being empty.
 */
package com.galravex.lib.oaid;

import android.content.Context;

import java.io.File;

public class SoChecker {

    private static final String SO_NAME = "msaoaidsec";

    /**
     * The OAID SDK's native library as System.loadLibrary names it, "" when the app's native
     * library folder lacks it.
     */
    public String checkSo(Context context) {
        String libDir = context.getApplicationInfo().nativeLibraryDir;
        if (libDir != null && new File(libDir, "lib" + SO_NAME + ".so").exists()) {
            return SO_NAME;
        }
        return "";
    }
}
