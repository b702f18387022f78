/*
 * Simulates a weak network for OkHttp calls while enabled is true. When blackList has entries,
 * only a request whose full URL string is a key gets that rule's speed and timeout; other requests
 * pass unchanged. When blackList is empty, every request is throttled with the defaults: kb 1 and
 * no timeout.
 */
package com.melberen.network.monitor.interceptor

import android.os.SystemClock
import com.melberen.network.monitor.ThrottledResponseBody
import com.melberen.network.monitor.model.WeakNetRule
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap

/**
 * 【弱网测试】拦截器：模拟限速与超时
 */
object NetworkStatsInterceptor : Interceptor {

    var enabled = false
    // 按【网络请求地址】配置的黑名单
    val blackList = ConcurrentHashMap<String, WeakNetRule>()

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        return if (enabled) {
            val request = chain.request()
            // The lookup key is request.url.toString(), so it must equal the whole URL, query
            // included, to match.
            if (!blackList.isEmpty()) {
                //配置了黑名单
                blackList[request.url.toString()]?.run {
                    applyThrottle(chain, request, speedKB, timeoutError)
                } ?: chain.proceed(request)
            } else {
                // 黑名单为空，对所有请求生效
                applyThrottle(chain, request)
            }
        } else {
            chain.proceed(chain.request())
        }
    }

    @Throws(IOException::class)
    private fun applyThrottle(chain: Interceptor.Chain, request: Request, kb: Long = 1, timeoutMillis: Long = 0): Response {
        // The timeout path still performs the real request after sleeping. Example: timeoutError
        // 3000 sleeps 3 s, closes the real body and returns code 408 with an empty body and "after
        // 3000 ms" in the message.
        return if (timeoutMillis > 0) {
            // 通过在网络请求前等待来模拟网络超时
            SystemClock.sleep(timeoutMillis)
            // 自定义返回超时
            val response = chain.proceed(request)
            val body = "".toResponseBody(response.body?.contentType())
            response.body?.close()
            return response.newBuilder().code(HttpURLConnection.HTTP_CLIENT_TIMEOUT)
                .body(body).message("failed to connect to ${request.url} after $timeoutMillis ms").build()
        } else {
            val response = chain.proceed(request)
            val body = response.body
            // kb 0 or below, or a missing body, returns the response untouched, so a rule with
            // speedKB 0 and timeoutError 0 has no effect.
            if (kb > 0 && body != null) {
                // 通过返回ThrottledResponseBody，模拟网络返回延迟
                response.newBuilder().body(
                    ThrottledResponseBody(kb * 1024, body)
                ).build()
            } else {
                response
            }
        }
    }

}
