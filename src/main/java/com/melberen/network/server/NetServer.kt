/*
 * Routes request models to the Retrofit ApiManager and delivers results in one of three ways:
 * asynchronously to a NetResponse callback on the Android main thread, synchronously as a NetData,
 * or as a bare Observable that callers compose themselves. Each entry point chooses the ApiManager
 * call from the model's concrete type (ModelNetMap or ModelNetList) and its NetMethod, and passes
 * the path, requestId and buildHeaders output. Query, form and DELETE calls send
 * copyNonNullEntries, while JSON calls send the model itself. The three cache strategies wrap
 * buildObservable with ResponseCacheHelper reads and writes, then hand the combined stream to
 * subscribeAndReturnId. A NetServer copies its configuration from one NetApi when constructed, and
 * the companion holds the provider registry and defaults shared by every instance.
 */
package com.melberen.network.server

import android.app.Application
import com.melberen.network.NetApi
import com.melberen.network.NetProvider
import com.melberen.network.common.IModelProtocol
import com.melberen.network.common.INetNormal
import com.melberen.network.common.INetSettingListener
import com.melberen.network.common.ModelNetList
import com.melberen.network.common.ModelNetMap
import com.melberen.network.common.NetData
import com.melberen.network.common.NetError
import com.melberen.network.common.NetMethod
import com.melberen.network.common.NetResponse
import com.melberen.network.common.schedulerIoFix10
import com.melberen.network.helper.CallResponseHandler
import com.melberen.network.helper.RequestRegistry
import com.melberen.network.helper.ResponseCacheHelper
import com.melberen.network.helper.RxResponseObserver
import com.melberen.network.util.LogLevel
import com.melberen.network.util.Logger
import com.tencent.mars.xlog.Log
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Call

/**
 * ============================================================================
 * 网络服务门面类 — 请求分发中枢
 * ============================================================================
 *
 * 封装 Retrofit 接口调用，根据 [IModelProtocol] 的实体类型（Map/List）自动路由
 * 到对应的 HTTP 方法，并提供本地缓存相关的请求策略。
 *
 * 核心职责：
 * - 持有 ApiManager 接口实例，建立 HTTP 请求链路
 * - 将 NetMethod 枚举映射到具体 Retrofit 调用
 * - 管理 BaseUrl、通用请求头、缓存辅助
 * - 按名称保存多个 NetProvider 实例
 *
 * @param netApi NetApi 配置对象，包含 Retrofit 实例和所有网络配置
 *
 * @see NetApi 网络配置类
 */
class NetServer(netApi: NetApi) {

    /**
     * Holds static state shared by every NetServer in the process; providers is a
     * ConcurrentHashMap, so lookups and registrations from different threads need no outside
     * locking.
     */
    companion object {
        /**
         * 多 API 注册表：按 key 存储 NetProvider 实例。
         */
        @JvmField
        val providers = ConcurrentHashMap<String, NetProvider>()

        /**
         * 获取 NetProvider。
         *
         * - name 为空时返回默认的 API 提供者
         * - 否则根据 API 名称返回对应的提供者实例
         */
        fun getProvider(name: String?): NetProvider {
            // A null or empty name never consults providers and resolves only to defaultProvider.
            if (name.isNullOrEmpty()) {
                // Throws a RuntimeException when no default has been set yet, instead of returning
                // null, so callers always get a non-null provider or an exception.
                return defaultProvider ?: throw RuntimeException("NetProvider.init(api,application) first")
            }
            // For a non-empty name the map lookup is the only source; there is no fallback to
            // defaultProvider.
            providers[name]?.let {
                return it
            }
            // Reached only when the name is non-empty and not registered; for example,
            // getProvider("pay") with no "pay" key throws with that name in the message.
            throw RuntimeException("NetProvider(${name}) not init")
        }

        /**
         * Volatile, so a provider assigned on one thread is seen by getProvider calls on other
         * threads, which read it without locking.
         */
        @Volatile
        @JvmField
        var defaultProvider: NetProvider? = null

        /**
         * Also volatile and process-wide; NetServer's own methods do not read it.
         */
        @Volatile
        @JvmField
        var application: Application? = null


        /**
         * Runs once, when the class is first initialized, before any provider lookup or instance
         * construction.
         */
        init {
            // 设置 Xlog 日志级别
            Log.setLevel(0, false)
        }
    }

    // ---- 初始化 ----

    /** ApiManager 接口实例，由 Retrofit.create() 动态生成 */
    val apiService: ApiManager = netApi.retrofit.create(ApiManager::class.java)

