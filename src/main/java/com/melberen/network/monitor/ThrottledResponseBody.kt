/*
 * Wraps a response body so its bytes are read through a ThrottledSource, which caps reading at
 * roughly limit bytes per second. Content type and length pass through unchanged.
 */
package com.melberen.network.monitor

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.BufferedSource
import okio.buffer

internal class ThrottledResponseBody(val limit: Long, val body: ResponseBody) : ResponseBody() {
    private var bufferedSource: BufferedSource? = null

    override fun contentType(): MediaType? {
        return body.contentType()
    }

    override fun contentLength(): Long {
        return body.contentLength()
    }

    override fun source(): BufferedSource {
        if (bufferedSource == null) {
            bufferedSource = ThrottledSource(body.source(), this).buffer()
        }

        return bufferedSource!!
    }
}
