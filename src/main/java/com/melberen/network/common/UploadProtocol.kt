/*
 * Describes a POST upload request that carries a part body, a file name, extra parts in partMap
 * and an optional progress listener, with the method fixed to POST. Each instance draws its own
 * random requestId, prefixed by group when one is given. The companion builds a RequestBody from
 * an in-memory byte array, which is one way to supply partBody.
 */
package com.melberen.network.common

import com.google.gson.Gson

import java.io.ByteArrayInputStream
import java.util.UUID

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink
import okio.Source
import okio.source

data class UploadProtocol(@Transient override val urlOrPath: String,
                          @Transient override val group: String? = null,
                          @Transient override val headers: NetHeader? = null,
                          @Transient val partBody: RequestBody,
                          @Transient val fileName: String) : IModelProtocol {

    @Transient
    override val method: NetMethod = NetMethod.POST
    @Transient
    override val requestId: String = if (group.isNullOrEmpty())  ":${UUID.randomUUID()}" else "$group:${UUID.randomUUID()}"
    @Transient
    override var interceptorError: Boolean = true
    @Transient
    override var retryRequest: Boolean = false
    @Transient
    override var noToken: Boolean = false
    @Transient
    override var gson: Gson? = null
    @Transient
    override var connectTimeOutMillis: Long = 0
    @Transient
    override var readTimeoutMills: Long = 0
    @Transient
    override var writeTimeoutMills: Long = 0

    override fun setSuccessCode(vararg code: Int) {
        _successCode = code
    }

    /**
     * Stays null until setSuccessCode is called, which stores the vararg array as passed.
     */
    override val successCode: IntArray?
        get() = _successCode

    @Transient
    @Suppress("PropertyName")
    private var _successCode: IntArray? = null

    var partMap: MutableMap<String, RequestBody> = HashMap()
    var dispositionName: String = "file"
    var progressListener: IUploadProgressListener? = null

    companion object {
        fun createStreamRequestBody(content: ByteArray): RequestBody {
            return object : RequestBody() {
                override fun contentType(): MediaType? {
                    return STREAM_TYPE
                }

                override fun contentLength(): Long {
                    return content.size.toLong()
                }

                /**
                 * Opens a fresh source over the array on each call, so the same body can be
                 * written more than once.
                 */
                override fun writeTo(sink: BufferedSink) {
                    var source: Source? = null
                    try {
                        source = ByteArrayInputStream(content).source()
                        sink.writeAll(source)
                    } finally {
                        source.closeQuietly()
                    }

                }
            }
        }
    }

}
