/*
 * Reads the "status_code" entry from a response-style map.
 */
package com.galravex.tracker.util;

import java.util.Map;

public class TrackUtil {

    public static int getStatusCodeFromMap(Map<String, Object> map) {
        // Stays 0 for a null or empty map, a missing key, or any non-Integer value.
        int statusCode = 0;
        if (map != null && !map.isEmpty()) {
            Object statusCodeObj = map.get("status_code");
            if (statusCodeObj instanceof Integer) {
                statusCode = (int) statusCodeObj;
            }
        }
        return statusCode;
    }
}
