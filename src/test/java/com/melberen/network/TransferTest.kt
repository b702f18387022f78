/*
 * Tests NetProvider uploads and downloads against a MockWebServer under Robolectric. The tests
 * cover a multipart upload with progress, a segmented download served by Range requests, a
 * streamed download without range support, the error codes for empty, duplicate, missing and
 * cancelled downloads, and the TmpFileIndex and ensureFile helpers. Each test first queues or
 * dispatches server answers, then builds the main provider with initProvider and starts transfers.
 * It pumps the main looper with awaitMain, because callbacks arrive there. Finally it checks the
 * Recorder events and the requests the server received.
 */
package com.melberen.network

import com.melberen.network.common.DownloadProtocol
import com.melberen.network.common.DownloadStatus
import com.melberen.network.common.IUploadProgressListener
import com.melberen.network.common.UploadProtocol
import com.melberen.network.download.TmpFileIndex
import com.melberen.network.util.ensureFile
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.buffer
import okio.sink
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class TransferTest {
    private val server = MockWebServer()

    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun tearDown() = server.shutdown()

    /** Answers every Range request with its slice of [data]. */
    private fun serveRanges(data: ByteArray) {
        // A dispatcher replaces the response queue, so any request in any order gets its own
        // slice; segments run concurrently and their order can't be known.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Every request must carry a Range header of the form bytes=from-to, or the !!
                // calls throw inside the dispatcher.
                val (from, to) = Regex("bytes=(\\d+)-(\\d*)").find(request.getHeader("Range")!!)!!.destructured
                // An open end means the last byte: "bytes=0-" over 8391608 bytes gives end
                // 8391607.
                val end = if (to.isEmpty()) data.size - 1 else to.toInt()
                return MockResponse().setResponseCode(206).setHeader("Accept-Ranges", "bytes")
                    .setHeader("Content-Range", "bytes $from-$end/${data.size}")
                    .setBody(Buffer().write(data, from.toInt(), end - from.toInt() + 1))
                    .throttleBody(1024 * 1024, 50, TimeUnit.MILLISECONDS)
            }
        }
    }

    /**
     * The fixed saveName "f.bin" lets tests check the exact directory listing. The returned pair
     * holds the id that provider.download gives back and the recorder.
     */
    private fun download(provider: NetProvider, dir: File, path: String = "/file", group: String? = null): Pair<String, Recorder<DownloadStatus>> {
        val callback = Recorder<DownloadStatus>()
        val protocol = DownloadProtocol(server.url(path).toString(), group, saveName = "f.bin", savePath = dir.absolutePath)
        return provider.download(protocol, callback) to callback
    }

    @Test
    fun uploadSendsTheFilePartAndReportsProgress() {
        // The envelope's data is the JSON string "stored", which the String callback receives
        // unquoted.
        server.enqueue(envelope(200, "\"stored\""))
        val provider = initProvider(server)
        val bytes = Random.nextBytes(5000)
        // This holds the last (bytesWritten, contentLength) pair reported.
        var written = 0L to 0L
        // The file part is expected under the form name "file" with filename a.bin, as checked
        // below.
        val model = UploadProtocol("upload", partBody = UploadProtocol.createStreamRequestBody(bytes), fileName = "a.bin").apply {
            partMap["note"] = "hi".toRequestBody()
            progressListener = object : IUploadProgressListener {
                override fun progress(bytesWritten: Long, contentLength: Long) { written = bytesWritten to contentLength }
            }
        }
        val callback = StringCallback()
        provider.upload(model, callback)
        awaitMain { callback.recorder.completed }

        assertEquals(listOf("start", "success:200:stored:ok", "complete"), callback.recorder.events)
        // The final progress call must report the whole body: 5000 of 5000.
        assertEquals(5000L to 5000L, written)
        val body = server.takeRequest().body.readByteArray()
        // ISO_8859_1 maps each byte to exactly one char, so the random payload survives as a
        // searchable substring.
        val text = String(body, Charsets.ISO_8859_1)
        assertTrue(text.contains("name=\"file\"; filename=\"a.bin\"") && text.contains("name=\"note\""))
        assertTrue(text.contains(String(bytes, Charsets.ISO_8859_1)))
    }

    @Test
    fun rangedDownloadFetchesSegmentsIntoTheTargetFile() {
        // 8 MiB plus 3000 bytes makes exactly one full 8 MiB segment and a 3000-byte tail.
        val data = Random.nextBytes(8 * 1024 * 1024 + 3000)
        serveRanges(data)
        val dir = folder.newFolder()
        val provider = initProvider(server)
        val (_, callback) = download(provider, dir)
        awaitMain(30_000) { callback.completed }

        assertEquals("complete", callback.events.last())
        assertEquals(DownloadStatus(data.size.toLong(), data.size.toLong()), callback.data.last())
        // each progress update is its own status, growing
        val sizes = callback.data.map { it!!.downloadSize }
        // The sizes must be more than one and strictly increasing, since distinct and sorted must
        // equal the original list.
        assertTrue(sizes.size > 1 && sizes == sizes.distinct().sorted())
        assertArrayEquals(data, File(dir, "f.bin").readBytes())
        // Only the target file may remain, with no temporary or index files left beside it.
        assertEquals(listOf("f.bin"), dir.list()!!.toList())
        val ranges = List(server.requestCount) { server.takeRequest().getHeader("Range") }
        // One open-ended probe and two segment requests are expected. They are sorted by string
        // length because concurrent segments arrive in any order.
        assertEquals(listOf("bytes=0-", "bytes=0-8388607", "bytes=8388608-8391607"), ranges.sortedBy { it!!.length })
    }

    /**
     * These responses have no Accept-Ranges or Content-Range headers, so the body must be streamed
     * whole.
     */
    @Test
    fun downloadWithoutRangeSupportStreamsTheBodyAndACompleteFileAnswersAtOnce() {
        val data = Random.nextBytes(20_000)
        server.enqueue(MockResponse().setBody(Buffer().write(data)))
        server.enqueue(MockResponse().setBody(Buffer().write(data)))
        val dir = folder.newFolder()
        val provider = initProvider(server)
        val (_, first) = download(provider, dir)
        awaitMain { first.completed }
        val (_, again) = download(provider, dir)
        awaitMain { again.completed }

        assertArrayEquals(data, File(dir, "f.bin").readBytes())
        assertEquals(listOf("f.bin"), dir.list()!!.toList())
        assertEquals(DownloadStatus(20_000, 20_000), first.data.last())
        // The second call finds the file already complete and reports it in one success with code
        // 0 and message "downloading".
        assertEquals(listOf("start", "success:0:DownloadStatus(totalSize=20000, downloadSize=20000, isChunked=false):downloading", "complete"), again.events)
    }

    @Test
    fun emptyAndDuplicateUrlsAreReported() {
        // The one-second header delay keeps the first download in flight while the duplicate is
        // submitted.
        server.enqueue(MockResponse().setBody("abc").setHeadersDelay(1, TimeUnit.SECONDS))
        val provider = initProvider(server)
        val dir = folder.newFolder()
        val empty = Recorder<DownloadStatus>()
        // An empty URL yields a lone error, with no start or complete.
        provider.download(DownloadProtocol("", saveName = "e", savePath = dir.absolutePath), empty)
        val (_, first) = download(provider, dir)
        val (duplicateId, _) = download(provider, dir)
        // The duplicate is rejected through the first download's callback, which therefore sees
        // "complete" twice.
        awaitMain { first.events.count { it == "complete" } == 2 }

        assertEquals(listOf("error:-1:url maybe illegal"), empty.events)
        assertEquals(listOf("start", "error:-1003:download duplicate", "complete"), first.events.take(3))
        // The duplicate still gets a non-empty id even though it is rejected.
        assertTrue(duplicateId.isNotEmpty())
        // Only one request served the file, so it holds the single body.
        assertEquals("abc", File(dir, "f.bin").readText())
    }

    @Test
    fun failedProbeIsReportedAndTheQueueGoesOn() {
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setBody("next"))
        val provider = initProvider(server)
        val (_, missing) = download(provider, folder.newFolder(), "/missing")
        val (_, next) = download(provider, folder.newFolder(), "/next")
        awaitMain { next.completed }

        // A 404 from the probe gives code -1000 and ends with no complete event.
        assertEquals(listOf("start", "error:-1000:服务器地址未找到"), missing.events)
    }

    @Test
    fun cancelDownloadByIdAndGroupNotifiesAndTheQueueGoesOn() {
        // Both held responses delay their headers by 5 s, so the cancels land while these
        // downloads are still pending.
        server.enqueue(MockResponse().setBody("held").setHeadersDelay(5, TimeUnit.SECONDS))
        server.enqueue(MockResponse().setBody("held").setHeadersDelay(5, TimeUnit.SECONDS))
        server.enqueue(MockResponse().setBody("next"))
        val provider = initProvider(server)
        val (id, byId) = download(provider, folder.newFolder(), "/a")
        val (_, byGroup) = download(provider, folder.newFolder(), "/b", group = "dl")
        val (_, next) = download(provider, folder.newFolder(), "/c")
        awaitMain { byId.events.contains("start") }
        provider.cancelDownload(id)
        // The grouped download is awaited to start after the first is cancelled, so the group
        // cancel hits a running transfer.
        awaitMain { byGroup.events.contains("start") }
        // cancelDownload here takes the group name instead of an id.
        provider.cancelDownload("dl")
        awaitMain { next.completed }

        assertEquals(listOf("start", "error:-1004:download cancel", "complete"), byId.events)
        assertEquals(listOf("start", "error:-1004:download cancel", "complete"), byGroup.events)
        assertEquals("complete", next.events.last())
    }

    @Test
    fun tmpFileIndexReadsBackWhatWasWritten() {
        val file = folder.newFile()
        // Writes an index file by hand: a fixed header, the two longs 10 and 3, then the ranges
        // from writeRanges.
        file.sink().buffer().use { sink ->
            sink.write(Buffer().write(byteArrayOf(0xa1.toByte(), 0xb2.toByte(), 0xc3.toByte(), 0xd4.toByte(), 0xe5.toByte(), 0xf6.toByte())).readByteString())
            sink.writeLong(10)
            sink.writeLong(3)
            TmpFileIndex.RangeList().writeRanges(sink, 10, 3, 4)
        }
        val index = TmpFileIndex(file)

        assertTrue(index.isComplete(10, 4))
        // A total of 10 cut into parts of 4 gives the inclusive ranges 0-3, 4-7 and 8-9.
        assertEquals(listOf(0L to 3L, 4L to 7L, 8L to 9L), index.parts.ranges.map { it.start to it.end })
        // A fresh index is read for a total of 12, which doesn't match the stored 10.
        assertFalse(TmpFileIndex(file).isComplete(12, 4))
    }

    @Test
    fun refreshedFileIsRecreatedEmpty() {
        val file = File(folder.root, "f.download").apply { writeText("old") }
        // With refresh set, an existing file holding "old" comes back as an existing file of
        // length 0.
        assertEquals(true to 0L, file.ensureFile(true).let { it.isFile to it.length() })
    }
}
