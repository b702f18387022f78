/*
 * Sends one GET request for "weather" with a city parameter through the main NetProvider to a
 * local MockWebServer. The response is an envelope whose data object is parsed into Weather and
 * printed. Results arrive on the main looper, so the test pumps it until onComplete runs or 10
 * seconds pass.
 */
package com.melberen.network.example

import android.app.Application
import android.os.Looper
import com.melberen.network.NetApi
import com.melberen.network.NetProvider
import com.melberen.network.common.ModelNetMap
import com.melberen.network.common.NetMethod
import com.melberen.network.common.NetResponse
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Example: one request through NetProvider against a local server, printing the parsed result.
 * Run with: mvn -q -B test -Dtest=NetworkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class NetworkExample {

    data class Weather(val city: String, val celsius: Int)

    @Test
    fun run() {
        // the library's log, through the xlog stand-in, to stdout
        ShadowLog.stream = System.out
        val server = MockWebServer()
        /**
         * The envelope's data object has the same fields as Weather, which lets it parse into that
         * class.
         */
        server.enqueue(MockResponse().setBody("""{"code":200,"msg":"ok","data":{"city":"Oslo","celsius":4}}"""))
        server.start()
        val application: Application = RuntimeEnvironment.getApplication()
        /**
         * init makes this provider the one that NetProvider.main() returns below.
         */
        NetProvider.init(NetApi.Builder(server.url("/").toString()).enableLog(true).build(), application)

        var done = false
        NetProvider.main().request(ModelNetMap("weather", method = NetMethod.GET).putParam("city", "Oslo"),
            object : NetResponse<Weather> {
                override fun onSuccess(requestId: String, code: Int, data: Weather?, message: String) {
                    println("example: code=$code, message=$message, data=$data")
                }

                override fun onError(requestId: String, code: Int, message: String) {
                    println("example: error $code $message")
                }

                override fun onComplete(requestId: String) {
                    // Setting done ends the polling loop below.
                    done = true
                }
            })
        // results arrive on the main thread
        val end = System.currentTimeMillis() + 10_000
        /**
         * Unlike awaitMain, this loop never fails on timeout. After 10 s it simply stops and shuts
         * the server down.
         */
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        server.shutdown()
    }
}
