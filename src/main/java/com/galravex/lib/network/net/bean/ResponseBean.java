/*
 * Envelope every SDK server reply is read into; unknown keys are skipped, and data takes the type
 * argument AbsBaseRequest.onResponse reads it with.
 */
package com.galravex.lib.network.net.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The SDK server's reply; code 0 means success.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseBean<T> {

    public int code;
    public String msg;
    public T data;

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ResponseBean{code=" + code + ", msg='" + msg + "', data=" + data + '}';
    }
}
