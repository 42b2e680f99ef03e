/*
 * Callback for DeviceIDManager.getOAID, which calls exactly one method.
 */
package com.galravex.lib.oaid;

public interface IGetter {
    void onOAIDGetComplete(String oaid);

    void onOAIDGetError(Exception e);
}