    /** 网络设置监听器，可提供自定义的 INetNormal 实现 */
    private val settingListener: INetSettingListener? = netApi.builder.settingListener

    /** 通用请求头 Map，构造时从 NetApi 复制而来，避免外部修改 */
    val commonHeaders: MutableMap<String, Any> = netApi.headers?.toMutableMap() ?: HashMap<String, Any>()

    /** 是否启用日志输出 */
    val enableLog = netApi.enableLog

    /** OkHttpClient 实例，与 NetApi 持有的是同一引用 */
    val client = netApi.client

    /** Retrofit 实例，来自 NetApi */
    val retrofit = netApi.retrofit

    /** 内部拦截器 */
    val innerInterceptor = netApi.netInnerInterceptor

    /**
     * BaseUrl，同时用于创建缓存辅助器。
     */
    val baseUrl = netApi.baseUrl

    /**
     * 缓存辅助器，懒加载创建。负责本地缓存策略中的缓存读写。
     */
    private val cacheHelper = lazy { ResponseCacheHelper(baseUrl) }

    // ========== 默认 INetNormal 实现，懒加载，settingListener 未提供时使用 ==========
    private val defaultNetNormal by lazy {
        // Built at most once per NetServer, and only if getNetNormal finds no netNormalImpl from
        // settingListener; when a listener supplies one, this default is never created.
        DefaultNetNormal()
    }

    /** NetResponse 接口的完全限定名，用于泛型类型解析时匹配 */
    private val responseTypeName = NetResponse::class.java.name

    // ========== 核心请求方法 ==========

    /**
     * 统一请求入口 — 根据实体类型自动路由到对应的 HTTP 方法。
     *
     * 支持的类型：
     * - [ModelNetMap] — 键值对参数（GET/POST/FORM_POST/FORM_PUT/PUT/DELETE）
     * - [ModelNetList] — JSON 数组参数（POST/PUT）
     *
     * 此方法为异步调用，结果通过 [netResponse] 回调返回。
     * 详见 [RxResponseObserver] 中的事件派发逻辑。
     *
     * @param model       请求实体，包含 URL、方法、参数、请求头等信息
     * @param netResponse 响应回调接口
     * @return 请求 ID，不支持的请求类型返回空串
     */
    fun <R> request(model: IModelProtocol, netResponse: NetResponse<R>?): String {
        // The when below is the returned value and has no else branch, so it must cover every
        // NetMethod; a ModelNetMap therefore never reaches the unsupported-request fallback.
        if (model is ModelNetMap) {
            return when (model.method) {
                // JSON-body calls pass the whole model as the body, while GET, form and DELETE
                // calls pass copyNonNullEntries, so null values are dropped rather than sent.
                NetMethod.POST -> {
                    // The timestamp is taken just before dispatch and handed to RxResponseObserver
                    // with the selected INetNormal; the last argument is null here, whereas
                    // subscribeAndReturnId passes its source.
                    val startTime = System.currentTimeMillis()
                    // observeOn moves every callback to the Android main thread; the request ID is
                    // returned immediately, before any response arrives.
                    apiService.postJsonObservable(model.urlOrPath, model, model.requestId, buildHeaders(model))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(RxResponseObserver(model, this, netResponse, getNetNormal(), startTime, null))
                    model.requestId
                }
                NetMethod.GET -> {
                    val startTime = System.currentTimeMillis()
                    // Parameters go through copyNonNullEntries, so a model {"page":1,"q":null}
                    // sends only page=1.
                    apiService.getObservable(model.urlOrPath, copyNonNullEntries(model), model.requestId, buildHeaders(model))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(RxResponseObserver(model, this, netResponse, getNetNormal(), startTime, null))
                    model.requestId
                }
                NetMethod.FORM_POST -> {
                    val startTime = System.currentTimeMillis()
                    apiService.postFormObservable(model.urlOrPath, copyNonNullEntries(model), model.requestId, buildHeaders(model))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(RxResponseObserver(model, this, netResponse, getNetNormal(), startTime, null))
                    model.requestId
                }
                NetMethod.FORM_PUT -> {
                    val startTime = System.currentTimeMillis()
                    apiService.putFormObservable(model.urlOrPath, copyNonNullEntries(model), model.requestId, buildHeaders(model))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(RxResponseObserver(model, this, netResponse, getNetNormal(), startTime, null))
                    model.requestId
                }
                NetMethod.PUT -> {
                    val startTime = System.currentTimeMillis()
                    apiService.putJsonObservable(model.urlOrPath, model, model.requestId, buildHeaders(model))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(RxResponseObserver(model, this, netResponse, getNetNormal(), startTime, null))
                    model.requestId
                }
                NetMethod.DELETE -> {
                    val startTime = System.currentTimeMillis()
                    apiService.deleteObservable(model.urlOrPath, copyNonNullEntries(model), model.requestId, buildHeaders(model))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(RxResponseObserver(model, this, netResponse, getNetNormal(), startTime, null))
                    model.requestId
                }
            }
        } else if (model is ModelNetList) {
            // List models accept only POST and PUT, and both send the list as a JSON body; any
            // other method falls through to the error path below.
            if (model.method == NetMethod.POST) {
                val startTime = System.currentTimeMillis()
                apiService.postJsonObservable(model.urlOrPath, model, model.requestId, buildHeaders(model))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(RxResponseObserver(model, this, netResponse, getNetNormal(), startTime, null))
                return model.requestId
            } else if (model.method == NetMethod.PUT) {
                val startTime = System.currentTimeMillis()
                apiService.putJsonObservable(model.urlOrPath, model, model.requestId, buildHeaders(model))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(RxResponseObserver(model, this, netResponse, getNetNormal(), startTime, null))
                return model.requestId
            }
        }
        // Reached by a ModelNetList whose method is not POST or PUT, or by any other
        // IModelProtocol type; no network call is made.
        Logger.log(
            "network",
            "error-> url:${model.urlOrPath}, ${model.method.name} is not supported by this Model",
            LogLevel.LEVEL_ERROR
        )
        // The callback still receives onError followed by onComplete, both with an empty request
        // ID that matches the returned empty string.
        netResponse?.apply {
            onError("", NetProvider.NET_ERROR_OTHER, "无效的请求")
            onComplete("")
        }
        return ""
    }

