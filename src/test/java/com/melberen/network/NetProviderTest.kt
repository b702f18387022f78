package com.melberen.network

import com.melberen.network.common.ModelNetMap
import com.melberen.network.common.NetMethod
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetProviderTest {
    private val server = MockWebServer().apply { start() }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun mapRequestParsesEnvelopeOnMainThread() {
        server.enqueue(envelope(200, """{"name":"ann","age":3}"""))
        val provider = initProvider(server)
        val callback = UserCallback()
        val id = provider.request(ModelNetMap("user", method = NetMethod.GET).putParam("q", 1).putParam("skip", null), callback)

        awaitMain { callback.recorder.completed }
        assertEquals(listOf("start", "success:200:User(name=ann, age=3):ok", "complete"), callback.recorder.events)
        assertEquals("/user?q=1", server.takeRequest().path)
        assert(id.startsWith(":"))
    }
}
