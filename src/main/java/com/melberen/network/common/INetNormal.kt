/*
 * Supplies shared settings for the network layer; netMonitor does nothing unless an implementation
 * overrides it.
 */
package com.melberen.network.common

import com.google.gson.Gson
import io.reactivex.Observable
import okhttp3.ResponseBody

interface INetNormal {

    val gson: Gson

    fun netMonitor(host: String, path:String, code: Int, message: String, duration: Long, length: Long, exception: Throwable?) {}


    val code: String

    val message: String

    val data: String

    val successCode: String

    /**
     * The default returns netError unchanged; implementations can swap it or return null instead.
     */
    fun error(
        callback: NetResponse<*>?,
        requestId: String,
        netError: NetError?,
        baseUrl: String,
        protocol: IModelProtocol,
        observableNet: Observable<ResponseBody>?,
    ): NetError? {
        return netError
    }
}
