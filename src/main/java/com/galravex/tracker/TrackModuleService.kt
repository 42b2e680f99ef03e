/*
 * Adapts the performance-monitoring module to TrackModuleInterface by forwarding each call to
 * TrackManager. The class keeps no state of its own.
 */
package com.galravex.tracker

import android.content.Context
import android.util.Log
import com.galravex.lib.authentication.TrackModuleInterface
import com.galravex.lib.constant.SDKConstant
import com.galravex.tracker.bean.TrackOptions
import okhttp3.EventListener

/**
 * 性能监控模块的实现类
 **/
class TrackModuleService : TrackModuleInterface {

    override fun trackModulePreInit() {
        TrackManager.preInit()
    }

    override fun trackModuleInit(context: Context, type: Int, netSampleRate: Int) {
        // Only type 1 turns tracking on with the given sample rate. Any other value, such as 0 or
        // 2, marks the module as lacking permission and logs an error instead.
        if (type == 1) {
            TrackManager.init(netSampleRate)
        } else {
            TrackManager.noPermission()
            Log.e(SDKConstant.SDK_TAG, "应用性能模块没有权限，请联系运营获取权限")
        }
    }

    override fun setTrackOptions(userId: String, serverId: String) {
        TrackManager.setTrackOptions(
            TrackOptions(
                userId,
                serverId
            )
        )
    }

    override fun getOkHttpListener(): EventListener.Factory {
        return TrackManager.getOkHttpListener()
    }

    /**
     * Fully qualified because the library's urlhttp EventListener has the same simple name as the
     * imported OkHttp one.
     */
    override fun getURLHttpListener(): com.galravex.lib.network.urlhttp.EventListener.Factory {
        return TrackManager.getURLHttpListener()
    }
}
