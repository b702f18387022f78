/*
 * Keeps cookies in memory, keyed by CookieIdentity, so a newly received cookie replaces the stored
 * one with the same name, domain, path, secure and hostOnly flags.
 */
package com.melberen.network.cookie

import okhttp3.Cookie

class CookieCache : CookieCollection {

    @JvmField
    val cookies: HashSet<CookieIdentity> = HashSet()

    fun getCookies(): HashSet<CookieIdentity> {
        return cookies
    }

    override fun addAll(cookies: Collection<Cookie>) {
        val listIdentity = cookies.map { CookieIdentity(cookie = it) }

        // replace any stored cookie with the same identity
        listIdentity.forEach {
            // HashSet.add keeps an equal element already in the set, so the old entry is removed
            // first to let the new value and expiry win.
            this.cookies.remove(it)
            this.cookies.add(it)
        }
    }

    override fun iterator(): MutableIterator<Cookie> {
        return CookieIterator()
    }

    inner class  CookieIterator : MutableIterator<Cookie> {

        val delegate: MutableIterator<CookieIdentity>

        init {
            delegate = getCookies().iterator()
        }

        override fun hasNext(): Boolean {
            return delegate.hasNext()
        }

        override fun remove() {
            // Deletes from the backing set, which is how loadForRequest evicts expired cookies.
            delegate.remove()
        }

        override fun next(): Cookie {
            return delegate.next().cookie
        }

    }
}
