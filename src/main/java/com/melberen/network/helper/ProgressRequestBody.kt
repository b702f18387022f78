/*
 * Wraps an OkHttp request body so that bytes written during upload are counted and reported to an
 * optional listener along with the total length. Writes pass through an inner forwarding sink that
 * adds each chunk to a running count. Writes into an in-memory Buffer skip counting and reporting.
 */
package com.melberen.network.helper

import com.melberen.network.common.IUploadProgressListener
import com.melberen.network.util.LogLevel
import com.melberen.network.util.Logger
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import okio.Sink

internal class ProgressRequestBody(val body: RequestBody, private val listener: IUploadProgressListener?) : RequestBody() {
    override fun contentType(): MediaType? {
        return body.contentType()
    }

    override fun contentLength(): Long {
        try {
            val length = body.contentLength()
            if (length != 0L) {
                return length
            }
            Logger.log("network", "file.size is 0", LogLevel.LEVEL_DEBUG)
        } catch (e: Exception) {
            Logger.log("network", e.message ?: "", LogLevel.LEVEL_DEBUG)
        }

        // Returns -1, meaning an unknown length, when the wrapped body reports zero or throws.
        return -1
    }

    override fun writeTo(sink: BufferedSink) {
        if (sink is Buffer) {
            body.writeTo(sink)
        } else {
            val progressSink = ProgressSink(sink)
            val bufferedSink = progressSink.buffer()
            body.writeTo(bufferedSink)
            // Flushing pushes any bytes still held in the buffered wrapper through the counting
            // sink.
            bufferedSink.flush()
        }
    }

    inner class ProgressSink(delegate: Sink) : ForwardingSink(delegate) {
        var bytesWritten: Long = 0

        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)
            bytesWritten += byteCount
            // contentLength() is evaluated again for every chunk, so a zero or failing length logs
            // each time and reports -1 as the total.
            listener?.progress(bytesWritten, contentLength())
        }
    }
}
