/*
 * Callback contract for a request keyed by requestId; only onSuccess must be implemented.
 */
package com.melberen.network.common

interface NetResponse<T> {
    fun onStart(requestId: String) {}
    fun onSuccess(requestId: String, code: Int, data: T?, message: String)
    fun onError(requestId: String, code: Int, message: String) {}
    fun onComplete(requestId: String) {}
}
