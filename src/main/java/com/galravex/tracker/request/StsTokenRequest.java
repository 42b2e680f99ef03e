/*
 * Describes the STS token request for AbsBaseRequest: the appraisal service base URL plus the
 * fixed path constant.
 */
package com.galravex.tracker.request;

import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.network.urlhttp.helper.AbsBaseRequest;

public class StsTokenRequest extends AbsBaseRequest {
    public static final String path = "/api/v1/app/stsToken";

    @Override
    public String setBaseUrl() {
        return HttpConstant.appraisalUrl;
    }

    @Override
    public String setUrl() {
        return path;
    }
}
