/*
 * Makes an OkHttp Cookie Java-serializable through custom writeObject and readObject methods,
 * because the cookie field itself is transient. readObject must read the fields in exactly the
 * order writeObject writes them.
 */
package com.melberen.network.cookie

import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

import okhttp3.Cookie

class SerializableCookie : Serializable {

    @Transient
    var cookie: Cookie? = null

    /**
     * Writes the cookie's fields; an expiry of -1 marks a session cookie.
     */
    @Throws(IOException::class)
    private fun writeObject(out: ObjectOutputStream) {
        // The cookie must be set before serializing; a null cookie throws here.
        val cookie = this.cookie!!
        out.writeObject(cookie.name)
        out.writeObject(cookie.value)
        out.writeLong(if (cookie.persistent) cookie.expiresAt else -1L)
        out.writeObject(cookie.domain)
        out.writeObject(cookie.path)
        out.writeBoolean(cookie.secure)
        out.writeBoolean(cookie.httpOnly)
        out.writeBoolean(cookie.hostOnly)
    }

    @Throws(IOException::class, ClassNotFoundException::class)
    private fun readObject(input: ObjectInputStream) {
        val builder = Cookie.Builder()
            .name(input.readObject() as String)
            .value(input.readObject() as String)
        // A value of -1 marks a session cookie, so expiresAt is left at the builder's default.
        val expiresAt = input.readLong()
        if (expiresAt != -1L) {
            builder.expiresAt(expiresAt)
        }
        // The domain is held until the last flag is read, because hostOnly decides which builder
        // method applies it.
        val domain = input.readObject() as String
        builder.path(input.readObject() as String)
        if (input.readBoolean()) builder.secure()
        if (input.readBoolean()) builder.httpOnly()
        // hostOnly cookies match only their own host; the others match subdomains too
        if (input.readBoolean()) builder.hostOnlyDomain(domain) else builder.domain(domain)
        cookie = builder.build()
    }
}
