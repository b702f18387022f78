package com.melberen.network.monitor.model

/**
 * 网络请求记录实体类
 */
data class NetRecord(
    //访问网址
    val url: String,
    //访问方式
    val method: String,
    //请求头大小
    val requestHeaderSize: Int,
    //请求体大小
    val requestBodySize: Long,
    //请求开始时间
    val requestTime: Long,
    //响应头大小
    val responseHeaderSize: Int,
    //响应体大小
    val responseBodySize: Long,
    //响应结束时间
    val responseTime: Long,
    //响应码
    val responseCode: Int
)
