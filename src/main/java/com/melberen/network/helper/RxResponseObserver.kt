/*
 * Observes a single ResponseBody from an RxJava source and reports the outcome to a NetResponse
 * callback. onSubscribe registers the disposable with RequestRegistry and fires onStart. onNext
 * parses code, message and data the same way CallResponseHandler does, then calls onSuccess or
 * hands a NetError or wrapped failure to onError. onError maps the throwable, lets
 * normalImpl.error intercept it when enabled, calls callback.onError and then onComplete.
 * onComplete, guarded by the completed flag, reports to normalImpl.netMonitor once, calls
 * callback.onComplete unless a retry is flagged, and clears the registry and requestDetails
 * entries.
 */
package com.melberen.network.helper

import android.net.Uri
import com.google.gson.Gson
import com.melberen.network.common.INetNormal
import com.melberen.network.common.IModelProtocol
import com.melberen.network.common.NetError
import com.melberen.network.common.NetResponse
import com.melberen.network.common.handleException
import com.melberen.network.server.NetServer
import com.melberen.network.util.LogLevel
import com.melberen.network.util.Logger
import com.tencent.mars.xlog.Log
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.HttpException

class RxResponseObserver<T>(
    private val protocol: IModelProtocol,
    private val netServer: NetServer,
    private val callback: NetResponse<T>?,
    private val normalImpl: INetNormal,
    private val startTime: Long,
    private val sourceObservable: Observable<ResponseBody>?
) : Observer<ResponseBody> {
    //=================质量反馈===========
    private val gson: Gson = protocol.gson ?: normalImpl.gson
    private val host: String
    private val path: String
    private var costTime: Long = -1
    private var bodyLength: Long = -1
    private var code = -1
    private var message = ""
    private var error: Throwable? = null
    /**
     * Limits onComplete to one run, since onNext and onError both call it and the source may call
     * it as well.
     */
    private var completed = false

    private var requestLogPending = true
    //===================================

    /**
     * 当前请求需要的数据类型
     */
    private val responseType: Type? = netServer.resolveResponseType(callback)

    init {
        var host = ""
        var path = ""
        try {
            val parsedUri = if (protocol.urlOrPath.startsWith("http")) {
                Uri.parse(protocol.urlOrPath)
            } else {
                Uri.parse(netServer.baseUrl + protocol.urlOrPath)
            }
            host = parsedUri.host ?: ""
            path = parsedUri.path ?: ""
        } catch (ignore: Exception) {
            // Ignore parsing errors - fallback to defaults
        }
        this.host = host
        this.path = path
        // With a null responseType every data node becomes null in onNext, so the problem is
        // logged here once per observer.
        if (callback != null && responseType == null) {
            Logger.log(
                "network",
                "error-> url:${protocol.urlOrPath},requestId ${protocol.requestId},  type is null",
                LogLevel.LEVEL_ERROR
            )
        }
    }

    override fun onSubscribe(disposable: Disposable) {
        RequestRegistry.track(protocol.requestId, null, disposable, callback)
        // A retried request clears the flag and skips onStart, so the callback sees only one start
        // per logical request.
        if (protocol.retryRequest) {
            protocol.retryRequest = false
        } else {
            callback?.onStart(protocol.requestId)
        }
    }

    override fun onError(throwable: Throwable) {
        // Measure the cost only if no response has been received yet
        if (costTime == -1L) {
            costTime = System.currentTimeMillis() - startTime
        }
        // A NetError here comes from onNext's business-code branch, which already set code and
        // message from the body and logged the response, so it is passed on as is.
        var error: NetError? = if (throwable is NetError) {
            // true则是服务器返回来的错误码等信息
            throwable
        } else {
            val netError = handleException(throwable)
            when (throwable) {
                is HttpException -> {
                    // For HTTP failures the raw status code is kept for netMonitor, rather than
                    // the mapped code.
                    this.code = throwable.code()
                    this.message = throwable.message ?: netError.message
                }

                else -> {
                    this.code = netError.code
                    this.message = netError.message
                }
            }
            logNetwork(true, netError.message)
            netError
        }
        try {
            // 拦截器
            if (protocol.interceptorError) {
                // The interceptor may replace the error or return null; a null result suppresses
                // callback.onError.
                error = normalImpl.error(
                    callback, protocol.requestId,
                    error, netServer.baseUrl, protocol, sourceObservable
                )
            }

            error?.let { callback?.onError(protocol.requestId, it.code, it.message) }

        } catch (throwable: Throwable) {
            // Failures from the interceptor or the callback are not rethrown; they are kept for
            // netMonitor and written to the xlog.
            this.error = throwable
            Log.printErrStackTrace("network", throwable, "")
        } finally {
            // The finally block makes completion and cleanup run even when the callback throws.
            onComplete()
        }
    }

    override fun onComplete() {
        if (completed) return
        completed = true
        normalImpl.netMonitor(host, path, this.code, this.message, costTime, bodyLength, this.error)
        try {
            // The flag is checked at completion time, so a retry flagged by now skips onComplete
            // while the finally block still clears the entries.
            if (!protocol.retryRequest) {
                callback?.onComplete(protocol.requestId)
            }
        } finally {
            RequestRegistry.pendingDisposables.remove(protocol.requestId)
            // Removes details that were never logged, as happens when logging is disabled.
            netServer.innerInterceptor.requestDetails.remove(protocol.requestId)
        }
    }

    override fun onNext(responseBody: ResponseBody) {
        this.costTime = System.currentTimeMillis() - startTime
        // This is -1 when the length is unknown, and is replaced below by the length of the text.
        this.bodyLength = responseBody.contentLength()
        var data: T? = null
        var code = 0
        var message = ""
        var hasSetNormalResult = false
        try {
            val bodyString = responseBody.string()
            if (bodyLength <= 0L) {
                bodyLength = bodyString.length.toLong()
            }
            logNetwork(false, bodyString)
            val jsonObject = JSONObject(bodyString)
            // A missing or non-numeric code throws here; the catch hands it to onError and
            // returns, so nothing is delivered twice.
            code = jsonObject.getInt(normalImpl.code)
            message = jsonObject.optString(normalImpl.message)
            val dataJsonObject = jsonObject.opt(normalImpl.data)?.takeIf { it != JSONObject.NULL }
            val dataStringValue = dataJsonObject?.toString()
            val isDataEmpty = dataStringValue.isNullOrEmpty()
            // Type  数据的处理逻辑, 上层写的回参数据进行处理,如果你写的String则直接返回String的形式,不经过gson转换,如果你写的是Any类型,则直接给你返回响应的原数据
            data = if (isDataEmpty) {
                null
            } else {
                if (responseType == null) {
                    null
                } else {
                    when (responseType) {
                        String::class.java -> {
                            dataStringValue as T
                        }

                        Any::class.java -> {
                            // With type Any and a non-empty data node, any code counts as success:
                            // code 500 still reaches onSuccess with the whole body text. With
                            // empty data the flag stays false and the normal code check applies.
                            hasSetNormalResult = true
                            bodyString as T
                        }

                        else -> {
                            gson.fromJson(dataStringValue, responseType)
                        }
                    }
                }
            }

            this.code = code
            this.message = message
        } catch (throwable: Throwable) {
            onError(throwable)
            return
        }

        try {
            // Codes are compared as strings. Unlike CallResponseHandler, an empty
            // normalImpl.successCode matches no code here, so a code of 0 would then pass only
            // through protocol.successCode.
            val currentSuccessCode = code.toString()
            // 正常结果
            if (currentSuccessCode == normalImpl.successCode ||
                hasSetNormalResult
            ) {
                callback?.onSuccess(protocol.requestId, code, data, message)
            }
            else {
                if (protocol.successCode?.contains(code) == true) {
                    callback?.onSuccess(protocol.requestId, code, data, message)
                } else {
                    // 错误数据最终回调给上层,同意还是拦截器里面进行处理
                    throw NetError(code, message)
                }
            }
        } catch (e: Throwable) {
            // Exceptions other than NetError, such as one thrown inside onSuccess, are recorded
            // for netMonitor and wrapped in ApiException before going to onError.
            val throwable: Throwable
            if (e is NetError) {
                // true说明是业务错误码
                throwable = e
            } else {
                // false 说明是数据问题
                this.error = e
                throwable = ApiException(null, e)
            }
            // Returning here skips the onComplete call below, since onError has already run it.
            onError(throwable)
            return
        }

        onComplete()
    }

    /**
     * Logs the same way as CallResponseHandler: the request line is printed once ahead of the
     * first response, and its stored details are removed.
     */
    private fun logNetwork(hasError: Boolean, body: String?) {
        if (!netServer.enableLog) {
            return
        }
        if (requestLogPending) {
            val headerString = netServer.innerInterceptor.requestDetails.remove(protocol.requestId)
            Logger.log(
                "network",
                "request -> requestId ${protocol.requestId}" +
                        ", time:${
                            try {
                                SimpleDateFormat("HH:mm:ss.SSS", Locale.CHINA).format(Date(startTime))
                            } catch (ignore: Exception) {
                                ""
                            }
                        }" +
                        ", $headerString" +
                        ", body:${gson.toJson(protocol)}", LogLevel.LEVEL_DEBUG
            )
        }
        if (hasError) {
            Logger.log(
                "network",
                "error-> url:${protocol.urlOrPath},requestId ${protocol.requestId}, $body",
                LogLevel.LEVEL_ERROR
            )
        } else {
            requestLogPending = false
            Logger.log(
                "network",
                "response-> requestId ${protocol.requestId}, body:$body",
                LogLevel.LEVEL_DEBUG
            )
        }
    }
}