    /**
     * 同步请求入口 — 阻塞直到返回结果。
     *
     * 复用 [request] 的 URL 分发和 headers 构建逻辑，但使用 Retrofit Call.execute()
     * 替代异步 Observable 进行阻塞调用。解析逻辑交给 CallResponseHandler。
     *
     * 支持路由：ModelNetMap（所有 method）、ModelNetList（POST/PUT）
     *
     * @param model 请求实体，包含 URL、方法、参数、请求头等信息
     * @param type  期望的解析类型（Java Type）
     * @return 解析后的 NetData 泛型响应
     */
    fun <R> executeSync(model: IModelProtocol, type: Type): NetData<R> {
        // Taken before the call is built, so the elapsed time handed to CallResponseHandler
        // includes header building and the blocking execute.
        val startTime = System.currentTimeMillis()

        // Chooses the same ApiManager route as request but uses the Call variants; null marks an
        // unsupported model and skips both registry tracking and execution.
        val call: Call<ResponseBody>? = if (model is ModelNetMap) {
            when (model.method) {
                NetMethod.POST ->
                    apiService.postJsonCall(model.urlOrPath, model, model.requestId, buildHeaders(model))
                NetMethod.GET ->
                    apiService.getCall(model.urlOrPath, copyNonNullEntries(model), model.requestId, buildHeaders(model))
                NetMethod.FORM_POST ->
                    apiService.postFormCall(model.urlOrPath, copyNonNullEntries(model), model.requestId, buildHeaders(model))
                NetMethod.FORM_PUT ->
                    apiService.putFormCall(model.urlOrPath, copyNonNullEntries(model), model.requestId, buildHeaders(model))
                NetMethod.PUT ->
                    apiService.putJsonCall(model.urlOrPath, model, model.requestId, buildHeaders(model))
                NetMethod.DELETE ->
                    apiService.deleteCall(model.urlOrPath, copyNonNullEntries(model), model.requestId, buildHeaders(model))
            }
        } else if (model is ModelNetList) {
            // Any method other than POST or PUT yields null for a list model, as does any model
            // that is neither a map nor a list.
            when (model.method) {
                NetMethod.POST ->
                    apiService.postJsonCall(model.urlOrPath, model, model.requestId, buildHeaders(model))
                NetMethod.PUT ->
                    apiService.putJsonCall(model.urlOrPath, model, model.requestId, buildHeaders(model))
                else -> null
            }
        } else null

        return if (call != null) {
            val handler = CallResponseHandler(
                model, this, type, getNetNormal(), startTime
            )
            // The call is registered under the request ID before executing, so it sits in
            // RequestRegistry while execute blocks.
            RequestRegistry.track(model.requestId, call, null, null)
            try {
                // execute blocks the calling thread until a response or failure, so this method
                // has to run off the Android main thread.
                val response = call.execute()
                handler.parseResponse<R>(response)
            } catch (e: Throwable) {
                // On any failure the entry keyed by requestId is removed from pendingCalls here;
                // the success path does not remove it within this method.
                RequestRegistry.pendingCalls.remove(model.requestId)
                // A NetError keeps its own code and message; any other Throwable maps to
                // NET_ERROR_OTHER, and a null message becomes an empty string.
                val errorData = if (e is NetError) {
                    NetData<R>(e.code, null, e.message)
                } else {
                    NetData<R>(
                        NetProvider.NET_ERROR_OTHER, null, e.message ?: ""
                    )
                }
                // Errors are returned rather than thrown, so callers check isSuccess instead of
                // catching.
                errorData.isSuccess = false
                errorData
            }
        } else {
            // The unsupported case only logs and returns a failed NetData with NET_ERROR_OTHER,
            // without touching the network or RequestRegistry.
            Logger.log(
                "network",
                "error-> url:${model.urlOrPath}, ${model.method.name} is not supported by this Model",
                LogLevel.LEVEL_ERROR
            )
            NetData<R>(
                NetProvider.NET_ERROR_OTHER, null, "无效的请求"
            ).also { it.isSuccess = false }
        }
    }

