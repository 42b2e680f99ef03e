/*
 * Process-wide settings held in a Kotlin object, so Java reaches them through INSTANCE, as Example
 * does with setSDK_APP_ID. SDK_TAG is the log tag BaseHttpRequest and AbsBaseRequest use.
 */
package com.galravex.lib.constant

/**
 * SDK 全局常量: the host sets the app id and channel; the token fields come from the STS token.
 */
object SDKConstant {

    const val SDK_TAG = "SDK_Log"

    var SDK_APP_ID: String = ""

    /**
     * "" when the app has no channel.
     */
    var SDK_CHANNEL: String = ""

    /**
     * A field missing from the token reply arrives as null.
     */
    var ALIYUN_ACCESS_KEY_ID: String? = null
    var ALIYUN_ACCESS_KEY_SECRET: String? = null
    var ALIYUN_SECURITY_TOKEN: String? = null
    var ALIYUN_PROJECT: String? = null
    var ALIYUN_ENDPOINT: String? = null
    var ALIYUN_LOGSTORE_APM: String? = null
}
