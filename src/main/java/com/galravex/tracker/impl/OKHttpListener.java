/*
 * Collects timing, server IP, headers, body and status from OkHttp's events for one call. When the
 * call ends or fails, it turns them into a Constants.EVENT_TYPE_HTTP_REQUEST map for
 * ReportDataManager. The factory builds a new listener per call, so the fields belong to that call
 * only. A field keeps its start value, "" or 0, when its event never fires, as on an early
 * failure. URLHttpListener reuses the static report, so both clients send the same keys.
 */
package com.galravex.tracker.impl;

import com.galravex.tracker.ReportDataManager;
import com.galravex.tracker.util.Constants;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * Watches one OkHttp call and reports it as an http_request event when it ends or fails.
 */
public class OKHttpListener extends EventListener {

    private static final EventListener.Factory FACTORY = call -> new OKHttpListener();

    private long mStartTime;
    private String mServiceIp = "";
    private String mRequestHeader = "";
    private String mRequestBody = "";
    private int mStatusCode;
    private long mResponseSize;

    public static EventListener.Factory get() {
        return FACTORY;
    }

    @Override
    public void callStart(Call call) {
        mStartTime = System.currentTimeMillis();
        RequestBody body = call.request().body();
        // A one-shot or duplex body can't be read a second time without taking it from the call.
        if (body != null && !body.isOneShot() && !body.isDuplex()) {
            try {
                Buffer buffer = new Buffer();
                body.writeTo(buffer);
                // The body is copied into a separate Buffer, so the call still sends its own; e.g.
                // Example's {"app":"example"} is kept as is.
                mRequestBody = buffer.readUtf8();
            } catch (IOException e) {
                mRequestBody = "";
            }
        }
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        mServiceIp = connection.route().socketAddress().getAddress().getHostAddress();
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        // OkHttp's header text, one "name: value" line per header; URLHttpListener builds the same
        // layout for its client.
        mRequestHeader = request.headers().toString();
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        // Overwritten on each response, so the latest response's code is the one kept.
        mStatusCode = response.code();
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        mResponseSize = byteCount;
    }

    /**
     * OkHttp ends each call with exactly one of callEnd or callFailed, so each call is reported
     * once.
     */
    @Override
    public void callEnd(Call call) {
        report(call);
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        report(call);
    }

    private void report(Call call) {
        // Time runs from callStart to the end event, so it covers connecting, sending and reading
        // the body.
        report(call.request().url().toString(), call.request().method(), mStatusCode,
                System.currentTimeMillis() - mStartTime, mServiceIp, mResponseSize, mRequestHeader, mRequestBody);
    }

    /**
     * Hands one request to ReportDataManager unless its filter says skip.
     */
    static void report(String url, String method, int statusCode, long responseTime, String serviceIp,
                       long responseSize, String requestHeader, String requestBody) {
        // A true result drops the request before any map is built.
        if (ReportDataManager.get().reportFilter(url)) {
            return;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(Constants.HTTP_PARAMS_KEY_URL, url);
        map.put(Constants.HTTP_PARAMS_KEY_METHOD, method);
        map.put(Constants.HTTP_PARAMS_KEY_STATUS_CODE, statusCode);
        map.put(Constants.HTTP_PARAMS_KEY_RESPONSE_TIME, responseTime);
        map.put(Constants.HTTP_PARAMS_KEY_SERVICE_IP, serviceIp);
        map.put(Constants.HTTP_PARAMS_KEY_RESPONSE_SIZE, responseSize);
        map.put(Constants.HTTP_PARAMS_KEY_REQUEST_HEADER, requestHeader);
        map.put(Constants.HTTP_PARAMS_KEY_REQUEST_BODY, requestBody);
        ReportDataManager.get().toTrackUpload(Constants.EVENT_TYPE_HTTP_REQUEST, map);
    }
}
