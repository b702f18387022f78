/*
 * Gathers shared network helpers: header and log constants, media types, readers for Retrofit
 * response headers, a mapper from any Throwable to a NetError, and Rx retry transformers.
 * handleException is the error path: each exception is matched in branch order and gets one of the
 * NET_ERROR_* codes (or a passed-through code) plus a Chinese message. The Observable and Flowable
 * retry transformers share one private predicate, which logs each retry it accepts through Logger.
 * The file also adds the two monitor interceptors to an OkHttp builder, provides a lazily built
 * 10-thread scheduler, and builds a reflection Type from a reified type.
 */
package com.melberen.network.common

import android.net.ParseException
import com.melberen.network.NetProvider.Companion.NET_ERROR_DATA
import com.melberen.network.NetProvider.Companion.NET_ERROR_HTTP
import com.melberen.network.NetProvider.Companion.NET_ERROR_NETWORK
import com.melberen.network.NetProvider.Companion.NET_ERROR_OTHER
import com.melberen.network.helper.ApiException
import com.melberen.network.monitor.interceptor.HttpMonitorInterceptor
import com.melberen.network.monitor.interceptor.NetworkStatsInterceptor
import com.melberen.network.util.Logger
import com.tencent.mars.xlog.Log
import io.reactivex.FlowableTransformer
import io.reactivex.ObservableTransformer
import io.reactivex.Scheduler
import io.reactivex.exceptions.CompositeException
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import org.json.JSONException
import retrofit2.HttpException
import retrofit2.Response
import java.io.Closeable
import java.io.IOException
import java.lang.reflect.Type
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import java.util.concurrent.Executors
import java.util.concurrent.TimeoutException
import kotlin.reflect.typeOf
import kotlin.reflect.javaType

/**
 *
 *
 * 常用全局变量
 *
 *
 */
const val HEADER_CACHE_CONTROL = "Cache-Control"
const val HEADER_CUSTOM_CACHE_CONTROL = "CacheControl" //自定义信息
const val HEADER_CONTENT_ENCODING = "Content-Encoding"
const val HEADER_TOKEN = "token"
const val HEADER_TOKEN_TAG = "token.tag"
const val HEADER_TIMEOUT_CONNECT = "time.connect"
const val HEADER_TIMEOUT_READ = "time.read"
const val HEADER_TIMEOUT_WRITE = "time.write"
/**
 * This is a whole header line up to the value, so callers append the seconds, e.g.
 * HEADER_CACHE_CONTROL_AGE + 60 gives "Cache-Control: public, max-age=60".
 */
const val HEADER_CACHE_CONTROL_AGE = "Cache-Control: public, max-age="

const val REQUEST_ID_EXCEPTION = "request id invalid"
const val REQUEST_TIME = "time:"
const val REQUEST_ID = "requestId"
const val PARAM_REQUEST = "request ->"
const val PARAM_RESPONSE = "response->"
const val PARAM_ERROR = "error->"

const val PARAM_URL = "url:"
const val PARAM_BODY = "body:"
const val NETWORK_TAG = "network"

/**
 * 网络错误码
 */
private const val NET_UNABLE_RESOLVE_HOST = 400 //当前无网络
/**
 * These codes are only compared against HttpException.code() inside handleException.
 */
private const val NET_UNAUTHORIZED = 401 //未授权的请求
private const val NET_FORBIDDEN = 403 //禁止访问
private const val NET_NOT_FOUND = 404 //服务器地址未找到
private const val NET_REQUEST_TIMEOUT = 408 //请求超时
private const val NET_INTERNAL_SERVER_ERROR = 500 //服务器内部错误
private const val NET_BAD_GATEWAY = 502 //无效的请求
private const val NET_SERVICE_UNAVAILABLE = 503 //服务器挂了
private const val NET_GATEWAY_TIMEOUT = 504 //网关响应超时
private const val NET_HANDLE_ERROR = 417 //接口处理失败

const val NET_ERROR_MSG_CANCEL = "请求取消"
const val NET_ERROR_MSG_DATA_EMPTY = "数据有空"
const val NET_ERROR_MSG_REQUEST_INVALID = "无效的请求"

//--------------------常用获取数据格式：文件、图片、字符串-------------------------------------------
val JSON_TYPE = "application/json; charset=UTF-8".toMediaTypeOrNull()
/**
 * toMediaTypeOrNull yields null for a string it cannot parse, so each of these vals is a nullable
 * MediaType.
 */
