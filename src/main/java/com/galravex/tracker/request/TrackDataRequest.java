/*
 * Describes the tracking-data request for AbsBaseRequest, pointing it at the tracking base URL.
 */
package com.galravex.tracker.request;

import com.galravex.lib.constant.SDKConstant;
import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.network.urlhttp.helper.AbsBaseRequest;

public class TrackDataRequest extends AbsBaseRequest {

    /**
     * Built once at class initialization by inserting the SDK's logstore name into the shard path.
     */
    public static final String path = "/logstores/" + SDKConstant.INSTANCE.getALIYUN_LOGSTORE_APM() + "/shards/lb";

    @Override
    public String setBaseUrl() {
        return HttpConstant.trackUrl;
    }

    @Override
    public String setUrl() {
        return path;
    }
}
