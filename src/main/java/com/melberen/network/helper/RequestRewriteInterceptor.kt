/*
 * Rewrites each outgoing OkHttp request from control headers before it is sent. It renames
 * CacheControl to Cache-Control, drops the token header when token.tag is "true", and gzips the
 * body when Content-Encoding is gzip. It also turns time.connect, time.read and time.write into
 * per-call timeouts on the chain. In debug mode it records the URL and headers under the requestId
 * header in requestDetails, which the response handlers read and remove through
 * netServer.innerInterceptor.
 */
package com.melberen.network.helper

import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer

/**
 * 对请求进行拦截重写的逻辑
 */
class RequestRewriteInterceptor(
    private val debug: Boolean
) : Interceptor {

    /**
     * debug 模式存储请求的详细信息
     */
    val requestDetails = ConcurrentHashMap<String, String>()

    companion object {
        // use closes the GZIPOutputStream, which writes the gzip trailer before the bytes are
        // taken; the text is encoded as UTF-8.
        private fun String.gzip(): ByteArray {
            val os = ByteArrayOutputStream()
            GZIPOutputStream(os).use { gos ->
                gos.write(this.toByteArray())
            }
            return os.toByteArray()
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var realChain = chain
        val builder = request.newBuilder()

        request.header("CacheControl")?.let {
            // Any existing Cache-Control header is replaced by the CacheControl value.
            builder.removeHeader("Cache-Control").removeHeader("CacheControl").addHeader("Cache-Control", it)
        }
        if ("true".equals(request.header("token.tag"), ignoreCase = true)) {
            // The token.tag marker is always stripped, but the token itself only when the marker
            // is "true" in any letter case.
            builder.removeHeader("token").removeHeader("token.tag")
        } else {
            builder.removeHeader("token.tag")
        }

        val requestBody = request.body
        // The Content-Encoding header is kept, so the server is told the new body is gzip; the
        // content type is carried over unchanged.
        if ("gzip".equals(request.header("Content-Encoding"), ignoreCase = true) && requestBody != null) {
            val buffer = Buffer()
            requestBody.writeTo(buffer)
            val requestData = buffer.readUtf8()
            val gzipBody: RequestBody = requestData.gzip().toRequestBody(requestBody.contentType())
            builder.method(
                request.method,
                gzipBody
            )
        }

        // A missing or non-numeric value gives null, and such a header is neither removed nor
        // applied.
        val connectTimeout = request.header("time.connect")?.toIntOrNull()
        val readTimeout = request.header("time.read")?.toIntOrNull()
        val writeTimeout = request.header("time.write")?.toIntOrNull()

        if (connectTimeout != null) {
            builder.removeHeader("time.connect")
            // Zero or a negative value, such as time.connect "0", strips the header and keeps the
            // client's default timeout.
            if (connectTimeout > 0) {
                realChain = realChain.withConnectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
            }
        }
        if (readTimeout != null) {
            builder.removeHeader("time.read")
            if (readTimeout > 0) {
                realChain = realChain.withReadTimeout(readTimeout, TimeUnit.MILLISECONDS)
            }
        }
        if (writeTimeout != null) {
            builder.removeHeader("time.write")
            if (writeTimeout > 0) {
                realChain = realChain.withWriteTimeout(writeTimeout, TimeUnit.MILLISECONDS)
            }
        }
        if (debug) {
            // Headers are recorded as they were before this rewrite; without a requestId header
            // the entry is stored under "".
            val id = request.header("requestId") ?: ""
            val headerString = StringBuilder().append("url:").append(request.url).append(" headers:[")
            val size = request.headers.size
            if (size > 0) {
                val lastIndex = size - 1
                for (i in 0..lastIndex) {
                    headerString.append(request.headers.name(i)).append(":").append(request.headers.value(i))
                    if (i < lastIndex) {
                        headerString.append(",")
                    }
                }
            }
            headerString.append("]")
            requestDetails[id] = headerString.toString()
        }
        // realChain carries the overridden timeouts into the rest of the chain.
        return realChain.proceed(builder.build())
    }
}
