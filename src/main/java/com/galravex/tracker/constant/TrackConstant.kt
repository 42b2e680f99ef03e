/*
 * Builds a flat map of fixed identity fields plus live device details and posts it as JSON through
 * LogStackRequest. Each call sends an empty events list, and @JvmStatic lets Java call uploadTrack
 * without the object instance.
 */
package com.galravex.tracker.constant

import com.galravex.lib.SDKContextHolder
import com.galravex.lib.util.deviceutils.SystemInfoUtils
import com.galravex.lib.util.deviceutils.SystemManager
import com.galravex.tracker.request.LogStackRequest

public object TrackConstant {

    @JvmStatic
    fun uploadTrack() {
        val map = HashMap<String, Any>()
        map["events"] = ArrayList<String>()
        map["product"] = "sdk"
        map["channel"] = "1000"
        map["ver"] = "1.0.2"
        map["sid"] = "1000"
        map["uid"] = "1000"
        map["ct"] = "android"
        // Brand and model are joined by a colon, giving a value like Brand:Model.
        map["device"] = "${SystemManager.getDeviceBrand()}:${SystemManager.getSystemModel()}"
        map["di"] = SystemInfoUtils.getDeviceId(SDKContextHolder.getContext())
        map["os"] = SystemManager.getSystemVersion()
        map["lang"] = SystemManager.getSystemLanguage()
        LogStackRequest().sendPostJsonRequest(map)
    }

}
