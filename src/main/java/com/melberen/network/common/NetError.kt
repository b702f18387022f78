/*
 * Carries a numeric error code and message as a throwable value.
 */
package com.melberen.network.common

data class NetError(val code: Int, override val message: String = "") : Throwable(message = message)
