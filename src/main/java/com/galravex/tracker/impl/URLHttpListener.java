/*
 * Adapts AbsBaseRequest's listener calls into OKHttpListener.report, so requests from both clients
 * produce the same event. What requestStart records stays in fields until requestEnd or
 * requestFailed, and AbsBaseRequest calls one of these once per request.
 */
package com.galravex.tracker.impl;

import com.galravex.lib.network.urlhttp.EventListener;

import java.io.IOException;
import java.util.Map;

/**
 * Watches one request of the SDK's URL-connection client and reports it like OKHttpListener.
 */
public class URLHttpListener extends EventListener {

    private static final EventListener.Factory FACTORY = URLHttpListener::new;

    private long mStartTime;
    private String mUrl;
    private String mMethod;
    private String mRequestHeader;
    private String mRequestBody;

    public static EventListener.Factory get() {
        return FACTORY;
    }

    @Override
    public void requestStart(String url, String method, Map<String, String> headers, String body) {
        mStartTime = System.currentTimeMillis();
        mUrl = url;
        mMethod = method;
        // Headers are flattened to "Name: value" lines, e.g. "Content-Type: application/json\n",
        // matching OkHttp's header text.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            sb.append(header.getKey()).append(": ").append(header.getValue()).append('\n');
        }
        mRequestHeader = sb.toString();
        mRequestBody = body;
    }

    @Override
    public void requestEnd(int statusCode, long responseSize, String serverAddress) {
        OKHttpListener.report(mUrl, mMethod, statusCode, System.currentTimeMillis() - mStartTime, serverAddress,
                responseSize, mRequestHeader, mRequestBody);
    }

    @Override
    public void requestFailed(IOException e) {
        // No reply arrived, so status and size are 0 and the server address is empty.
        OKHttpListener.report(mUrl, mMethod, 0, System.currentTimeMillis() - mStartTime, "",
                0, mRequestHeader, mRequestBody);
    }
}
