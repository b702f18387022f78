/*
 * Tests PersistentCookieJar, built from a CookieCache and a SharedPreferences persistor, through
 * real requests to a MockWebServer and through direct calls from several threads. send queues a
 * response with the given Set-Cookie headers, runs one synchronous request with the jar and
 * returns the cookies that request carried. Each call therefore shows what earlier responses left
 * in the jar. Both tests use the same "cookies" preferences file.
 */
package com.melberen.network

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.melberen.network.common.ModelNetMap
import com.melberen.network.cookie.CookieCache
import com.melberen.network.cookie.PersistentCookieJar
import com.melberen.network.cookie.SharedPrefsCookiePersistor
import okhttp3.Cookie
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class CookieTest {
    private val server = MockWebServer().apply { start() }
    private val prefs = application().getSharedPreferences("cookies", Context.MODE_PRIVATE)

    @After
    fun tearDown() = server.shutdown()

    /** Makes one request through a provider using [jar] and returns the cookies it sent. */
    private fun send(jar: PersistentCookieJar, vararg setCookies: String): Set<String> {
        server.enqueue(envelope(200, null).apply { setCookies.forEach { addHeader("Set-Cookie", it) } })
        initProvider(server) { cookieJar = jar }.execute(ModelNetMap("c"), object : TypeToken<String>() {})
        // Pairs in the Cookie header are joined by "; ", so splitting gives one "name=value" per
        // cookie; a missing header gives an empty set.
        return server.takeRequest().getHeader("Cookie")?.split("; ")?.toSet() ?: emptySet()
    }

    @Test
    fun cookiesPersistAcrossJarsAndExpiredOnesAreDropped() {
        val jar = PersistentCookieJar(CookieCache(), SharedPrefsCookiePersistor(prefs))
        assertEquals(emptySet<String>(), send(jar, "a=1; Max-Age=3600", "s=session"))
        // a=3 has the same name as a=1, so it replaces it, as the next send shows.
        assertEquals(setOf("a=1", "s=session"), send(jar, "a=3; Max-Age=3600"))
        assertEquals(setOf("a=3", "s=session"), send(jar))

        // A fresh jar over the same preferences holds only cookies that were persisted: a=3 has a
        // Max-Age and s is a session cookie, so only a=3 is sent. The Max-Age=0 reply then expires
        // a, which leaves the jar and the preferences empty.
        val reopened = PersistentCookieJar(CookieCache(), SharedPrefsCookiePersistor(prefs))
        assertEquals(setOf("a=3"), send(reopened, "a=4; Max-Age=0"))
        assertEquals(emptySet<String>(), send(reopened))
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun jarTakesCookiesFromManyThreadsAtOnce() {
        val jar = PersistentCookieJar(CookieCache(), SharedPrefsCookiePersistor(prefs))
        val url = server.url("/")
        val failures = CopyOnWriteArrayList<Throwable>()
        val threads = List(4) { t ->
            Thread {
                // Every thread saves 500 cookies with names no other thread uses, between loads,
                // so 4 × 500 = 2000 cookies must remain if no concurrent save is lost.
                runCatching { repeat(500) { i -> jar.saveFromResponse(url, listOf(Cookie.parse(url, "c$t-$i=v")!!)); jar.loadForRequest(url) } }
                    .onFailure { failures += it }
            }
        }
        threads.forEach { it.start() }
        threads.forEach { it.join() }

        assertEquals(emptyList<Throwable>(), failures)
        assertEquals(2000, jar.loadForRequest(url).size)
    }
}
