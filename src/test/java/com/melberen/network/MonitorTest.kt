/*
 * Covers request tracking and cancellation, the weak-network simulation, throttled response
 * bodies, and recording requests into a SQLite file through TaskQueue's worker thread. The
 * weak-net and recording switches belong to NetProvider as a whole, so tearDown turns both off to
 * keep them out of later tests. Tests wait for callbacks with awaitMain and time slow paths with
 * SystemClock.uptimeMillis.
 */
package com.melberen.network

import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import com.google.gson.reflect.TypeToken
import com.melberen.network.common.ModelNetMap
import com.melberen.network.monitor.TaskQueue
import com.melberen.network.monitor.ThrottledResponseBody
import com.melberen.network.monitor.interceptor.HttpMonitorInterceptor
import com.melberen.network.server.NetServer
import com.melberen.network.util.getNetworkDir
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MonitorTest {
    private val server = MockWebServer().apply { start() }

    @After
    fun tearDown() {
        NetProvider.enableWeakNet(false)
        NetProvider.enableRecordNet(false)
        server.shutdown()
    }

    @Test
    fun cancelByIdByGroupAndAllNotifiesAndDropsTheResult() {
        // The 2-second header delay keeps all four requests in flight while they are cancelled.
        repeat(4) { server.enqueue(envelope(200, "1").setHeadersDelay(2, TimeUnit.SECONDS)) }
        val provider = initProvider(server)
        val callbacks = List(4) { StringCallback() }
        // The first model is cancelled by id, the two "grp" models by group, and the last only by
        // cancelAllRequest.
        val ids = listOf("solo", "grp", "grp", "all").mapIndexed { i, group -> provider.request(ModelNetMap("held", group), callbacks[i]) }
        assertTrue(ids.all { provider.hasRequest(it) })

        provider.cancelRequest(ids[0])
        provider.cancelRequest("grp")
        NetProvider.cancelAllRequest()
        awaitMain { callbacks.all { it.recorder.completed } }
        // Waiting past the 2-second delay gives any response from a cancelled call time to arrive;
        // one would show up as an extra recorded event.
        Thread.sleep(2500)
        awaitMain { true }

        // Each of the three cancel paths must produce exactly start, error -1004 and complete,
        // with no success.
        callbacks.forEach { assertEquals(listOf("start", "error:-1004:请求取消", "complete"), it.recorder.events) }
        assertFalse(ids.any { provider.hasRequest(it) })
    }

    @Test
    fun finishedRequestIsNoLongerTracked() {
        server.enqueue(envelope(200, "1"))
        val provider = initProvider(server)
        val callback = StringCallback()
        val id = provider.request(ModelNetMap("done"), callback)
        awaitMain { callback.recorder.completed }
        // With the server shut down the next execute fails, and the failed request's id must not
        // stay tracked either.
        server.shutdown()
        val failed = ModelNetMap("down")
        provider.execute(failed, object : TypeToken<String>() {})

        assertFalse(provider.hasRequest(id) || provider.hasRequest(failed.requestId))
    }

    @Test
    fun weakNetAnswers408ForListedUrlsAndThrottlesAllWhenNoneIsListed() {
        repeat(3) { server.enqueue(envelope(200, "\"" + "x".repeat(3000) + "\"")) }
        val provider = initProvider(server)
        NetProvider.enableWeakNet(true)
        NetProvider.addNetWeakBlackList(server.url("/listed").toString(), 1, 2000)
        val start = SystemClock.uptimeMillis()
        val listed = StringCallback().also { provider.request(ModelNetMap("listed"), it) }
        awaitMain { listed.recorder.completed }
        val waited = SystemClock.uptimeMillis() - start
        val other = StringCallback().also { provider.request(ModelNetMap("other"), it) }
        awaitMain { other.recorder.completed }
        NetProvider.removeNetWeakBlackList(server.url("/listed").toString())
        val throttledStart = SystemClock.uptimeMillis()
        val throttled = StringCallback().also { provider.request(ModelNetMap("any"), it) }
        awaitMain { throttled.recorder.completed }

        // The listed URL ends in the -1000 error, and the waited check below requires at least
        // 2000 ms before it does.
        assertEquals(listOf("start", "error:-1000:请求超时", "complete"), listed.recorder.events)
        assertTrue(waited >= 2000)
        // While the list is non-empty, a URL not on it gets the full body.
        assertEquals("x".repeat(3000), other.recorder.data.single())
        assertEquals("x".repeat(3000), throttled.recorder.data.single())
        // Once the list is empty, weak net slows every request: the body still arrives whole but
        // takes at least 2000 ms.
        assertTrue(SystemClock.uptimeMillis() - throttledStart >= 2000)
    }

    @Test
    fun throttledBodyReadsAtMostTheLimitPerSecond() {
        val start = SystemClock.uptimeMillis()
        // 4096 bytes at 1024 per second fill four one-second budgets, and the test accepts 3000 to
        // 4000 ms for the whole read.
        val text = ThrottledResponseBody(1024, "y".repeat(4096).toResponseBody()).string()

        assertEquals(4096, text.length)
        assertTrue(SystemClock.uptimeMillis() - start in 3000..4000)
    }

    @Test
    fun recordingWritesEachRequestToTheRecordDatabase() {
        server.enqueue(envelope(200, "1"))
        val provider = initProvider(server)
        NetProvider.enableRecordNet(true)
        val callback = StringCallback().also { provider.request(ModelNetMap("recorded"), it) }
        awaitMain { callback.recorder.completed }
        // The record database is the record.db file in the network directory of the application
        // set on NetServer.
        val path = getNetworkDir(NetServer.application!!) + File.separator + "record.db"
        val url = server.url("/recorded").toString()
        var row: List<Any>? = null
        awaitMain {
            // the worker may not have made the database yet
            if (File(path).exists()) runCatching {
                SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                    db.rawQuery("SELECT method, response_code FROM net_record WHERE url = ?", arrayOf(url)).use {
                        if (it.moveToFirst()) row = listOf(it.getString(0), it.getInt(1))
                    }
                }
            }
            row != null
        }

        // A ModelNetMap with no method given was recorded as POST, along with the status code it
        // received.
        assertEquals(listOf("POST", 200), row)
        val worker = TaskQueue.worker
        // Enabling recording a second time keeps the running worker instead of starting another
        // one.
        NetProvider.enableRecordNet(true)
        assertSame(worker, TaskQueue.worker)
        NetProvider.enableRecordNet(false)
        // Disabling recording asks the worker to stop and turns the monitor interceptor off.
        assertTrue(TaskQueue.worker!!.stopRequested && !HttpMonitorInterceptor.enabled)
    }

    @Test
    fun recordingStaysOffWithoutAnApplication() {
        val application = NetServer.application
        NetServer.application = null
        try {
            // With no application set, enabling recording leaves the interceptor disabled; the
            // finally block puts the application back for the other tests.
            NetProvider.enableRecordNet(true)
            assertFalse(HttpMonitorInterceptor.enabled)
        } finally {
            NetServer.application = application
        }
    }

    @Test
    fun stoppedWorkerDrainsQueuedTasksBeforeEnding() {
        val ran = CountDownLatch(3)
        val worker = TaskQueue.RecordThread()
        repeat(3) { TaskQueue.taskQueue.put(Runnable { ran.countDown() }) }
        // stop() is called before the worker runs, yet all three queued tasks must still run and
        // the queue must end up empty.
        worker.stop()
        Thread(worker).start()

        assertTrue(ran.await(5, TimeUnit.SECONDS))
        assertTrue(TaskQueue.taskQueue.isEmpty())
    }
}
