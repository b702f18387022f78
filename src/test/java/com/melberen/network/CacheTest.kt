/*
 * Checks NetProvider's three cache-aware request modes against a MockWebServer, plus a
 * DiskLruCache round trip in a temporary folder. The request tests call the provider twice in
 * sequence and count server hits to tell cached answers from network ones. The disk test builds
 * entries by hand through the cache's public members, closes it, and reopens it with readJournal
 * then processJournal.
 */
package com.melberen.network

import com.melberen.network.cache.DiskLruCache
import com.melberen.network.common.ModelNetList
import com.melberen.network.common.ModelNetMap
import com.melberen.network.common.NetMethod
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CacheTest {
    private val server = MockWebServer().apply { start() }

    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun tearDown() = server.shutdown()

    private fun model() = ModelNetMap("cached", method = NetMethod.GET).putParam("page", 1)

    /** Makes the same cached request twice, one after the other, and returns both callbacks. */
    private fun twice(request: (NetProvider, StringCallback) -> String): List<StringCallback> {
        val provider = initProvider(server)
        // Each call waits for its callback to complete before the next call starts, so the second
        // call begins only after the first has finished.
        return List(2) { StringCallback().also { request(provider, it); awaitMain { it.recorder.completed } } }
    }

    @Test
    fun localFirstAnswersFromCacheOnSecondCall() {
        server.enqueue(envelope(200, "\"net\""))
        val (first, second) = twice { provider, callback -> provider.requestLocalFirst(model(), callback) }

        assertEquals(listOf("start", "success:200:net:ok", "complete"), first.recorder.events)
        assertEquals(first.recorder.events, second.recorder.events)
        // Only one response was queued and only one reached the server, so the second answer came
        // from the cache.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun localOrRemoteAnswersFromCacheOnSecondCall() {
        server.enqueue(envelope(200, "\"net\""))
        val (_, second) = twice { provider, callback ->
            provider.requestLocalOrRemote(ModelNetList("cachedList").addMap(mapOf("a" to 1)), callback)
        }

        assertEquals(listOf("start", "success:200:net:ok", "complete"), second.recorder.events)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun localAndRemoteDeliversCacheThenNetwork() {
        server.enqueue(envelope(200, "\"old\""))
        server.enqueue(envelope(200, "\"new\""))
        val (first, second) = twice { provider, callback -> provider.requestLocalAndRemote(model(), callback) }
        // The second callback receives the cached value and then the network value, so the test
        // waits until both have arrived.
        awaitMain { second.recorder.data.size == 2 }

        assertEquals(listOf("old"), first.recorder.data)
        assertEquals(listOf("old", "new"), second.recorder.data)
        assertEquals(2, server.requestCount)
    }

    @Test
    fun diskLruCacheEntriesSurviveReopening() {
        val dir = folder.newFolder()
        // There is no journal to read yet, so rebuildJournal writes a header-only journal and
        // opens the writer.
        val cache = DiskLruCache(dir, 3).apply { rebuildJournal() }
        val entry = cache.Entry("k1")
        cache.lruEntries["k1"] = entry
        val editor = cache.Editor(entry)
        // Editor.complete throws IllegalStateException unless the entry's currentEditor is that
        // same editor, so the link is set by hand.
        entry.currentEditor = editor
        editor.newFile().writeText("value")
        editor.commit()
        val aborted = cache.Entry("k2")
        cache.lruEntries["k2"] = aborted
        // k2 was never readable and has no dirty file, so aborting removes it from lruEntries and
        // appends a REMOVE line for it.
        cache.Editor(aborted).also { aborted.currentEditor = it }.abort()
        cache.close()

        // Replaying the journal gives CLEAN k1, which makes k1 readable, and REMOVE k2, which
        // drops k2; no editor is left open, so processJournal removes nothing.
        val reopened = DiskLruCache(dir, 3).apply { readJournal(); processJournal() }
        assertEquals(setOf("k1"), reopened.lruEntries.keys)
        val read = reopened.lruEntries.getValue("k1")
        assertTrue(read.readable)
        assertEquals("value", DiskLruCache.Snapshot(read.files).files[0].readText())
        reopened.close()
        // another app version does not read this journal
        val other = runCatching { DiskLruCache(dir, 4).readJournal() }
        assertTrue(other.isFailure)
    }
}