    /**
     * 构建仅网络请求的 Observable，不订阅。
     * 供需要自行编排 RxJava 链的场景使用。
     *
     * @param model 请求实体
     * @return ResponseBody 的 Observable，调用方需自行 subscribe
     */
    fun buildObservable(model: IModelProtocol): Observable<ResponseBody> {
        // Picks the same routes as request but leaves subscription and threading to the caller;
        // buildHeaders runs now, when this method is called.
        return when (model) {
            is ModelNetMap -> when (model.method) {
                NetMethod.POST ->
                    apiService.postJsonObservable(model.urlOrPath, model, model.requestId, buildHeaders(model))
                NetMethod.GET ->
                    apiService.getObservable(model.urlOrPath, copyNonNullEntries(model), model.requestId, buildHeaders(model))
                NetMethod.FORM_POST ->
                    apiService.postFormObservable(model.urlOrPath, copyNonNullEntries(model), model.requestId, buildHeaders(model))
                NetMethod.FORM_PUT ->
                    apiService.putFormObservable(model.urlOrPath, copyNonNullEntries(model), model.requestId, buildHeaders(model))
                NetMethod.PUT ->
                    apiService.putJsonObservable(model.urlOrPath, model, model.requestId, buildHeaders(model))
                NetMethod.DELETE ->
                    apiService.deleteObservable(model.urlOrPath, copyNonNullEntries(model), model.requestId, buildHeaders(model))
            }
            is ModelNetList -> {
                if (model.method == NetMethod.POST) {
                    apiService.postJsonObservable(model.urlOrPath, model, model.requestId, buildHeaders(model))
                } else if (model.method == NetMethod.PUT) {
                    apiService.putJsonObservable(model.urlOrPath, model, model.requestId, buildHeaders(model))
                } else {
                    // Unsupported list methods and unknown model types return Observable.error
                    // instead of throwing, so the failure reaches the subscriber's onError only
                    // once it subscribes.
                    Logger.log("network", "error-> url:${model.urlOrPath}, ${model.method.name} is not supported by this Model", LogLevel.LEVEL_ERROR)
                    Observable.error(RuntimeException("无效的请求"))
                }
            }
            else -> {
                Logger.log("network", "error-> url:${model.urlOrPath}, ${model.method.name} is not supported by this Model", LogLevel.LEVEL_ERROR)
                Observable.error(RuntimeException("无效的请求"))
            }
        }
    }

    // ========== 本地优先策略方法 ==========

