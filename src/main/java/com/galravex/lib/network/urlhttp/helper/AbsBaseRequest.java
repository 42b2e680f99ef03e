/*
 * Sends JSON POSTs over HttpURLConnection on a shared thread pool and turns each reply into a
 * ResponseBean for the instance's CallBack. sendPostJsonRequest builds the body and the listener
 * on the caller's thread. post then runs on a pool thread: it reports the start, sends headers and
 * body, reads the reply, reports end or failure and hands the text to onResponse. The callback
 * therefore runs on a pool thread. The listener factory is static, so one setEventListenerFactory
 * call covers every instance.
 */
package com.galravex.lib.network.urlhttp.helper;

import android.util.Log;

import com.galravex.lib.constant.SDKConstant;
import com.galravex.lib.network.net.bean.ResponseBean;
import com.galravex.lib.network.urlhttp.EventListener;
import com.galravex.lib.network.urlhttp.JsonConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's URL-connection client: posts JSON off the main thread and reports each request to a
 * listener from the factory the host installs.
 */
public abstract class AbsBaseRequest {

    /**
     * Threads are made on demand and reused when idle, with no upper bound, so each send starts at
     * once.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Applied to connecting and to reading separately, so one request can take about 20 s before
     * it fails.
     */
    private static final int TIMEOUT_MS = 10000;

    private static EventListener.Factory mEventListenerFactory;

    /**
     * Insertion-ordered, and the same map object is handed to the listener's requestStart.
     */
    private final Map<String, String> mHeaders = new LinkedHashMap<>();
    private CallBack mCallBack;

    public abstract String setBaseUrl();

    public abstract String setUrl();

    /**
     * Null stops the reports.
     */
    public static void setEventListenerFactory(EventListener.Factory factory) {
        mEventListenerFactory = factory;
    }

    public void setCallBack(CallBack callBack) {
        mCallBack = callBack;
    }

    public void addHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    public void sendPostJsonRequest(Map<String, Object> params) {
        sendPostJsonRequest(JsonConverter.objectToJson(params));
    }

    public void sendPostJsonRequest(String json) {
        if (!mHeaders.containsKey("Content-Type")) {
            addHeader("Content-Type", "application/json");
        }
        // Read into a local once, and the listener is made on the caller's thread, so a factory
        // set later doesn't affect this request; null means no reports.
        EventListener.Factory factory = mEventListenerFactory;
        EventListener listener = factory != null ? factory.create() : null;
        EXECUTOR.execute(() -> post(setBaseUrl() + setUrl(), json, listener));
    }

    private void post(String url, String json, EventListener listener) {
        if (listener != null) {
            // Reported before connecting, so the listener's timing covers connecting, sending and
            // reading.
            listener.requestStart(url, "POST", mHeaders, json);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Closing the output stream finishes the body before getResponseCode waits for the
            // status.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int statusCode = connection.getResponseCode();
            // getInputStream throws at 400 and above, so the error stream is read there, e.g. for
            // a 404; it can be null, which gives an empty reply.
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] reply = in == null ? new byte[0] : readAll(in);
            if (listener != null) {
                listener.requestEnd(statusCode, reply.length,
                        InetAddress.getByName(connection.getURL().getHost()).getHostAddress());
            }
            onResponse(statusCode, new String(reply, StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(SDKConstant.SDK_TAG, url + " failed: " + e);
            if (listener != null) {
                listener.requestFailed(e);
            }
            onResponse(0, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the reply into the callback's type argument: onRequestSuccess for HTTP 200 with code 0,
     * else onRequestDefeat with what came back (null when nothing could be read). statusCode is 0
     * when no reply came.
     */
    @SuppressWarnings("unchecked")
    protected void onResponse(int statusCode, String reply) {
        if (mCallBack == null) {
            return;
        }
        ResponseBean result = null;
        try {
            // The type comes from the callback's generic superclass, so the callback must be a
            // subclass that names its type argument, e.g. new CallBack<ResponseBean<X>>() {}.
            Type type = ((ParameterizedType) mCallBack.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            result = reply == null ? null : JsonConverter.jsonToObject(reply, type);
        } catch (IOException e) {
            Log.e(SDKConstant.SDK_TAG, setUrl() + " reply unreadable: " + e);
        }
        // E.g. HTTP 200 with {"code":0} succeeds, while HTTP 200 with {"code":5}, or HTTP 500 with
        // any body, goes to onRequestDefeat with whatever was parsed.
        if (statusCode == 200 && result != null && result.code == 0) {
            mCallBack.onRequestSuccess(result);
        } else {
            mCallBack.onRequestDefeat(result);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = input.read(buffer); n != -1; n = input.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Both methods do nothing by default, so a subclass overrides the ones it needs;
     * onRequestSuccess gets the whole parsed bean, not only its data.
     */
    public static class CallBack<T> {

        public void onRequestSuccess(T result) {
        }

        public void onRequestDefeat(ResponseBean result) {
        }
    }
}
