/*
 * Writes cookies to durable storage and deletes them from it, in batches.
 */
package com.melberen.network.cookie

import okhttp3.Cookie

interface CookiePersistor {
    fun saveCookies(cookies: ArrayList<Cookie>)

    fun removeCookies(cookies: ArrayList<Cookie>)
}