    /**
     * 本地优先策略 — 本地缓存有数据时直接返回缓存，否则请求网络。
     *
     * 流程：
     * 1. 尝试从本地读取缓存的响应数据
     * 2. 如果本地有数据（contentLength > 0），直接返回
     * 3. 如果本地没有数据，请求网络并将结果写入本地缓存
     *
     * 缓存读写由 [ResponseCacheHelper] 统一管理。
     *
     * @param model       请求实体
     * @param netResponse 响应回调接口
     * @return 请求 ID
     */
    fun <R> requestLocalFirst(model: IModelProtocol, netResponse: NetResponse<R>): String {
        // Wrapping the read in flatMap over a dummy item defers it until subscription, and
        // subscribeOn runs it on schedulerIoFix10 instead of the calling thread.
        val local = Observable.just(1).flatMap {
            val body = cacheHelper.value.read(model)
            // A cached body counts only when contentLength is above zero; a length of zero, or an
            // unknown length of -1, is treated as a miss and completes empty.
            if (body.contentLength() > 0) Observable.just(body) else Observable.empty<ResponseBody>()
        }.subscribeOn(schedulerIoFix10)
        val remote = buildObservable(model).map { body ->
            val s = body.string()
            cacheHelper.value.write(model, s)
            s.toResponseBody(body.contentType())
        }
        // switchIfEmpty subscribes to remote only when the cache yielded nothing, so a cache hit
        // makes no network request; an empty remote body is still delivered.
        val source = local.switchIfEmpty(remote)
        return subscribeAndReturnId(source, model, netResponse)
    }

    /**
     * 本地或远程策略 — 依次串联本地缓存和网络请求，只取第一条数据。
     *
     * 流程：
     * 1. 尝试从本地读取缓存的响应数据
     * 2. 如果本地有数据（contentLength > 0），直接返回
     * 3. 如果本地没有数据，请求网络并将结果写入本地缓存
     *
     * @param model       请求实体
     * @param netResponse 响应回调接口
     * @return 请求 ID
     */
    fun <R> requestLocalOrRemote(model: IModelProtocol, netResponse: NetResponse<R>): String {
        val local = Observable.just(1).flatMap {
            val body = cacheHelper.value.read(model)
            if (body.contentLength() > 0) Observable.just(body) else Observable.empty<ResponseBody>()
        }.subscribeOn(schedulerIoFix10)
        val remote = buildObservable(model).map { body ->
            val s = body.string()
            cacheHelper.value.write(model, s)
            s.toResponseBody(body.contentType())
        }
        // concat starts remote only after local completes, take(1) stops after the first body, and
        // takeWhile ends the stream at the first empty body; for example, a cache miss followed by
        // an empty server reply completes with no body delivered.
        val source = Observable.concat(local, remote).takeWhile { body ->
            body.contentLength() > 0
        }.take(1)
        return subscribeAndReturnId(source, model, netResponse)
    }

    /**
     * 本地和远程策略 — 先返回本地数据，再请求网络。
     *
     * 流程：
     * 1. 读取本地缓存并返回
     * 2. 发起网络请求，写入本地缓存并返回
     * 3. 使用 RxJava concat/takeWhile 实现串联
     *
     * @param model       请求实体
     * @param netResponse 响应回调接口
     * @return 请求 ID
     */
    fun <R> requestLocalAndRemote(model: IModelProtocol, netResponse: NetResponse<R>): String {
        val local = Observable.just(1).flatMap {
            val body = cacheHelper.value.read(model)
            if (body.contentLength() > 0) Observable.just(body) else Observable.empty<ResponseBody>()
        }.subscribeOn(schedulerIoFix10)
        val remote = buildObservable(model).map { body ->
            val s = body.string()
            cacheHelper.value.write(model, s)
            s.toResponseBody(body.contentType())
        }
        // Unlike the other strategies, both sources can emit here: on a cache hit the callback
        // sees the cached body and then the network body, each as a separate onNext; takeWhile
        // ends the stream at the first body of length zero or less.
        val source = Observable.concat(local, remote)
            .takeWhile { body -> body.contentLength() > 0 }
        return subscribeAndReturnId(source, model, netResponse)
    }

    // ========== 内部辅助方法 ==========

    /**
     * 解析 [NetResponse] 泛型接口的实际类型参数。
     *
     * 通过反射遍历回调类及其父类的泛型接口声明，提取 NetResponse&lt;R&gt; 中的 R 类型。
     *
     * @param netResponse 响应回调接口实例
     * @return 泛型实参类型，解析失败返回 null
     */
    fun <T> resolveResponseType(netResponse: NetResponse<T>?): Type? {
        // A null callback leaves clazz null and returns null at once.
        var clazz: Class<*>? = netResponse?.javaClass

        // Walks from the runtime class up through its superclasses, checking only the interfaces
        // each class declares directly; an interface reached only through another interface is not
        // inspected.
        while (clazz != null) {
            val genericInterfaces = clazz.genericInterfaces
            for (genericInterface in genericInterfaces) {
                if (genericInterface is ParameterizedType) {
                    val rawType = genericInterface.rawType
                    // Compares by fully qualified name against responseTypeName; for an anonymous
                    // object : NetResponse<User>, this finds NetResponse<User> and returns User.
                    if ((rawType as Class<*>).name == responseTypeName) {
                        val typeArguments = genericInterface.actualTypeArguments
                        if (typeArguments.isNotEmpty()) {
                            return typeArguments[0]
                        }
                    }
                }
            }
            clazz = clazz.superclass
        }
        // Returned when no class in the chain directly declares NetResponse with a type argument,
        // as with a raw implementation.
        return null
    }

