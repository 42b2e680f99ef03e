/*
 * Callback interface telling the caller whether an upload succeeded or failed.
 */
package com.galravex.tracker.interfaces;

public interface IUploadCallback {
    void onSuccess();
    void onFail();
}
