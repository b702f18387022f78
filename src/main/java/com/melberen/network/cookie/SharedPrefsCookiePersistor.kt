/*
 * Stores each cookie in SharedPreferences as a hex string of its Java-serialized
 * SerializableCookie, keyed by scheme, domain, path and name. saveCookies and removeCookies build
 * the key the same way, so a delete finds only a cookie with the same secure flag, domain, path
 * and name. loadCookies decodes every entry in the preferences back into a cookie.
 */
package com.melberen.network.cookie

import android.content.SharedPreferences

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

import okhttp3.Cookie

class SharedPrefsCookiePersistor(preferences: SharedPreferences): CookiePersistor {

    val preferences: SharedPreferences
    private val cookieHolder: SerializableCookie

    init {
        this.preferences = preferences
        this.cookieHolder = SerializableCookie()
    }

    fun loadCookies(): ArrayList<Cookie> {
        val results = ArrayList<Cookie>(preferences.all.size)

        for (entry in preferences.all.entries) {
            // Every stored value must be a String; any other type fails this cast.
            val serializedCookie = entry.value as String

            // hex string back to bytes
            val bytes = ByteArray(serializedCookie.length / 2)
            var i = 0
            while (i < serializedCookie.length) {
                // Two hex digits form one byte: "a3" gives (10 shl 4) + 3 = 163, which toByte
                // turns into -93. The string must have even length, as saveCookies writes it.
                bytes[i / 2] = ((Character.digit(serializedCookie[i], 16) shl 4)
                        + Character.digit(serializedCookie[i + 1], 16)).toByte()
                i += 2
            }
            var holder: SerializableCookie? = null
            ObjectInputStream(ByteArrayInputStream(bytes)).use { ois ->
                holder = ois.readObject() as SerializableCookie
            }

            holder?.cookie?.let {
                results.add(it)
            }
        }

        return results
    }

    @Synchronized
    override fun saveCookies(cookies: ArrayList<Cookie>) {
        val editor = preferences.edit()

        for (cookie in cookies) {
            val scheme = if (cookie.secure) "https" else "http"
            val cookieKey = "$scheme://${cookie.domain}${cookie.path}" +
                    "|${cookie.name}"

            // One holder instance is reused for every cookie, and @Synchronized keeps concurrent
            // saves from swapping it mid-write.
            this.cookieHolder.cookie = cookie

            val outputStream = ByteArrayOutputStream()
            ObjectOutputStream(outputStream).use { objectOutputStream ->
                objectOutputStream.writeObject(this.cookieHolder)
            }

            val bytes = outputStream.toByteArray()

            val HEX_CHARS = "0123456789abcdef".toCharArray()
            val result = CharArray(bytes.size shl 1)
            var bytesIndex = 0
            var resultIndex = 0
            while (bytesIndex < bytes.size) {

                val b = bytes[bytesIndex++].toInt()

                // b is sign-extended, so the mask keeps only bits 4 to 7. Byte -93 is 0xFFFFFFA3;
                // ushr 4 and then and 0x0f gives 0xa, and the low mask gives 3, so "a3" is
                // written.
                result[resultIndex++] = HEX_CHARS[b.ushr(4) and 0x0f]
                result[resultIndex++] = HEX_CHARS[b and 0x0f]
            }

            editor.putString(cookieKey, String(result))
        }

        editor.apply()
    }

    override fun removeCookies(cookies: ArrayList<Cookie>) {
        val editor = preferences.edit()

        for (cookie in cookies) {
            val scheme = if (cookie.secure) "https" else "http"
            val cookieKey = "$scheme://${cookie.domain}${cookie.path}" +
                    "|${cookie.name}"

            editor.remove(cookieKey)
        }

        editor.apply()
    }


}
