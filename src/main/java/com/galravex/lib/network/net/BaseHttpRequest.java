/*
 * Base for JSON POSTs over OkHttp whose replies are only logged. A subclass supplies base URL,
 * path and reply type, and sendPostJsonRequest joins them and sends the call asynchronously. The
 * caller gets nothing back; the reply type only shapes the logged text.
 */
package com.galravex.lib.network.net;

import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.galravex.lib.constant.SDKConstant;
import com.galravex.lib.network.urlhttp.JsonConverter;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts JSON with OkHttp and reads the reply into setTypeReference()'s type.
 */
public abstract class BaseHttpRequest<T> {

    /**
     * One client for every subclass and call, so its connection pool is shared.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    protected abstract TypeReference setTypeReference();

    protected abstract String setBaseUrl();

    protected abstract String setUrl();

    public void sendPostJsonRequest(Map<String, Object> params) {
        String url = setBaseUrl() + setUrl();
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JsonConverter.objectToJson(params), JSON))
                .build();
        // enqueue returns at once; both callbacks run on OkHttp's own threads.
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(SDKConstant.SDK_TAG, url + " failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    // A failed read and a failed parse both throw IOException and land in the
                    // catch below.
                    T result = JsonConverter.jsonToObject(r.body().string(), setTypeReference().getType());
                    Log.i(SDKConstant.SDK_TAG, url + " answered " + r.code() + ": " + result);
                } catch (IOException e) {
                    Log.e(SDKConstant.SDK_TAG, url + " answered " + response.code() + ", unreadable: " + e);
                }
            }
        });
    }
}
