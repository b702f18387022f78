/*
 * Holds the network setup for one base URL and builds its HTTP stack as soon as it is constructed.
 * Builder collects the base URL, common headers, log flag, setting listener and optional cookie
 * jar, and build() passes itself to the private constructor. The constructor copies those values,
 * then builds one OkHttpClient and a Retrofit on top of it, so Builder changes made after build()
 * reach neither. Retrofit decodes with the setting listener's Gson when one is given, otherwise
 * with a new Gson.
 */
package com.melberen.network

import com.google.gson.Gson
import com.melberen.network.common.INetSettingListener
import com.melberen.network.common.monitoringHttpInterceptor
import com.melberen.network.helper.RequestRewriteInterceptor
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 接口模型：一个服务地址的网络配置，由 [Builder] 创建后交给 NetProvider.init
 */
class NetApi private constructor(val builder: Builder) {

    val baseUrl: String = builder.baseUrl

    /**
     * 通用请求头
     */
    val headers: Map<String, Any>? = builder.headers

    val enableLog: Boolean = builder.enableLog

    /**
     * The rewrite interceptor gets the log flag at construction and is the first interceptor added
     * to the client.
     */
    val netInnerInterceptor = RequestRewriteInterceptor(enableLog)

    val client: OkHttpClient = OkHttpClient.Builder().also {
        it.addInterceptor(netInnerInterceptor)
        monitoringHttpInterceptor(it)
        // Without a jar the client keeps OkHttp's default, which stores and sends no cookies.
        builder.cookieJar?.let { jar -> it.cookieJar(jar) }
    }.build()

    /**
     * Calls run asynchronously on OkHttp's threads, since nothing in the library calls subscribeOn.
     */
    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(builder.settingListener?.netNormalImpl?.gson ?: Gson()))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
        .build()

    /**
     * Each setter returns the builder through apply so calls chain; the properties are also public
     * vars, which the tests set directly.
     */
    class Builder(val baseUrl: String) {
        var headers: Map<String, Any>? = null
        var enableLog = false
        var settingListener: INetSettingListener? = null
        var cookieJar: CookieJar? = null

        fun headers(headers: Map<String, Any>) = apply { this.headers = headers }

        fun enableLog(enable: Boolean) = apply { this.enableLog = enable }

        fun settingListener(listener: INetSettingListener) = apply { this.settingListener = listener }

        fun cookieJar(cookieJar: CookieJar) = apply { this.cookieJar = cookieJar }

        fun build() = NetApi(this)
    }
}
