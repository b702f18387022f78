/*
 * OkHttp CookieJar that fills its cache from storage at construction and adds every response
 * cookie to the cache, but persists only the persistent ones. On each request it drops expired
 * cookies from both the cache and storage, then returns the cookies that match the URL. Both
 * callbacks are synchronized on the jar.
 */
package com.melberen.network.cookie

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class PersistentCookieJar(cache: CookieCache, persistor: SharedPrefsCookiePersistor) : CookieJar {

    val cache: CookieCollection
    val persistor: CookiePersistor

    init {
        this.cache = cache
        this.persistor = persistor
        // Calls the constructor parameter, whose concrete type offers loadCookies; the
        // CookiePersistor interface lacks that method.
        this.cache.addAll(persistor.loadCookies())
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cache.addAll(cookies)
        persistor.saveCookies(cookies.filter { it.persistent }.toCollection(ArrayList<Cookie>()))
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val expiredCookies = mutableListOf<Cookie>()
        val validCookies = mutableListOf<Cookie>()

        val allCookies = cache.iterator()
        while (allCookies.hasNext()) {
            val element = allCookies.next()
            if (element.expiresAt < System.currentTimeMillis()) {
                expiredCookies.add(element)
                allCookies.remove()
            } else if (element.matches(url)) {
                validCookies.add(element)
            }
        }

        persistor.removeCookies(expiredCookies.toCollection(ArrayList<Cookie>()))
        return validCookies
    }
}
