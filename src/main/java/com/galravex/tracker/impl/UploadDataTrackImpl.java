/*
 * Turns tracked events into flat string-to-string logs and posts them to the log service as one
 * PutLogs log group, signed with the STS credentials held in SDKConstant. Each upload entry point
 * builds its logs through toLog. send then wraps the logs, serializes the group once, and signs
 * the MD5, date and headers of that exact body, so the signed bytes and the posted bytes come from
 * the same string. A 200 reply calls onSuccess; any other status calls onFail, and a 401 also
 * starts a new STS token request through ReportDataManager.
 */
package com.galravex.tracker.impl;

import com.galravex.lib.constant.SDKConstant;
import com.galravex.lib.network.urlhttp.JsonConverter;
import com.galravex.tracker.ReportDataManager;
import com.galravex.tracker.interfaces.UploadDataTrack;
import com.galravex.tracker.request.TrackDataRequest;
import com.galravex.tracker.util.TrackLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sends events to the log service as one signed PutLogs log group, with the STS token's keys.
 */
public class UploadDataTrackImpl extends UploadDataTrack {

    private static final String CONTENT_TYPE = "application/json";

    /**
     * The whole batch becomes one log group, so one request and one signature. If any string fails
     * to parse, toLog throws before send, and nothing of the batch goes out.
     */
    @Override
    public void onBatchUploadTrackData(List<String> jsonData) {
        List<Map<String, String>> logs = new ArrayList<>();
        for (String json : jsonData) {
            logs.add(toLog(json));
        }
        send(logs);
    }

    /**
     * The crash text goes through the same JSON parse as a queued event, so it must be a JSON
     * object; it is sent as a group of one.
     */
    @Override
    public void onUploadCrashInfo(String crashInfo) {
        send(Collections.singletonList(toLog(crashInfo)));
    }

    @Override
    public void onUploadTrackData(Map<String, Object> map) {
        send(Collections.singletonList(toLog(map)));
    }

    private Map<String, String> toLog(String json) {
        try {
            return toLog(JsonConverter.<Map<String, Object>>jsonToObject(json, Map.class));
        } catch (IOException e) {
            throw new IllegalArgumentException("not an event: " + json, e);
        }
    }

    /**
     * Every value as text; a nested map or list as its JSON.
     */
    private Map<String, String> toLog(Map<String, Object> map) {
        // The LinkedHashMap keeps the event's key order in the log. A null value becomes the text
        // "null" through String.valueOf.
        Map<String, String> log = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            // Example: {"a":1,"b":{"c":2}} gives a as "1" and b as the JSON text of {"c":2}, so
            // nested data survives as one string field.
            log.put(entry.getKey(), value instanceof Map || value instanceof Collection
                    ? JsonConverter.objectToJson(value) : String.valueOf(value));
        }
        return log;
    }

    private void send(List<Map<String, String>> logs) {
        Map<String, Object> logGroup = new LinkedHashMap<>();
        logGroup.put("__topic__", "");
        logGroup.put("__source__", "");
        logGroup.put("__logs__", logs);
        // The body is serialized once here. Its MD5, its byte size and the posted text must all
        // come from this one string, or the receiver's signature check fails.
        String body = JsonConverter.objectToJson(logGroup);
        // Size is counted in UTF-8 bytes, not characters, so a three-byte character adds 3 to
        // x-log-bodyrawsize.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);

        TrackDataRequest request = new TrackDataRequest() {
            @Override
            protected void onResponse(int statusCode, String reply) {
                if (statusCode == 200) {
                    onSuccess();
                    return;
                }
                TrackLog.e("上报失败: " + statusCode + " " + reply);
                onFail();
                if (statusCode == 401) {
                    // The token was refused or has expired: fetch a new one without reporting that request.
                    ReportDataManager.get().mIsRefreshToken = true;
                    ReportDataManager.get().startStsTokenRequest();
                }
            }
        };
        try {
            String md5 = toHex(MessageDigest.getInstance("MD5").digest(bytes));
            String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
            // The TreeMap yields header names in ascending order, which the canonical header block
            // needs; all the names are already lowercase.
            Map<String, String> signedHeaders = new TreeMap<>();
            signedHeaders.put("x-acs-security-token", SDKConstant.INSTANCE.getALIYUN_SECURITY_TOKEN());
            signedHeaders.put("x-log-apiversion", "0.6.0");
            signedHeaders.put("x-log-bodyrawsize", String.valueOf(bytes.length));
            signedHeaders.put("x-log-signaturemethod", "hmac-sha1");

            StringBuilder toSign = new StringBuilder("POST\n" + md5 + "\n" + CONTENT_TYPE + "\n" + date + "\n");
            for (Map.Entry<String, String> header : signedHeaders.entrySet()) {
                toSign.append(header.getKey()).append(':').append(header.getValue()).append('\n');
            }
            // What setUrl returns is the signed resource, so it has to match the path the request
            // is posted to.
            toSign.append(request.setUrl());
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SDKConstant.INSTANCE.getALIYUN_ACCESS_KEY_SECRET()
                    .getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String signature = Base64.getEncoder().encodeToString(
                    mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));

            // The headers sent are exactly the ones signed. Any added x-log- or x-acs- header must
            // also go into signedHeaders, since the receiver rebuilds the string to sign from the
            // headers it gets.
            request.addHeader("Content-Type", CONTENT_TYPE);
            request.addHeader("Content-MD5", md5);
            request.addHeader("Date", date);
            for (Map.Entry<String, String> header : signedHeaders.entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }
            request.addHeader("Authorization", "LOG " + SDKConstant.INSTANCE.getALIYUN_ACCESS_KEY_ID() + ":" + signature);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        request.sendPostJsonRequest(body);
    }

    /**
     * Two uppercase hex digits per byte, with negative bytes as unsigned: byte -1 becomes "FF" and
     * byte 10 becomes "0A".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
