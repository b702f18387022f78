/*
 * ApiException wraps a failure cause together with an optional numeric error code.
 */
package com.melberen.network.helper

class ApiException(val errorCode: Int?, throwable: Throwable) : RuntimeException(throwable)
