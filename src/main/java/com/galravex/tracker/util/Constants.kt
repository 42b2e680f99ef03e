/*
 * Groups shared constants for performance reporting: an init-status enum whose numeric values run
 * from 0 to 3, the first HTTP status code counted as abnormal, the parameter keys used in upload
 * payloads, and the values that go under the event_type key.
 */
package com.galravex.tracker.util

/**
 * 全局常量的定义
 *
 */
object Constants {

    /**
     * 性能监控上报接口: 初始化状态的定义
     */
    enum class InitStatus(val value: Int) {
        UNKNOWN(0),//未初始化
        NO_PERMISSION(1),//没有权限
        HAS_PERMISSION(2),//有权限
        DONE(3)//动态初始化完成
    }

    /**
     * 异常的请求, 开始的返回码: 404
     */
    const val ABNORMAL_REQUEST_START_STATUS_CODE = 404


    /**
     * Each value is the literal field name, so editing one renames that field wherever its key is
     * used.
     */
    const val HTTP_PARAMS_KEY_APP_PACKAGE = "app_package"
    const val HTTP_PARAMS_KEY_APP_ID = "appid"
    const val HTTP_PARAMS_KEY_APP_VER = "app_ver"
    const val HTTP_PARAMS_KEY_CHANNEL = "channel"
    const val HTTP_PARAMS_KEY_SDK_VER = "sdk_ver"
    const val HTTP_PARAMS_KEY_SERVER_ID = "server_id"
    const val HTTP_PARAMS_KEY_URL = "url"
    const val HTTP_PARAMS_KEY_METHOD = "method"
    const val HTTP_PARAMS_KEY_RESPONSE_TIME = "response_time"
    const val HTTP_PARAMS_KEY_SERVICE_IP = "service_ip"
    const val HTTP_PARAMS_KEY_USE_TIME = "use_time"
    const val HTTP_PARAMS_KEY_RESPONSE_SIZE = "response_size"
    const val HTTP_PARAMS_KEY_STATUS_CODE = "status_code"
    const val HTTP_PARAMS_KEY_USER_ID = "user_id"
    const val HTTP_PARAMS_KEY_REQUEST_HEADER = "request_header"
    const val HTTP_PARAMS_KEY_REQUEST_BODY = "request_body"
    const val HTTP_PARAMS_KEY_MODULE = "module"

    const val HTTP_PARAMS_KEY_EVENT_CONTENT = "event_content" //Crash堆栈等
    const val HTTP_PARAMS_KEY_EVENT_TYPE = "event_type" //anr,java_crash,native_crash,http_request
    const val HTTP_PARAMS_KEY_DEVICE = "device"
    const val HTTP_PARAMS_KEY_IS_FRONT = "is_front"

    /**
     * These are the values paired with HTTP_PARAMS_KEY_EVENT_TYPE, one for each reported event
     * category.
     */
    const val EVENT_TYPE_ANR = "anr"
    const val EVENT_TYPE_JAVA_CRASH = "java_crash"
    const val EVENT_TYPE_NATIVE_CRASH = "native_crash"
    const val EVENT_TYPE_HTTP_REQUEST = "http_request"
}
