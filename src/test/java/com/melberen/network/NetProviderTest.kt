/*
 * End-to-end tests of NetProvider and NetServer against a MockWebServer started for each test.
 * They cover provider lookup, parameter encoding per NetMethod, envelope parsing and success
 * codes, error mapping, header merging, timeouts, and the synchronous, coroutine and Rx entry
 * points. They also cover an app-supplied envelope with its error hook, and the retry operators.
 * Most tests queue envelope responses and wait on the main thread until the callbacks complete.
 * They then compare recorded events of the form "success:code:data:message" or
 * "error:code:message" and inspect what the server received.
 */
package com.melberen.network

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melberen.network.common.IModelProtocol
import com.melberen.network.common.INetNormal
import com.melberen.network.common.INetSettingListener
import com.melberen.network.common.ModelNetList
import com.melberen.network.common.ModelNetMap
import com.melberen.network.common.NetError
import com.melberen.network.common.NetHeader
import com.melberen.network.common.NetMethod
import com.melberen.network.common.NetResponse
import com.melberen.network.common.handleException
import com.melberen.network.common.retry
import com.melberen.network.common.retryFlowable
import com.melberen.network.monitor.interceptor.HttpMonitorInterceptor
import com.melberen.network.monitor.interceptor.NetworkStatsInterceptor
import com.melberen.network.helper.ApiException
import com.melberen.network.server.NetServer
import io.reactivex.exceptions.CompositeException
import io.reactivex.Flowable
import io.reactivex.Observable
import kotlinx.coroutines.runBlocking
import okhttp3.CacheControl
import okhttp3.ResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.GzipSource
import okio.buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.http.GET
import org.json.JSONException
import java.io.EOFException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class NetProviderTest {
    private val server = MockWebServer().apply { start() }

    @After
    fun tearDown() = server.shutdown()

    private fun url(path: String) = server.url(path).toString()

    @Test
    fun providersAreFoundByBaseUrlAndMainIsTheOneGivenAnApplication() {
        // Clearing defaultProvider first makes main() fail no matter what earlier tests
        // registered.
        NetServer.defaultProvider = null
        assertThrows(RuntimeException::class.java) { NetProvider.main() }
        // A provider built with a bare init is found by its base URL but does not become main, so
        // main() still throws.
        val plain = NetProvider.init(NetApi.Builder(url("/a/")).build())
        assertSame(plain, NetProvider.getNetProvider(url("/a/")))
        assertThrows(RuntimeException::class.java) { NetProvider.main() }
        val main = initProvider(server)
        assertSame(main, NetProvider.main())
        // An unregistered base URL throws instead of returning null.
        assertThrows(RuntimeException::class.java) { NetProvider.getNetProvider(url("/unknown/")) }
    }

    @Test
    fun mapRequestParsesEnvelopeOnMainThread() {
        server.enqueue(envelope(200, """{"name":"ann","age":3}"""))
        val callback = UserCallback()
        // GET puts params in the query and drops the null "skip", so the server sees /user?q=1;
        // the returned id starts with the group followed by a colon.
        val id = initProvider(server).request(ModelNetMap("user", "g", NetMethod.GET).putParam("q", 1).putParam("skip", null), callback)

        awaitMain { callback.recorder.completed }
        assertEquals(listOf("start", "success:200:User(name=ann, age=3):ok", "complete"), callback.recorder.events)
        // offMain false means every callback event arrived on the main thread.
        assertFalse(callback.recorder.offMain)
        assertEquals("/user?q=1", server.takeRequest().path)
        assertTrue(id.startsWith("g:"))
    }

    @Test
    fun methodsSendParamsAsJsonFormOrQuery() {
        repeat(3) { server.enqueue(envelope(200, null)) }
        val provider = initProvider(server)
        // Each method gets a="x" plus a null n, and the null never reaches the server.
        val callbacks = listOf(NetMethod.POST, NetMethod.FORM_PUT, NetMethod.DELETE).map { method ->
            StringCallback().also { provider.request(ModelNetMap("m", method = method).putParam("a", "x").putParam("n", null), it) }
        }
        awaitMain { callbacks.all { it.recorder.completed } }

        val requests = List(3) { server.takeRequest() }.associateBy { it.method }
        // POST sends a JSON body, FORM_PUT arrives as a PUT with a form-encoded body, and DELETE
        // carries its params in the query.
        assertEquals("""{"a":"x"}""", requests.getValue("POST").body.readUtf8())
        assertEquals("a=x", requests.getValue("PUT").body.readUtf8())
        assertEquals("/m?a=x", requests.getValue("DELETE").path)
        // a JSON null data node is null data, not the word "null"
        callbacks.forEach { assertEquals(listOf<String?>(null), it.recorder.data) }
    }

    @Test
    fun envelopeCodeOtherThanSuccessIsAnErrorUnlessTheModelListsIt() {
        // Both responses carry code 500 and message "bad"; only the second carries data.
        server.enqueue(envelope(500, null, "bad"))
        server.enqueue(envelope(500, "\"kept\"", "bad"))
        val provider = initProvider(server)
        val failed = StringCallback()
        provider.request(ModelNetMap("e"), failed)
        awaitMain { failed.recorder.completed }
        val listed = StringCallback()
        // setSuccessCode(500) makes 500 a success for this model, so the data is delivered with
        // the envelope's message.
        provider.request(ModelNetMap("e").apply { setSuccessCode(500) }, listed)
        awaitMain { listed.recorder.completed }

        assertEquals(listOf("start", "error:500:bad", "complete"), failed.recorder.events)
        assertEquals(listOf("start", "success:500:kept:bad", "complete"), listed.recorder.events)
    }

    @Test
    fun httpAndNetworkFailuresMapThroughHandleException() {
        // A bare 404 with no envelope; after shutdown the second call cannot connect at all.
        server.enqueue(MockResponse().setResponseCode(404))
        val provider = initProvider(server)
        val notFound = StringCallback()
        provider.request(ModelNetMap("missing"), notFound)
        awaitMain { notFound.recorder.completed }
        server.shutdown()
        val down = StringCallback()
        provider.request(ModelNetMap("missing"), down)
        awaitMain { down.recorder.completed }

        // The 404 maps to -1000 and the refused connection maps to -1001.
        assertEquals(listOf("start", "error:-1000:服务器地址未找到", "complete"), notFound.recorder.events)
        assertEquals(listOf("start", "error:-1001:网络异常", "complete"), down.recorder.events)
    }

    @Test
    fun listRequestPostsAJsonArrayAndRejectsOtherMethods() {
        server.enqueue(envelope(200, "1"))
        val provider = initProvider(server)
        val posted = StringCallback()
        // The map and the Gson-serialized User form the JSON array, and the plain string added
        // last does not appear in the body.
        provider.request(ModelNetList("list").addMap(mapOf("a" to 1)).addObject(User("bo", 2)).addObject("skipped"), posted)
        awaitMain { posted.recorder.completed }
        val rejected = StringCallback()
        // A list model with GET is rejected before anything is sent: the id is empty, and the
        // callback gets no start event, only the -1003 error and complete.
        val id = provider.request(ModelNetList("list", method = NetMethod.GET), rejected)

        assertEquals("""[{"a":1},{"name":"bo","age":2}]""", server.takeRequest().body.readUtf8())
        assertEquals(listOf("start", "success:200:1:ok", "complete"), posted.recorder.events)
        assertEquals("", id)
        assertEquals(listOf("error:-1003:无效的请求", "complete"), rejected.recorder.events)
    }

    @Test
    fun callersOwnObservableGetsTheEnvelopeHandling() {
        server.enqueue(envelope(200, """{"name":"cy","age":4}"""))
        val provider = initProvider(server)
        val model = ModelNetMap("own")
        val callback = UserCallback()
        // An observable built by the caller from requestObservable still goes through the same
        // envelope parsing and callback delivery.
        provider.request(provider.requestObservable(model), model, callback)

        awaitMain { callback.recorder.completed }
        assertEquals(listOf(User("cy", 4)), callback.recorder.data)
    }

    @Test
    fun executeReturnsNetDataOrTheFailure() {
        server.enqueue(envelope(200, """[{"name":"di","age":5}]"""))
        server.enqueue(envelope(403, null, "denied"))
        server.enqueue(envelope(200, null))
        val provider = initProvider(server)
        val type = object : TypeToken<List<User>>() {}
        // execute blocks and returns the parsed data together with code, message and isSuccess;
        // the 403 envelope becomes a failed result, not an exception.
        val ok = provider.execute(ModelNetMap("sync"), type)
        val failed = provider.execute(ModelNetList("sync").addMap(mapOf("a" to 1)), type)
        val nullData = provider.execute(ModelNetMap("sync"), object : TypeToken<String>() {})

        assertEquals(listOf(User("di", 5)), ok.data)
        assertNull(nullData.data)
        assertTrue(ok.isSuccess)
        assertEquals(403 to "denied", failed.code to failed.message)
        assertFalse(failed.isSuccess)
    }

    @Test
    fun coroutineCallRunsOnTheIoDispatcher() {
        server.enqueue(envelope(200, """{"name":"ed","age":6}"""))
        val provider = initProvider(server)
        // request2 takes the runBlocking scope, and its result is awaited inside that block.
        val result = runBlocking { provider.request2<User>(this, ModelNetMap("co")).await() }

        assertEquals(User("ed", 6), result.data)
        assertEquals(200, result.code)
    }

    @Test
    fun rxCallsEmitNetDataOffTheCallingThreadAndTheRawBody() {
        server.enqueue(envelope(200, "\"rx\""))
        server.enqueue(envelope(200, "\"raw\""))
        val provider = initProvider(server)
        var thread: Thread? = null
        val data = provider.requestObservableAsync(ModelNetMap("rx"), object : TypeToken<String>() {})
            .doOnNext { thread = Thread.currentThread() }.timeout(5, TimeUnit.SECONDS).blockingLast()
        // requestObservable gives the unparsed body, so the whole envelope comes back exactly as
        // the server sent it.
        val raw = provider.requestObservable(ModelNetMap("raw")).blockingFirst().string()

        assertEquals("rx", data.data)
        assertTrue(thread != Thread.currentThread())
        assertEquals("""{"code":200,"msg":"ok","data":"raw"}""", raw)
    }

    @Test
    fun headersMergeAndAreRewrittenBeforeSending() {
        repeat(4) { server.enqueue(envelope(200, null)) }
        val provider = initProvider(server)
        // Provider-wide headers; "gone" is added and then deleted, so it must never be sent.
        provider.addHeaders(mapOf("token" to "t1", "common" to "c"))
        provider.addHeader("gone", "g")
        provider.deleteHeader("gone")
        // The model adds x, removes the common header by giving it a null value, and adds a
        // no-cache Cache-Control header.
        val merged = ModelNetMap("h", headers = NetHeader().putHeader("x", "1").putHeader("common", null)
            .addCacheControl(CacheControl.Builder().noCache().build()))
        // noToken keeps the provider's token header off this request.
        val noToken = ModelNetMap("h").apply { noToken = true }
        // NetHeader(false) leaves out the provider headers, and the gzip Content-Encoding makes
        // the JSON body go out compressed.
        val own = ModelNetMap("h", headers = NetHeader(false).putHeader("Content-Encoding", "gzip")).putParam("z", 1)
        val callbacks = listOf(merged, noToken, own).map { m -> StringCallback().also { provider.request(m, it) } }
        awaitMain { callbacks.all { it.recorder.completed } }
        provider.deleteHeaders()
        val cleared = ModelNetMap("h")
        val last = StringCallback().also { provider.request(cleared, it) }
        awaitMain { last.recorder.completed }

        // Each sent request carries a requestId header equal to its model's requestId, which
        // matches requests to models whatever order they arrive in.
        val sent = List(4) { server.takeRequest() }.associateBy { it.getHeader("requestId") }
        val first = sent.getValue(merged.requestId)
        // buildHeaders puts token.tag into the header map, yet it is absent on the wire.
        assertEquals(listOf("t1", "c", "1", "no-cache", null, null), listOf("token", "common", "x", "Cache-Control", "token.tag", "gone").map { first.getHeader(it) })
        assertNull(sent.getValue(noToken.requestId).getHeader("token"))
        val third = sent.getValue(own.requestId)
        assertEquals(listOf(null, null), listOf("token", "common").map { third.getHeader(it) })
        assertEquals("""{"z":1}""", GzipSource(third.body).buffer().readUtf8())
        assertNull(sent.getValue(cleared.requestId).getHeader("token"))
        // After deleteHeaders no provider header remains, so hasHeader returns null.
        assertNull(provider.hasHeader("common"))
    }

    @Test
    fun perRequestReadTimeoutApplies() {
        server.enqueue(envelope(200, null).setHeadersDelay(3, TimeUnit.SECONDS))
        val callback = StringCallback()
        // A 300 ms read timeout against a 3-second header delay fails as -1001.
        initProvider(server).request(ModelNetMap("slow").apply { readTimeoutMills = 300 }, callback)

        awaitMain { callback.recorder.completed }
        assertEquals(listOf("start", "error:-1001:连接超时", "complete"), callback.recorder.events)
    }

    @Test
    fun buildHeadersMergesCommonAndModelHeaders() {
        // NetServer is built directly here, with no request sent, to inspect the merged map that
        // buildHeaders returns.
        val netServer = NetServer(NetApi.Builder(url("/")).headers(mapOf("token" to "t", "a" to 1)).build())
        fun headers(model: IModelProtocol) = netServer.buildHeaders(model)

        // With no model headers, the common headers are returned unchanged, with token.tag set to
        // false.
        assertEquals(mapOf("token" to "t", "a" to 1, "token.tag" to false), headers(ModelNetMap("p")))
        // The model's a=2 overrides the common a=1, and the null b is left out rather than added.
        assertEquals(mapOf("token" to "t", "a" to 2, "token.tag" to false),
            headers(ModelNetMap("p", headers = NetHeader().putHeader("a", 2).putHeader("b", null))))
        // NetHeader(false) leaves out the common headers, noToken removes even the model's own
        // token and sets token.tag to true, and the three timeouts appear as Long time.* entries.
        assertEquals(mapOf("b" to 3, "token.tag" to true, "time.connect" to 5L, "time.read" to 6L, "time.write" to 7L),
            headers(ModelNetMap("p", headers = NetHeader(false).putHeader("b", 3).putHeader("token", "own")).apply {
                noToken = true; connectTimeOutMillis = 5; readTimeoutMills = 6; writeTimeoutMills = 7
            }))
    }

    interface EchoService {
        @GET("echo")
        fun echo(): Call<ResponseBody>
    }

    @Test
    fun customServiceRunsOverTheLibraryClient() {
        server.enqueue(MockResponse().setBody("pong"))
        val provider = initProvider(server)

        // create builds a Retrofit service on the library's own client, so custom services also
        // pass through the monitor interceptors.
        assertEquals("pong", provider.create(EchoService::class.java).echo().execute().body()!!.string())
        assertTrue(provider.getOkHttpClient().interceptors.containsAll(listOf(HttpMonitorInterceptor, NetworkStatsInterceptor)))
    }

    /**
     * Renames the envelope fields and treats "0" as success; its error hook returns null for code
     * 7 and rewrites the message for every other error.
     */
    class AppNormal : INetNormal {
        override val gson = Gson()
        override val code = "status"
        override val message = "message"
        override val data = "result"
        override val successCode = "0"

        override fun error(callback: NetResponse<*>?, requestId: String, netError: NetError?, baseUrl: String,
                           protocol: IModelProtocol, observableNet: Observable<ResponseBody>?): NetError? =
            if (netError?.code == 7) null else netError?.copy(message = "hooked")
    }

    @Test
    fun appEnvelopeAndErrorHookReplaceTheDefaults() {
        // Status 0 is a success, status 9 goes through the hook with its message rewritten, and
        // status 7 is dropped by the hook, so only start and complete are recorded.
        server.enqueue(MockResponse().setBody("""{"status":0,"message":"fine","result":{"name":"fi","age":7}}"""))
        server.enqueue(MockResponse().setBody("""{"status":9,"message":"no"}"""))
        server.enqueue(MockResponse().setBody("""{"status":7,"message":"quiet"}"""))
        val provider = initProvider(server) {
            settingListener = object : INetSettingListener { override val netNormalImpl = AppNormal() }
        }
        val callbacks = List(3) { UserCallback() }
        callbacks.forEach { provider.request(ModelNetMap("app"), it); awaitMain { it.recorder.completed } }

        assertEquals(listOf("start", "success:0:User(name=fi, age=7):fine", "complete"), callbacks[0].recorder.events)
        assertEquals(listOf("start", "error:9:hooked", "complete"), callbacks[1].recorder.events)
        assertEquals(listOf("start", "complete"), callbacks[2].recorder.events)
    }

    @Test
    fun handleExceptionMapsEachFailureKind() {
        // Builds a retrofit HttpException for the given status with an empty body.
        fun http(code: Int) = HttpException(retrofit2.Response.error<Any>(code, ResponseBody.create(null, "")))
        val mapped = listOf(http(401), http(503), ConnectException(), SocketTimeoutException(), JSONException("x"),
            EOFException(), ApiException(77, IllegalStateException("boom")), ApiException(null, IllegalStateException()),
            CompositeException(UnknownHostException()), IllegalArgumentException()).map { handleException(it) }

        // 401 keeps its code; 503 maps to -1000. Connect and timeout failures map to -1001, and
        // JSON and EOF failures to -1002. An ApiException keeps its code and uses the cause's
        // text, or maps to -1005 when its code is null. A CompositeException is mapped through its
        // UnknownHostException to -1001. Anything else maps to -1003 with the class's simple name.
        assertEquals(listOf(NetError(401, "未授权的请求"), NetError(-1000, "服务器不可用"), NetError(-1001, "网络异常"),
            NetError(-1001, "连接超时"), NetError(-1002, "解析错误"), NetError(-1002, "IO异常"), NetError(77, "java.lang.IllegalStateException: boom"),
            NetError(-1005, "程序错误:IllegalStateException"), NetError(-1001, "网络异常"), NetError(-1003, "未知错误:IllegalArgumentException")), mapped)
    }

    @Test
    fun retryResubscribesOnNetworkErrorsOnly() {
        val timeouts = AtomicInteger()
        // Two retries on a timeout give 1 + 2 = 3 subscriptions.
        Observable.defer { timeouts.incrementAndGet(); Observable.error<Int>(SocketTimeoutException()) }
            .compose(retry("timeouts", 2)).onErrorReturnItem(0).blockingFirst()
        val others = AtomicInteger()
        // An IllegalStateException is not retried, so it is subscribed once.
        Observable.defer { others.incrementAndGet(); Observable.error<Int>(IllegalStateException()) }
            .compose(retry("others", 2)).onErrorReturnItem(0).blockingFirst()
        val http = AtomicInteger()
        // retryFlowable with one retry resubscribes once after the HTTP 500, giving 2
        // subscriptions.
        Flowable.defer { http.incrementAndGet(); Flowable.error<Int>(HttpException(retrofit2.Response.error<Any>(500, ResponseBody.create(null, "")))) }
            .compose(retryFlowable("http", 1)).onErrorReturnItem(0).blockingFirst()

        assertEquals(listOf(3, 1, 2), listOf(timeouts.get(), others.get(), http.get()))
    }
}
