/*
 * Holds a response's code, nullable data and message; isSuccess starts true.
 */
package com.melberen.network.common

/**
 *
 * 按照code,data,message格式返回的数据
 *
 */
data class NetData<T>(val code: Int, val data: T?, val message: String = "") {
    var isSuccess: Boolean = true
}
