/*
 * Builds the device map attached to events from Build strings, a CPU ratio and a cached battery
 * level. initCPUUtil sets the baselines the CPU figure is measured from, and initBatteryUtil
 * registers a receiver that keeps mBatteryLevel current. getDeviceInfoV2 only reads this state, so
 * both inits should run before it. unRegisterBatteryUtil undoes the registration, and
 * initBatteryUtil calls it first so at most one receiver is held.
 */
package com.galravex.lib.constant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Process;
import android.os.SystemClock;

import com.galravex.lib.util.deviceutils.SystemManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Device data sent under "device" with every event: CPU use since initCPUUtil and the last battery
 * level.
 */
public class DeviceInfoConstant {

    /**
     * Baselines from initCPUUtil; while it hasn't run both are 0, so the ratio compares process
     * CPU time with time since boot.
     */
    private static long mCpuTimeBase;
    private static long mWallTimeBase;
    /**
     * -1 until a battery broadcast arrives.
     */
    private static int mBatteryLevel = -1;
    private static Context mBatteryContext;
    private static BroadcastReceiver mBatteryReceiver;

    public static void initCPUUtil() {
        mCpuTimeBase = Process.getElapsedCpuTime();
        mWallTimeBase = SystemClock.elapsedRealtime();
    }

    public static void initBatteryUtil(Context context) {
        unRegisterBatteryUtil();
        mBatteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // The scale must be above 0 to avoid dividing by zero; e.g. level 45 of scale 50
                // gives 45*100/50 = 90, with integer division dropping any remainder.
                if (level >= 0 && scale > 0) {
                    mBatteryLevel = level * 100 / scale;
                }
            }
        };
        mBatteryContext = context;
        // For this sticky broadcast registerReceiver returns the last battery intent, which is fed
        // through onReceive at once so the level is known before any change arrives.
        Intent sticky = context.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (sticky != null) {
            mBatteryReceiver.onReceive(context, sticky);
        }
    }

    public static void unRegisterBatteryUtil() {
        if (mBatteryReceiver != null) {
            // A receiver is unregistered on the context it was registered with, which is why that
            // context is kept.
            mBatteryContext.unregisterReceiver(mBatteryReceiver);
            mBatteryReceiver = null;
            mBatteryContext = null;
        }
    }

    /**
     * cpu is the process's share of one core's time since initCPUUtil, in percent.
     */
    public static Map<String, Object> getDeviceInfoV2(Context context) {
        long wallTime = SystemClock.elapsedRealtime() - mWallTimeBase;
        long cpuTime = Process.getElapsedCpuTime() - mCpuTimeBase;
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("brand", SystemManager.getDeviceBrand());
        device.put("model", SystemManager.getSystemModel());
        device.put("os", SystemManager.getSystemVersion());
        // E.g. 500 ms of CPU over 2000 ms of wall time gives 25; a zero wall span gives 0 instead
        // of a division by zero.
        device.put("cpu", wallTime > 0 ? cpuTime * 100 / wallTime : 0);
        device.put("battery", mBatteryLevel);
        return device;
    }
}
