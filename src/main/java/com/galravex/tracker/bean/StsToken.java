/*
 * Holds the credential and log-destination fields of the token response; @JsonKey maps the
 * capitalized keys and logstore onto fields, while project and endpoint carry no annotation.
 * startStsTokenRequest copies every field except expiration into SDKConstant.
 */
package com.galravex.tracker.bean;

import com.galravex.lib.network.urlhttp.annotation.JsonKey;

public class StsToken {

    @JsonKey("SecurityToken")
    public String securityToken;
    @JsonKey("AccessKeyId")
    public String accessKeyId;
    @JsonKey("AccessKeySecret")
    public String accessKeySecret;
    @JsonKey("Expiration")
    public String expiration;
    public String project;
    @JsonKey("logstore")
    public String logStore;
    public String endpoint;

    @Override
    public String toString() {
        return "StsToken{" +
                "securityToken='" + securityToken + '\'' +
                ", accessKeyId='" + accessKeyId + '\'' +
                ", accessKeySecret='" + accessKeySecret + '\'' +
                ", expiration='" + expiration + '\'' +
                ", project='" + project + '\'' +
                ", logStore='" + logStore + '\'' +
                ", endpoint='" + endpoint + '\'' +
                '}';
    }
}