val IMAGE_TYPE = "image/jpg; charset=utf-8".toMediaTypeOrNull()
val FORM_TYPE = "multipart/form-data; charset=utf-8".toMediaTypeOrNull()
val STREAM_TYPE = "application/octet-stream; charset=utf-8".toMediaTypeOrNull()

//--------------------- Retrofit http Response扩展------------------------------------------------

/**
 * 获取文件最后修改时间
 */
fun <T> Response<T>.lastModify(): String? = this.headers()["Last-Modified"]

/**
 * 获取文件大小
 */
fun <T> Response<T>.contentLength(): Long {
    // Returns -1 when the header is absent, empty or not a valid Long, e.g. "abc" gives -1 and
    // "1024" gives 1024.
    val contentLength = headers()["Content-Length"]
    if (contentLength.isNullOrEmpty()) return -1L
    try {
        return contentLength.toLong()
    } catch (e: Exception) {
    }
    return -1L
}

/**
 * 获取文件名
 */
fun <T> Response<T>.contentDisposition(): String? {
    val contentDisposition = headers()["Content-Disposition"]
    if (!contentDisposition.isNullOrEmpty()) {
        // The leading greedy .* makes the match use the last "filename=" in the header, and the
        // capture keeps any quotes, e.g. attachment; filename="a.txt" gives "a.txt" with its
        // quotes.
        val regex = ".*filename=(.*)".toRegex(RegexOption.IGNORE_CASE)
        val result = regex.find(contentDisposition)
        return result?.groupValues?.get(1)
    }
    return null
}

/**
 * 关闭数据处理
 */
fun Closeable?.closeQuietly() {
    // A null receiver does nothing, and any Exception thrown by close is swallowed.
    if (this != null) {
        try {
            close()
        } catch (e: Exception) {
        }
    }
}

/**
 * 是否Chunk传输
 */
fun Response<*>.isChunked() = "chunked".equals(headers()["Transfer-Encoding"], true)

/**
 * 是否支持断点续传
 */
fun Response<*>.isSupportRange(): Boolean =
    code() == 206 || !headers()["Content-Range"].isNullOrEmpty()
            || "bytes".equals(headers()["Accept-Ranges"], true)

//---------------------Rx 请求错误处理---------------------------------------------------------------
/**
 *  handleException（通用）
 */
fun handleException(e: Throwable): NetError {

    // Branches are tested in order, so SocketTimeoutException and UnknownHostException (both
    // IOException subclasses) must stay above the IOException branch or they would be reported as
    // IO errors.
    return when (e) {
        is HttpException -> {
            // A 401 returns NET_UNAUTHORIZED itself as the code, not NET_ERROR_HTTP, so callers
            // can tell an auth failure apart from other HTTP errors.
            if (e.code() == NET_UNAUTHORIZED) NetError(
                NET_UNAUTHORIZED, "未授权的请求"
            )
            else {
                val message = when (e.code()) {
                    NET_UNABLE_RESOLVE_HOST -> "当前无网络"
                    NET_FORBIDDEN -> "禁止访问"
                    NET_NOT_FOUND -> "服务器地址未找到"
                    NET_REQUEST_TIMEOUT -> "请求超时"
                    NET_INTERNAL_SERVER_ERROR -> "服务器出错"
                    NET_BAD_GATEWAY -> "无效的请求"
                    NET_SERVICE_UNAVAILABLE -> "服务器不可用"
                    NET_GATEWAY_TIMEOUT -> "网关响应超时"
                    NET_HANDLE_ERROR -> "接口处理失败"
                    else -> "网络错误:${e.code()}"
                }
                // Every non-401 status shares NET_ERROR_HTTP and differs only in message, e.g. a
                // 418 gives NetError(NET_ERROR_HTTP, "网络错误:418").
                NetError(NET_ERROR_HTTP, message)
            }
        }
        is ConnectException,
        is UnknownHostException,
        is SocketException -> NetError(NET_ERROR_NETWORK, "网络异常")

        is SocketTimeoutException,
        is TimeoutException -> NetError(NET_ERROR_NETWORK, "连接超时")

        is JSONException,
        is ParseException -> NetError(NET_ERROR_DATA, "解析错误")

        is IOException -> NetError(NET_ERROR_DATA, "IO异常")
        is NullPointerException -> NetError(NET_ERROR_DATA, "数据有空")
        is ClassCastException -> NetError(NET_ERROR_DATA, "类型转换出错")
        is CertPathValidatorException -> NetError(NET_ERROR_OTHER, "证书路径没找到")
        is ApiException -> {
            //公共错误处理
            Log.printErrStackTrace("network", e, "")
            // A present errorCode is passed through unchanged; the message falls back to the
            // cause's message and then to an empty string.
            val errCode: Int? = e.errorCode
            if (errCode != null) {
                NetError(errCode, e.message ?: e.cause?.message ?: "")
            } else {
                val ex = e.cause ?: e
                // Without an errorCode the result is a fixed -1005, naming the cause's simple
                // class, or the ApiException's own class if there is no cause.
                NetError(-1005, "程序错误:${ex.javaClass.simpleName}")
            }
        }
        is CompositeException -> {
            // Only the first inner exception decides the result, and the remaining ones are
            // ignored.
            val list = e.exceptions
            if (list.isNotEmpty()) {
                when(list[0]) {
                    is SocketException,
                    is UnknownHostException,
                    is SocketTimeoutException -> NetError(NET_ERROR_NETWORK, "网络异常")

                    else -> {
                        NetError(
                            NET_ERROR_OTHER,
                            "未知错误:${list[0].javaClass.simpleName}"
                        )
                    }
                }
            } else {
                NetError(NET_ERROR_OTHER, "未知错误:${e.javaClass.simpleName}")
            }
        }
        else -> {
            // Only this fallback branch and the ApiException branch print a stack trace.
            Log.printErrStackTrace("network", e, "")
            NetError(NET_ERROR_OTHER, "未知错误:${e.javaClass.simpleName}")
        }
    }
}

