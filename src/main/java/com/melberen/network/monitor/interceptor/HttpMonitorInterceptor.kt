/*
 * Measures each OkHttp exchange and stores it in SQLite, but only while enabled is true. intercept
 * hands every call to proceedAndRecord. That method times the call, sizes the request and response
 * headers and bodies, and packs the numbers into a NetRecord. The record is not written on the
 * calling thread: a Runnable that calls insertRecord is put on TaskQueue. The table is reached
 * through the lazily opened database, built from NetServer.application.
 */
package com.melberen.network.monitor.interceptor

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.melberen.network.monitor.RecordDbHelper
import com.melberen.network.monitor.TaskQueue
import com.melberen.network.monitor.model.NetRecord
import com.melberen.network.server.NetServer
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * 自定义Interceptor，记录网络请求的大小、时间等数据
 */
object HttpMonitorInterceptor : Interceptor {

    /**
     * Computed on first use. If NetServer.application is null at that moment, the null is cached
     * by lazy, and every later insert is skipped through the safe call.
     */
    private val database: SQLiteDatabase? by lazy {
        NetServer.application?.let { RecordDbHelper(it).writableDatabase }
    }

    // 监控开关
    var enabled = false

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        return proceedAndRecord(chain)
    }

    @Throws(IOException::class)
    fun proceedAndRecord(chain: Interceptor.Chain): Response {
        // When disabled, the request passes straight through with no timing, sizing or record.
        if (!enabled) {
            return chain.proceed(chain.request())
        }
        // requestTime is read before proceed, so the duration covers the whole downstream chain
        // and the network.
        val request = chain.request()
        //请求开始时间（ms）
        val requestTime: Long = System.currentTimeMillis()
        // 执行请求
        val response: Response = chain.proceed(request)
        //请求的body长度
        val requestBodySize = request.body?.contentLength() ?: 0L
        //请求的header长度
        val requestHeaderSize = request.headers.toString().toByteArray().size
        //响应的body长度
        var responseBodySize: Long = 0
        // For a chunked body, contentLength() is -1. Example: a 5000-byte chunked body is pulled
        // fully into the source buffer, and buffer.size gives 5000. The bytes stay buffered for
        // the caller to read, and responseTime then includes the full download.
        response.body?.apply {
            responseBodySize = if (contentLength() != -1L) {
                contentLength()
            } else {
                // 长度未知时，把全部数据读入Buffer中再取其大小
                source().run {
                    request(Long.MAX_VALUE)
                    buffer.size
                }
            }
        }
        //响应的header长度
        val responseHeaderSize = response.headers.toString().toByteArray().size
        // 响应结束时间（ms）
        val responseTime = System.currentTimeMillis()
        // 记录本次请求数据到NetRecord
        val record = NetRecord(request.url.toString(), request.method, requestHeaderSize, requestBodySize, requestTime, responseHeaderSize, responseBodySize, responseTime, response.code)
        // Queued rather than run here, so the SQLite insert does not happen on the thread that
        // made the request.
        val recordTask = Runnable {
            // 插入SQLite数据库
            insertRecord(record)
        }
        // 只有任务线程存在且未停止时才加入队列
        val worker = TaskQueue.worker
        // With no worker, or a stop requested, the record is dropped silently and the response is
        // still returned.
        if (worker != null && !worker.stopRequested) {
            TaskQueue.taskQueue.put(recordTask)
        }
        return response
    }

    /**
     * 记录抓包数据到sqlite中
     */
    private fun insertRecord(record: NetRecord) {
        // Keys must match the net_record column names. The time column is the insert moment,
        // separate from requestTime and responseTime.
        val values = ContentValues()
        values.put("url", record.url)
        values.put("method", record.method)
        values.put("request_header_size", record.requestHeaderSize)
        values.put("request_body_size", record.requestBodySize)
        values.put("request_time", record.requestTime)
        values.put("response_header_size", record.responseHeaderSize)
        values.put("response_body_size", record.responseBodySize)
        values.put("response_time", record.responseTime)
        values.put("response_code", record.responseCode)
        values.put("time", System.currentTimeMillis())
        database?.insert("net_record", null, values)
    }
}
