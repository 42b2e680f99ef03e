/*
 * Keeps the tracker's process-wide state in static fields: start time, sampling decision, init
 * status and user options, which ReportDataManager reads through the protected accessors. The
 * expected order is preInit to record the start time, then init with the server sample rate. Init
 * marks HAS_PERMISSION, draws the sampling decision and requests the token, whose success later
 * sets DONE. noPermission instead marks NO_PERMISSION and clears queued events.
 */
package com.galravex.tracker;

import com.galravex.lib.SDKContextHolder;
import com.galravex.lib.constant.DeviceInfoConstant;
import com.galravex.tracker.bean.TrackOptions;
import com.galravex.tracker.impl.OKHttpListener;
import com.galravex.tracker.impl.URLHttpListener;
import com.galravex.tracker.util.Constants;
import com.galravex.tracker.util.TrackLog;

import okhttp3.EventListener;

public class TrackManager {

    private static long mStartSDKTime;
    private static boolean mInSampleRate;
    private static Constants.InitStatus mInitStatus = Constants.InitStatus.UNKNOWN;
    private static TrackOptions mTrackOptions;

    public static void preInit() {
        mStartSDKTime = System.currentTimeMillis();
        DeviceInfoConstant.initCPUUtil();
    }

    public static void init(int netSampleRate) {
        // Skipped once DONE, so the first sampling decision is kept; calling init again while
        // HAS_PERMISSION repeats the draw and the token request.
        if (mInitStatus != Constants.InitStatus.DONE) {
            mInitStatus = Constants.InitStatus.HAS_PERMISSION;
            mInSampleRate = ReportDataManager.get().decideIsInSampleRate(netSampleRate);
            DeviceInfoConstant.initBatteryUtil(SDKContextHolder.getContext());
            ReportDataManager.get().startStsTokenRequest();
        }
    }

    public static void noPermission() {
        // After this, reportFilter rejects every URL, and toTrackUpload bypasses the table and
        // sends only codes at or above the abnormal threshold.
        mInitStatus = Constants.InitStatus.NO_PERMISSION;
        ReportDataManager.get().deleteAllDataForDB();
    }

    public static void setTrackOptions(TrackOptions options) {
        mTrackOptions = options;
    }

    public static EventListener.Factory getOkHttpListener() {
        return OKHttpListener.get();
    }

    public static com.galravex.lib.network.urlhttp.EventListener.Factory getURLHttpListener() {
        return URLHttpListener.get();
    }

    public static void setLogEnable(boolean isEnable) {
        TrackLog.setLogEnable(isEnable);
    }

    /**
     * mTrackOptions is not reset, so user and server ids survive exit.
     */
    public static void exit() {
        DeviceInfoConstant.unRegisterBatteryUtil();
        ReportDataManager.get().release();
        mStartSDKTime = 0;
        mInSampleRate = false;
        mInitStatus = Constants.InitStatus.UNKNOWN;
    }

    protected static long getStartSDKTime() {
        return mStartSDKTime;
    }

    protected static Constants.InitStatus initStatus() {
        return mInitStatus;
    }

    protected static TrackOptions getTrackOptions() {
        return mTrackOptions;
    }

    /**
     * Used by the token success path to set DONE.
     */
    protected static void setInitStatus(Constants.InitStatus status) {
        mInitStatus = status;
    }

    protected static boolean inSampleRate() {
        return mInSampleRate;
    }

    private TrackManager() {
    }

    private static class InstanceHolder {
        private static final TrackManager instance = new TrackManager();
    }
}
