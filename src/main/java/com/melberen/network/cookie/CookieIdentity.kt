/*
 * Wraps a Cookie so that equality and hashing use only name, domain, path, secure and hostOnly,
 * ignoring value and expiry. Two cookies that differ only in value therefore count as the same
 * entry.
 */
package com.melberen.network.cookie

import okhttp3.Cookie

class CookieIdentity(cookie: Cookie) {

    val cookie: Cookie = cookie

    override fun equals(other: Any?): Boolean {
        if (other is CookieIdentity) {
            return other.cookie.name == cookie.name
                    && other.cookie.domain == cookie.domain
                    && other.cookie.path == cookie.path
                    && other.cookie.secure == cookie.secure
                    && other.cookie.hostOnly == cookie.hostOnly
        } else {
            return false
        }
    }

    override fun hashCode(): Int {
        var hash = 17
        hash = 31 * hash + cookie.name.hashCode()
        hash = 31 * hash + cookie.domain.hashCode()
        hash = 31 * hash + cookie.path.hashCode()
        // True adds 0 and false adds 1, using the same fields as equals so equal identities hash
        // alike.
        hash = 31 * hash + if (cookie.secure) 0 else 1
        hash = 31 * hash + if (cookie.hostOnly) 0 else 1
        return hash
    }

}
