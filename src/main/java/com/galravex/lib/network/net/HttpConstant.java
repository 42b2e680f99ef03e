/*
 * Static strings the host assigns before starting the module; each stays "" until written, as
 * Example does for the URLs and package name.
 */
package com.galravex.lib.network.net;

/**
 * Set by the host at start; trackUrl is replaced by the log service's address once the STS token
 * arrives.
 */
public class HttpConstant {

    public static String appraisalUrl = "";

    public static String trackUrl = "";

    public static String SDK_PACK_NAME = "";

    public static String IMEI = "";
}