/**
 * 错误重连
 */
fun <U> retry(
    hint: String,
    retryCount: Int
): ObservableTransformer<U, U> {
    // RxJava passes a 1-based attempt count to the predicate, so the shared retry check below
    // bounds how many times the source is resubscribed.
    return ObservableTransformer { observable ->
        observable.retry { attempt, throwable ->
            retry(hint, retryCount ,attempt, throwable)
        }
    }
}

fun <U> retryFlowable(
    hint: String,
    retryCount: Int
): FlowableTransformer<U, U> {
    // This is the same policy as the Observable variant, applied to a Flowable.
    return FlowableTransformer { observable ->
        observable.retry { attempt, throwable ->
            retry(hint, retryCount, attempt, throwable)
        }
    }
}

private fun retry(hint: String,
                  maxRetryCount: Int,
                  attempt: Int,
                  throwable: Throwable): Boolean {
    // Only the listed exception types are retried; anything else returns false at once without
    // logging, so the error reaches the subscriber. HttpException is retried whatever its status
    // code.
    val msg = when (throwable) {
        is ProtocolException -> {
            "ProtocolException"
        }
        is UnknownHostException -> {
            "UnknownHostException"
        }
        is HttpException -> {
            "HttpException"
        }
        is SocketTimeoutException -> {
            "SocketTimeoutException"
        }
        is ConnectException -> {
            "ConnectException"
        }
        is SocketException -> {
            "SocketException"
        }
        else -> return false
    }

    // With maxRetryCount 3, attempts 1 to 3 return true and attempt 4 returns false, so there are
    // at most three resubscriptions before the error is delivered.
    return if (attempt > maxRetryCount) {
        false
    }else {
        Logger.logRetry(hint, msg, attempt)
        true
    }
}

//---------------------其他工具--------------------------------------------------------------------
fun monitoringHttpInterceptor(builder: OkHttpClient.Builder) {
    // The contains checks keep repeated calls on the same builder from adding an interceptor
    // twice. Both go into the application interceptor list, with the monitor ahead of the stats
    // interceptor.
    val httpInterceptor = HttpMonitorInterceptor
    if (!builder.interceptors().contains(httpInterceptor)) {
        builder.interceptors().add(httpInterceptor)
    }
    val networkStatsInterceptor = NetworkStatsInterceptor
    if (!builder.interceptors().contains(networkStatsInterceptor)) {
        builder.interceptors().add(networkStatsInterceptor)
    }
}

/**
 * The pool is created on first access and shared by every later read, whereas each direct call to
 * ioSchedulerFix10 builds a new 10-thread pool.
 */
val schedulerIoFix10: Scheduler by lazy { ioSchedulerFix10() }

/**
 * IO scheduler over a fixed pool of 10 threads.
 */
fun ioSchedulerFix10(): Scheduler = Schedulers.from(Executors.newFixedThreadPool(10))

/**
 * javaType is experimental, hence the opt-in; the reified T keeps generic arguments, so
 * typeTokenOf<List<String>>() yields a parameterized type rather than a bare List.
 */
@OptIn(ExperimentalStdlibApi::class)
inline fun <reified T> typeTokenOf(): Type = typeOf<T>().javaType
