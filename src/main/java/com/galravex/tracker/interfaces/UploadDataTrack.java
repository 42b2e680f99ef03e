/*
 * Base for tracking-data uploaders: subclasses implement the batch, crash and single-map upload
 * methods, and call onSuccess or onFail to pass the result on to the registered callback.
 */
package com.galravex.tracker.interfaces;

import java.util.List;
import java.util.Map;

/**
 * 数据采集接口
 */
public abstract class UploadDataTrack {

    /**
     * Stays null until setUploadCallback is called; with no callback set, both result methods do
     * nothing.
     */
    protected IUploadCallback iUploadCallback;

    public void setUploadCallback(IUploadCallback iUploadCallback) {
        this.iUploadCallback = iUploadCallback;
    }

    public void onSuccess() {
        if(iUploadCallback != null) {
            iUploadCallback.onSuccess();
        }
    }

    public void onFail() {
        if(iUploadCallback != null) {
            iUploadCallback.onFail();
        }
    }

    /**
     * 批量添加一串追踪数据
     */
    public abstract void onBatchUploadTrackData(List<String> jsonData);

    /**
     * 添加崩溃追踪数据
     */
    public abstract void onUploadCrashInfo(String crashInfo);

    /**
     * 上传追踪数据
     */
    public abstract void onUploadTrackData(Map<String, Object> map);
}
