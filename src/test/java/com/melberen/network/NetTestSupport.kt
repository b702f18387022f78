package com.melberen.network

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.melberen.network.common.NetResponse
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

data class User(val name: String, val age: Int)

/**
 * Records every callback as a line: "start", "success:code:data:msg", "error:code:msg", "complete".
 */
class Recorder<T> : NetResponse<T> {
    val events = CopyOnWriteArrayList<String>()
    val data = CopyOnWriteArrayList<T?>()
    /** Set when a callback runs off the Android main thread. */
    var offMain = false
    private fun record(event: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) offMain = true
        events += event
    }
    override fun onStart(requestId: String) = record("start")
    override fun onSuccess(requestId: String, code: Int, data: T?, message: String) {
        this.data += data
        record("success:$code:$data:$message")
    }
    override fun onError(requestId: String, code: Int, message: String) = record("error:$code:$message")
    override fun onComplete(requestId: String) = record("complete")
    val completed get() = events.contains("complete")
}

/** Declares NetResponse<User> itself, as an app's callback does, so the data type can be read. */
class UserCallback(val recorder: Recorder<User> = Recorder()) : NetResponse<User> by recorder

class StringCallback(val recorder: Recorder<String> = Recorder()) : NetResponse<String> by recorder

fun envelope(code: Int, data: String?, msg: String = "ok") =
    MockResponse().setBody("""{"code":$code,"msg":"$msg","data":$data}""")

fun application(): Application = RuntimeEnvironment.getApplication()

/** A provider over [server], made the main one as an app does. */
fun initProvider(server: MockWebServer, builder: NetApi.Builder.() -> Unit = {}): NetProvider =
    NetProvider.init(NetApi.Builder(server.url("/").toString()).apply(builder).build(), application())

/** Runs the main looper, where results are delivered, until [done] holds. */
fun awaitMain(timeoutMillis: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}
