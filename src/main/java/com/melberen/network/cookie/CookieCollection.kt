/*
 * Mutable, iterable cookie store that accepts a batch of cookies.
 */
package com.melberen.network.cookie

import okhttp3.Cookie

interface CookieCollection : MutableIterable<Cookie> {
    fun addAll(cookies: Collection<Cookie>)
}
