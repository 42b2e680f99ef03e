/*
 * Example calls pre-init and options before init, and installs both listener factories before any
 * request is sent, so even early requests reach a listener.
 */
package com.galravex.lib.authentication

import android.content.Context
import okhttp3.EventListener

/**
 * 性能监控模块的接口, SDK 通过它加载模块
 **/
interface TrackModuleInterface {

    fun trackModulePreInit()

    fun trackModuleInit(context: Context, type: Int, netSampleRate: Int)

    fun setTrackOptions(userId: String, serverId: String)

    fun getOkHttpListener(): EventListener.Factory

    fun getURLHttpListener(): com.galravex.lib.network.urlhttp.EventListener.Factory
}
