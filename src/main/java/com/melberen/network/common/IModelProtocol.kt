/*
 * Contract each request model fulfils; method defaults to GET, and group and headers default to
 * null.
 */
package com.melberen.network.common

import com.google.gson.Gson

interface IModelProtocol {
    val urlOrPath: String
    val group: String? get() = null

    val method: NetMethod get() = NetMethod.GET
    val headers: NetHeader? get() = null

    val requestId: String

    var retryRequest: Boolean
    var interceptorError: Boolean
    var noToken: Boolean

    var gson: Gson?
    fun setSuccessCode(vararg code: Int)

    val successCode: IntArray?

    var connectTimeOutMillis: Long
    var readTimeoutMills: Long
    var writeTimeoutMills: Long
}
