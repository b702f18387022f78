/*
 * Describes one GET download: the source, the file name and folder to save to, and the request
 * settings IModelProtocol requires, with zero timeouts and error interception on.
 */
package com.melberen.network.common

import com.google.gson.Gson
import java.util.UUID

data class DownloadProtocol(
    @Transient
    override val urlOrPath: String,
    @Transient
    override val group: String? = null,
    @Transient
    override val headers: NetHeader? = null,
    @Transient
    val saveName: String,
    @Transient
    val savePath: String
) : IModelProtocol {
    @Transient
    override val method = NetMethod.GET

    /**
     * Built as the group, a colon, then a random UUID; for example, a null or empty group gives an
     * id that starts with the bare colon.
     */
    @Transient
    override val requestId = if (group.isNullOrEmpty()) ":" + UUID.randomUUID() else "$group:${UUID.randomUUID()}"

    @Transient
    override var interceptorError = true

    @Transient
    override var retryRequest = false

    @Transient
    override var noToken = false

    @Transient
    override var gson: Gson? = null

    @Transient
    override var connectTimeOutMillis = 0.toLong()

    @Transient
    override var readTimeoutMills = 0.toLong()

    @Transient
    override var writeTimeoutMills = 0.toLong()

    @Transient
    @Suppress("PropertyName")
    private var _successCode: IntArray? = null

    var maxThread = 3

    var supportBreakpoint = true

    override fun setSuccessCode(vararg code: Int) {
        this._successCode = code
    }

    override val successCode: IntArray?
        get() = _successCode
}
