/*
 * AbsBaseRequest makes a fresh listener through Factory.create each time it sends, so one instance
 * may keep state for exactly one request.
 */
package com.galravex.lib.network.urlhttp;

import java.io.IOException;
import java.util.Map;

/**
 * Told by AbsBaseRequest about each request it sends: its start, then its end or its failure.
 */
public abstract class EventListener {

    public abstract void requestStart(String url, String method, Map<String, String> headers, String body);

    public abstract void requestEnd(int statusCode, long responseSize, String serverAddress);

    public abstract void requestFailed(IOException e);

    public interface Factory {
        EventListener create();
    }
}