    /**
     * 订阅组装好的 Observable 并返回请求 ID。
     *
     * 使用 [RxResponseObserver] 接收回调事件。
     *
     * @param source      待订阅的 Observable（缓存策略组装的或调用方自建的）
     * @param model       请求实体
     * @param netResponse 响应回调接口
     * @return 请求 ID
     */
    fun <R> subscribeAndReturnId(
        source: Observable<ResponseBody>, model: IModelProtocol,
        netResponse: NetResponse<R>
    ): String {
        // The time is taken at subscription, so for the cache strategies it covers the cache read
        // as well as the network call.
        val startTime = System.currentTimeMillis()
        source
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(RxResponseObserver(model, this, netResponse, getNetNormal(), startTime, source))
        // The ID is returned right after subscribing; results arrive later on the main thread.
        return model.requestId
    }

    /**
     * 构建完整请求头 Map。
     *
     * 合并策略：
     * - 若 model 未指定 headers，使用通用请求头的副本
     * - 若 model 指定了 headers 且 useCommon=true，以通用请求头为基础，
     *   将 model 的非空 headers 逐条覆盖
     * - 若 model 指定了 headers 且 useCommon=false，仅使用 model 的非空 headers
     *
     * 附加处理：
     * - token.tag：写入 noToken 的值；noToken 为 true 时移除 token 头
     * - time.connect/time.read/time.write：仅当 model 设置了超时时间时注入
     *
     * @param model 请求实体
     * @return 包含所有合并头信息的 HashMap
     */
    fun buildHeaders(model: IModelProtocol): HashMap<String, Any> {
        // An empty model header set is treated like null: common headers are copied even when
        // useCommon is false.
        val headers = model.headers
        val finalHeaders = if (headers == null || headers.isEmpty()) {
            // Each branch builds a fresh HashMap, so the edits below never alter commonHeaders.
            HashMap<String, Any>(commonHeaders)
        } else {
            val result = if (headers.useCommon) {
                HashMap<String, Any>(commonHeaders)
            } else {
                HashMap<String, Any>()
            }
            // Non-null model values override common ones with the same key, and null values are
            // skipped rather than removing a common header; for example, common {token=a, lang=zh}
            // with model {lang=en, x=null} and useCommon true gives {token=a, lang=en}.
            for ((key, value) in headers.entries) {
                if (value != null) {
                    result[key] = value
                }
            }
            result
        }
        // token.tag is always set, to true or false; with noToken the token header is also
        // removed, even if the model itself supplied it.
        finalHeaders["token.tag"] = model.noToken
        if (model.noToken) {
            finalHeaders.remove("token")
        }
        // Timeouts of zero or less add no header; for example, connectTimeOutMillis 5000 adds
        // time.connect=5000, while 0 leaves time.connect out.
        if (model.connectTimeOutMillis > 0) {
            finalHeaders["time.connect"] = model.connectTimeOutMillis
        }
        if (model.readTimeoutMills > 0) {
            finalHeaders["time.read"] = model.readTimeoutMills
        }
        if (model.writeTimeoutMills > 0) {
            finalHeaders["time.write"] = model.writeTimeoutMills
        }
        return finalHeaders
    }

    /**
     * 复制 map 的非空值到新的 HashMap。
     */
    fun copyNonNullEntries(model: ModelNetMap): HashMap<String, Any> {
        // Builds a new map on every call and leaves the model unchanged; {"a":1,"b":null} yields
        // {"a":1}.
        val result = HashMap<String, Any>()
        for ((k, v) in model) {
            if (v != null) result[k] = v
        }
        return result
    }

    /**
     * 返回 INetNormal 实现：优先使用 settingListener 提供的实现，
     * 否则使用懒加载的默认实现。
     */
    fun getNetNormal(): INetNormal = settingListener?.netNormalImpl ?: defaultNetNormal


}
