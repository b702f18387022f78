/*
 * Turns a Retrofit Response<ResponseBody> into NetData<R> synchronously, or throws a NetError.
 * parseResponse reads the body text and pulls out the code, message and data nodes, whose key
 * names come from normalImpl. It then converts the data node according to responseType. The host
 * and path parsed once in init, plus the costTime, bodyLength, code, message and error fields that
 * parseResponse fills, are all passed to normalImpl.netMonitor. A server code outside the accepted
 * set becomes a thrown NetError, which normalImpl.error may replace first when
 * protocol.interceptorError is set.
 */
package com.melberen.network.helper

import android.net.Uri
import com.google.gson.Gson
import com.melberen.network.NetProvider
import com.melberen.network.common.INetNormal
import com.melberen.network.common.IModelProtocol
import com.melberen.network.common.NetData
import com.melberen.network.common.NetError
import com.melberen.network.common.handleException
import com.melberen.network.server.NetServer
import com.melberen.network.util.LogLevel
import com.melberen.network.util.Logger
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Response

class CallResponseHandler(
    private val protocol: IModelProtocol,
    private val netServer: NetServer,
    private val responseType: Type,
    private val normalImpl: INetNormal,
    private val startTime: Long
) {
    //=================质量反馈===========
    private val gson: Gson = protocol.gson ?: normalImpl.gson
    /**
     * Host and path are used only by netMonitor; they stay empty when the URL cannot be parsed.
     */
    private val host: String
    private val path: String
    /**
     * -1 marks a value not measured yet; code and message are overwritten from the body or from
     * the error before netMonitor runs.
     */
    private var costTime: Long = -1
    private var bodyLength: Long = -1
    private var code = -1
    private var message = ""
    private var error: Throwable? = null

    /**
     * Cleared once a response body is logged, so the request line is printed at most once ahead of
     * it.
     */
    private var requestLogPending = true
    //===================================

    init {
        var host = ""
        var path = ""
        try {
            // An absolute URL is parsed as given, while a relative path is appended to
            // netServer.baseUrl first.
            val parsedUri = if (protocol.urlOrPath.startsWith("http")) {
                Uri.parse(protocol.urlOrPath)
            } else {
                Uri.parse(netServer.baseUrl + protocol.urlOrPath)
            }

            host = parsedUri.host ?: ""
            path = parsedUri.path ?: ""
        } catch (throwable: Exception) {
            // Ignore parsing errors — fallback to defaults
        }

        this.host = host
        this.path = path
    }

    fun <R> parseResponse(response: Response<ResponseBody>): NetData<R> {
        RequestRegistry.pendingCalls.remove(protocol.requestId)

        // The time is taken before the body is read, so costTime excludes body reading and
        // parsing.
        this.costTime = System.currentTimeMillis() - startTime

        var netData: NetData<R>? = null
        var error: NetError? = null
        if (response.isSuccessful) {
            val body = response.body()
            body?.let {
                try {
                    // contentLength is -1 when the length is unknown, as with chunked responses;
                    // the fallback below then uses the character count of the text, so "{}" gives
                    // 2.
                    bodyLength = it.contentLength()
                    val bodyString = it.string()
                    if (bodyLength <= 0L) {
                        bodyLength = bodyString.length.toLong()
                    }
                    logNetwork(
                        false,
                        bodyString
                    )
                    val jsonObject = JSONObject(bodyString)
                    // getInt throws when the code key is missing or not a number; the catch below
                    // turns that, like any parse failure, into a NetError and leaves netData null.
                    val code = jsonObject.getInt(normalImpl.code)
                    val message = jsonObject.optString(normalImpl.message)

                    // opt yields null for a missing key and JSONObject.NULL for an explicit null;
                    // both end up as a null jsonString.
                    val nodeDataObject = jsonObject.opt(normalImpl.data)?.takeIf { it != JSONObject.NULL }
                    val jsonString = nodeDataObject?.toString()
                    // A missing, JSON null or empty data node gives null for every type. Any returns
                    // the whole body text and String returns the raw data node, both without Gson.
                    val realData: R? = when {
                        jsonString.isNullOrEmpty() -> null
                        responseType == Any::class.java -> bodyString as R
                        responseType == String::class.java -> jsonString as R
                        else -> gson.fromJson(jsonString, responseType)
                    }
                    this.code = code
                    this.message = message

                    // netData is set only when parsing has finished, so a null netData later
                    // always means error was set.
                    netData = NetData(code, realData, message)
                } catch (throwable: Throwable) {
                    this.error = throwable
                    error = handleException(throwable)
                }
            } ?: let {
                // A successful status with no body is reported as NET_ERROR_DATA.
                error = NetError(NetProvider.NET_ERROR_DATA, "数据有空")
            }
        } else {
            // Non-2xx statuses are wrapped in HttpException so that handleException maps them like
            // any other thrown failure.
            error = handleException(HttpException(response))
        }
        // On failure the error's code and message replace whatever the body gave, so netMonitor
        // sees the mapped values.
        error?.let {
            this.code = it.code
            this.message = it.message
        }

        // Runs before the success check, so a business error code is reported with the server's
        // code and a null error.
        normalImpl.netMonitor(host, path, this.code, this.message, costTime, bodyLength, this.error)
        netData?.let {
            // An empty normalImpl.successCode accepts every code. Otherwise codes are compared as
            // strings: with successCode "0", a body code 0 returns the data, while 1001 returns it
            // only when protocol.successCode lists 1001, and otherwise throws NetError(1001,
            // message).
            return if (normalImpl.successCode.isNotEmpty() && normalImpl.successCode != it.code.toString()) {
                if (protocol.successCode?.contains(it.code) == true) it else {
                    var currentError: NetError? = NetError(it.code, it.message)
                    if (protocol.interceptorError) {
                        currentError = normalImpl.error(
                            null,
                            protocol.requestId,
                            currentError,
                            netServer.baseUrl,
                            protocol,
                            null
                        )
                    }
                    throw currentError!!
                }
            } else it
        } ?: let {
            // Every branch that leaves netData null also sets error, so this cannot be null here.
            val effectivelyNonNull = error!!
            // Only transport and parse failures are logged here; business codes thrown above were
            // already logged as a normal response.
            logNetwork(true, effectivelyNonNull.message)
            var currentError: NetError? = effectivelyNonNull
            if (protocol.interceptorError) {
                currentError = normalImpl.error(
                    null,
                    protocol.requestId,
                    currentError,
                    netServer.baseUrl,
                    protocol,
                    null
                )
            }
            throw currentError!!
        }
    }

    /**
     * Prints the stored request details once, ahead of the first logged response, and removes them
     * from the interceptor's map. An error line does not clear requestLogPending, so a later call
     * would print the request again.
     */
    private fun logNetwork(hasError: Boolean, body: String?) {
        if (!netServer.enableLog) {
            return
        }
        if (requestLogPending) {
            // remove yields null when nothing was stored, as when the interceptor is not in debug
            // mode, and "null" is then printed.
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
