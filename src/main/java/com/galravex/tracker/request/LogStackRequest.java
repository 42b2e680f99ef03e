/*
 * Defines the stack-log upload request by giving BaseHttpRequest the Jackson type token for
 * ResponseBean, the tracking base URL and a fixed path.
 */
package com.galravex.tracker.request;

import com.fasterxml.jackson.core.type.TypeReference;
import com.galravex.lib.network.net.BaseHttpRequest;
import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.network.net.bean.ResponseBean;

public class LogStackRequest extends BaseHttpRequest<ResponseBean> {

    @Override
    protected TypeReference setTypeReference() {
        // The anonymous subclass keeps the generic ResponseBean type available for
        // deserialization.
        return new TypeReference<ResponseBean>() {
        };
    }

    @Override
    protected String setBaseUrl() {
        return HttpConstant.trackUrl;
    }

    @Override
    protected String setUrl() {
        return "/track/android";
    }
}
