/*
 * Keeps one NetProvider per base URL, built by init and stored in NetServer.providers, and marks
 * one as the default when an Application is passed. Instance methods mostly forward to the
 * NetServer they wrap and offer four styles of call: callbacks that return a request id, coroutine
 * Deferreds, RxJava Observables, and blocking execute. Pending requests are tracked in the shared
 * RequestRegistry maps and downloads in DownloadManager, and the cancel methods work on those.
 * init has to run before getNetProvider or main can look a provider up.
 */
package com.melberen.network

import android.app.Application
import com.google.gson.reflect.TypeToken
import com.melberen.network.common.DownloadProtocol
import com.melberen.network.common.DownloadStatus
import com.melberen.network.common.IModelProtocol
import com.melberen.network.common.ModelNetList
import com.melberen.network.common.ModelNetMap
import com.melberen.network.common.NetData
import com.melberen.network.common.NetResponse
import com.melberen.network.common.UploadProtocol
import com.melberen.network.common.schedulerIoFix10
import com.melberen.network.download.DownloadManager
import com.melberen.network.download.DownloadTask
import com.melberen.network.helper.ProgressRequestBody
import com.melberen.network.helper.RequestRegistry
import com.melberen.network.helper.RxResponseObserver
import com.melberen.network.monitor.TaskQueue
import com.melberen.network.monitor.interceptor.HttpMonitorInterceptor
import com.melberen.network.monitor.interceptor.NetworkStatsInterceptor
import com.melberen.network.monitor.model.WeakNetRule
import com.melberen.network.server.NetServer
import com.melberen.network.util.LogLevel
import com.melberen.network.util.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import java.lang.ref.WeakReference
import java.lang.reflect.Type
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

/**
 * The constructor is private, so a provider only comes from init, which also registers it.
 */
class NetProvider private constructor(private val netServer: NetServer) {

    companion object {

        /**
         * 初始化请求框架
         * @param netApi 接口模型
         * @param application 不为空时作为主要请求提供者
         */
        @JvmOverloads
        fun init(netApi: NetApi, application:Application? = null):NetProvider{
            // Registering under api.baseUrl overwrites any earlier provider stored under the same
            // key.
            val api = NetServer(netApi)
            val netProvider = NetProvider(api)
            NetServer.providers[api.baseUrl] = netProvider
            if (application != null){
                //主要请求框架初始化
                if (NetServer.defaultProvider != null) {
                    Logger.log("network", "main provider will be replaced", LogLevel.LEVEL_ERROR)
                }
                NetServer.application = application
                NetServer.defaultProvider = netProvider
                Logger.log("network", "main provider init completed,url:${api.baseUrl}", LogLevel.LEVEL_DEBUG)
            }
            // The result is looked up again from the registry by netApi.baseUrl rather than
            // returning netProvider directly.
            return NetServer.getProvider(netApi.baseUrl)
        }

        /**
         * 获取请求提供者
         */
        @Throws(RuntimeException::class)
        fun getNetProvider(baseUrl:String):NetProvider{
            return NetServer.getProvider(baseUrl)
        }

        /**
         * 获取主要请求提供者
         */
        fun main():NetProvider{
            return NetServer.getProvider(null)
        }

        /**
         * 废弃请求列表
         */
        fun cancelAllRequest(){
            // Calls are held through weak references, so a call that has already been collected
            // gives null and is skipped; the whole map is cleared afterwards.
            if (RequestRegistry.pendingCalls.isNotEmpty()){
                RequestRegistry.pendingCalls.forEach {
                    val call = it.value.get()
                    call?.cancel()
                }
                RequestRegistry.pendingCalls.clear()
            }
            // Each entry pairs a disposable with an optional callback; dispose errors are
            // swallowed so the loop reaches every entry.
            if (RequestRegistry.pendingDisposables.isNotEmpty()){
                RequestRegistry.pendingDisposables.forEach {
                    run {
                        try {
                            if (!it.value.first.isDisposed) {
                                it.value.first.dispose()
                            }
                        } catch (_: Throwable) {
                        }
                        // The callback gets NET_ERROR_CANCEL and then onComplete, each wrapped in
                        // runCatching so a throwing callback cannot stop the remaining entries.
                        it.value.second?.run {
                            runCatching {  this.onError(it.key, NET_ERROR_CANCEL, "请求取消") }
                            runCatching {  this.onComplete(it.key) }
                        }
                    }
                }
                RequestRegistry.pendingDisposables.clear()
            }
        }

        /**
         * 添加禁止网络地址
         * @param url 禁止访问的地址
         * @param speedKB 响应速度 单位KB/s
         * @param timeoutError 访问超时 单位毫秒
         */
        fun addNetWeakBlackList(url: String,speedKB:Long = 1L, timeoutError:Long = 0L){
            // Rules are keyed by URL, so adding the same URL again replaces its earlier rule;
            // speedKB defaults to 1 and timeoutError to 0.
            NetworkStatsInterceptor.blackList[url] = WeakNetRule(url,speedKB,timeoutError)
        }

        /**
         * 移除禁止网络地址
         * @param url 禁止访问的地址
         */
        fun removeNetWeakBlackList(url: String){
            NetworkStatsInterceptor.blackList.remove(url)
        }

        /**
         * 是否开启 弱网模拟
         * @param enable 是否启用
         */
        fun enableWeakNet(enable:Boolean){
            NetworkStatsInterceptor.enabled = enable
        }

        /**
         * 是否开启 抓取网络请求模式
         */
        fun enableRecordNet(enable:Boolean){
            // Enabling fails early if init was never given an Application; in that case the return
            // comes before HttpMonitorInterceptor.enabled is set, so the flag keeps its old value.
            if (enable){
                if (NetServer.application == null){
                    Logger.log("network", "record start fail, NetProvider.init(api,application) first", LogLevel.LEVEL_ERROR)
                    return
                }
                // A new RecordThread is started only when there is no worker or the current one
                // has been asked to stop, so enabling twice does not start a second thread.
                if(TaskQueue.worker == null || TaskQueue.worker!!.stopRequested){
                    TaskQueue.worker = TaskQueue.RecordThread()
                    Thread(TaskQueue.worker, "").start()
                }
            }else{
                // Stop is sent only to a worker that is still running.
                if(TaskQueue.worker != null && TaskQueue.worker!!.stopRequested.not()){
                    TaskQueue.worker!!.stop()
                }
            }
            HttpMonitorInterceptor.enabled = enable
        }

        /**
         * Local failures use negative codes so they stay apart from HTTP statuses; 401 is the one
         * code equal to an HTTP status, and NET_ERROR_SUCCESS is negative as well.
         */
        const val NET_ERROR_HTTP = -1000 //网络异常
        const val NET_ERROR_HTTP_UNAUTHORIZED = 401 //认证异常
        const val NET_ERROR_NETWORK = -1001 //网络异常或超时
        const val NET_ERROR_DATA = -1002 //数据异常或丢失
        const val NET_ERROR_OTHER = -1003  //其他异常
        const val NET_ERROR_CANCEL = -1004 //请求取消
        const val NET_ERROR_SUCCESS = -1005 //请求成功
    }

    /**
     * 网络地址
     */
    val baseUrl get() = netServer.baseUrl
    /**
     * 网络接口
     */
    fun <R> request(observable: Observable<ResponseBody>, model: IModelProtocol, response: NetResponse<R>): String = netServer.subscribeAndReturnId(observable,model,response)
    /**
     * 网络接口
     */
    fun <R> request(model: ModelNetList, response: NetResponse<R>?=null): String = netServer.request<R>(model,response)
    /**
     * 网络接口
     */
    fun <R> request(model: ModelNetMap, response: NetResponse<R>?=null): String = netServer.request<R>(model,response)

    /**
     * The reified R is turned into a java Type through typeOf, so generic arguments such as
     * List<MyData> reach the parser intact.
     */
    @OptIn(ExperimentalStdlibApi::class)
    inline fun <reified R:Any> request2(scope: CoroutineScope, model: ModelNetMap):Deferred<NetData<R>> = request2(scope, model, typeOf<R>().javaType)

    /**
     * Passing a new SupervisorJob in the context makes it the parent of this async, so cancelling
     * scope does not cancel the Deferred and a failure here does not cancel scope; ensureActive
     * checks for cancellation once before the blocking executeSync.
     */
    fun <R:Any> request2(scope: CoroutineScope, model: ModelNetMap, type: Type) = scope.async(Dispatchers.IO+ SupervisorJob()) {  this.ensureActive(); netServer.executeSync<R>(model,type) }


    @OptIn(ExperimentalStdlibApi::class)
    inline fun <reified R:Any> request2(scope: CoroutineScope, model: ModelNetList):Deferred<NetData<R>> = request2(scope, model, typeOf<R>().javaType)

    /**
     * Same as the map variant, for list-shaped request models.
     */
    fun <R:Any> request2(scope: CoroutineScope, model: ModelNetList, type: Type) = scope.async(Dispatchers.IO+ SupervisorJob()) {  this.ensureActive(); netServer.executeSync<R>(model,type) }

    /**
     * 直接返回值式网络接口
     * val typeMyDataList = object : TypeToken<MyData>() {}
     */
    fun <R> request2(scope: CoroutineScope, model: ModelNetMap, typeToken: TypeToken<R>) = scope.async(Dispatchers.IO+ SupervisorJob()) {  this.ensureActive(); execute(model,typeToken) }
    /**
     * 直接返回值式网络接口
     * val typeMyDataList = object : TypeToken<List<MyData>>() {}
     */
    fun <R> request2(scope: CoroutineScope, model: ModelNetList, typeToken: TypeToken<R>) = scope.async(Dispatchers.IO+ SupervisorJob()) {  this.ensureActive(); execute(model,typeToken) }
    /**
     * 直接返回值式网络接口
     * val typeMyDataList = object : TypeToken<MyData>() {}
     */
    fun <R> execute(model:ModelNetMap, typeToken: TypeToken<R>):NetData<R> = netServer.executeSync(model, typeToken.type)
    /**
     * 直接返回值式网络接口
     * val typeMyDataList = object : TypeToken<List<MyData>>() {}
     */
    fun <R> execute(model:ModelNetList, typeToken: TypeToken<R>):NetData<R> = netServer.executeSync(model, typeToken.type)
    /**
     * 异步接口请求
     * val typeMyDataList = object : TypeToken<MyData>() {}
     */
    fun <R> requestObservableAsync(model:ModelNetMap, typeToken: TypeToken<R>):Observable<NetData<R>> = Observable.create<NetData<R>>{
        // execute blocks on the thread chosen by subscribeOn(schedulerIoFix10); if it throws,
        // Observable.create passes the exception to onError.
        it.onNext(this.execute(model,typeToken))
        it.onComplete()
    }.subscribeOn(schedulerIoFix10)
    /**
     * 异步接口请求
     * val typeMyDataList = object : TypeToken<List<MyData>>() {}
     */
    fun <R> requestObservableAsync(model:ModelNetList, typeToken: TypeToken<R>):Observable<NetData<R>> = Observable.create<NetData<R>>{
        it.onNext(this.execute(model,typeToken))
        it.onComplete()
    }.subscribeOn(schedulerIoFix10)

    /**
     * The observable is returned without being subscribed, so nothing is sent until the caller
     * subscribes.
     */
    fun requestObservable(model: ModelNetMap):Observable<ResponseBody> = netServer.buildObservable(model)

    fun requestObservable(model: ModelNetList):Observable<ResponseBody> = netServer.buildObservable(model)
    /**
     * 上传文件
     */
    fun <T> upload(uploadModel: UploadProtocol, response: NetResponse<T>):String{
        // The start time goes to RxResponseObserver so it can measure how long the upload took.
        val startMonitor = System.currentTimeMillis()
        // When dispositionName is empty the form field falls back to "file"; ProgressRequestBody
        // wraps the body so the progress listener hears about bytes as they are written.
        val observable = netServer.apiService.postMultipartObservable(uploadModel.urlOrPath,
            uploadModel.requestId,
            netServer.buildHeaders(uploadModel),
            uploadModel.partMap,
            MultipartBody.Part.createFormData(uploadModel.dispositionName.ifEmpty { "file" },uploadModel.fileName, ProgressRequestBody(uploadModel.partBody, uploadModel.progressListener))
        )
        // Results are delivered on the main thread, and the request id is returned at once, before
        // the upload finishes.
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(RxResponseObserver(uploadModel,netServer,response,netServer.getNetNormal(),startMonitor,null))
        return uploadModel.requestId
    }
    /**
     * 下载文件接口
     */
    fun download(downloadModel: DownloadProtocol, response: NetResponse<DownloadStatus>):String {
        // An empty URL is reported with an empty id and code -1, and no task is created.
        if (downloadModel.urlOrPath.isEmpty()){
            response.onError("",-1,"url maybe illegal")
            return ""
        }
        // A task has to be in both tasksById and queue to be picked up by startNextTask.
        fun addLocalTask(task:DownloadTask,key: String){
            DownloadManager.tasksById[key] = task
            DownloadManager.queue.add(key)
        }
        val task = DownloadTask(downloadModel.requestId,downloadModel, netServer.apiService, WeakReference(response),netServer.buildHeaders(downloadModel))
        // Tasks are keyed by URL, not requestId, so a second download of the same URL is refused:
        // the existing task's callback gets NET_ERROR_OTHER with the new task's requestId, and the
        // new task is never added.
        val startTaskId = task.protocol.urlOrPath
        DownloadManager.tasksById[startTaskId]?.also {
            it.callback.get()?.apply {
                runCatching { this.onError( task.requestId,NET_ERROR_OTHER,"download duplicate") }
                runCatching { this.onComplete(task.requestId) }
            }
        } ?: addLocalTask(task, startTaskId)
        // startNextTask runs whether or not the new task was added.
        DownloadManager.startNextTask()
        // The new requestId is returned even when the download was refused as a duplicate.
        return task.requestId
    }

    /**
     * 网络接口 先加载缓存数据再从网络请求覆盖，以第一次操作返回为标准，若需要再操作以viewModel更改数据方式封装
     */
    fun <R> requestLocalFirst(model: ModelNetMap,response: NetResponse<R>):String{
        return netServer.requestLocalFirst(model,response)
    }

    /**
     * 网络接口 先加载缓存数据再从网络请求覆盖，以第一次操作返回为标准，若需要再操作以viewModel更改数据方式封装
     */
    fun <R> requestLocalFirst(model: ModelNetList,response: NetResponse<R>):String{
        return netServer.requestLocalFirst(model,response)
    }
    /**
     * 网络接口 先加载缓存数据，然后比较缓存数据，响应时间、缓存Code值、缓存body.size 以其一不相同则从网络请求数据更新
     */
    fun <R> requestLocalOrRemote(model: ModelNetMap,response: NetResponse<R>):String{
        return netServer.requestLocalOrRemote(model,response)
    }
    /**
     * 网络接口 先加载缓存数据，然后比较缓存数据，响应时间、缓存Code值、缓存body.size 以其一不相同则从网络请求数据更新
     */
    fun <R> requestLocalOrRemote(model: ModelNetList,response: NetResponse<R>):String{
        return netServer.requestLocalOrRemote(model,response)
    }

    /**
     * 网络接口 显示缓存数据，同时从网络加载数据覆盖以网络数据为最终数据，若数据发生变化在监听对象中处理
     */
    fun <R> requestLocalAndRemote(model: ModelNetMap,response: NetResponse<R>):String{
        return netServer.requestLocalAndRemote(model,response)
    }
    /**
     * 网络接口 显示缓存数据，同时从网络加载数据覆盖以网络数据为最终数据，若数据发生变化在监听对象中处理
     */
    fun <R> requestLocalAndRemote(model: ModelNetList,response: NetResponse<R>):String{
        return netServer.requestLocalAndRemote(model,response)
    }
    /**
     * 公开方法创建接口
     */
    fun <T> create(clazz:Class<T>):T{
        // Interfaces built here share the provider's Retrofit instance, so they use the same
        // client and base URL.
        return netServer.retrofit.create(clazz)
    }
    fun getOkHttpClient():OkHttpClient{
        return netServer.client
    }
    /**
     * 添加全局请求头
     */
    fun addHeaders(headers: Map<String, Any?>){
        for (set in headers){
            // Null values are stored as an empty string, because addHeader cannot take null.
            netServer.commonHeaders[set.key] = set.value ?: ""
        }
    }
    /**
     * 添加请求头
     */
    fun addHeader(key:String, value:Any){
        netServer.commonHeaders[key] = value
    }
    /**
     * 获取请求头的值
     */
    fun hasHeader(key:String):Any?{
        // Returns the stored value, or null when the key is absent, rather than a Boolean.
        return netServer.commonHeaders[key]
    }
    /**
     * 删除全部请求头
     */
    fun deleteHeaders(){
        return netServer.commonHeaders.clear()
    }
    /**
     * 删除请求头
     */
    fun deleteHeader(key:String){
        netServer.commonHeaders.remove(key)
    }

    /**
     * 取消请求
     */
    fun cancelRequest(vararg requestIds: String){
        if (requestIds.isEmpty()) return
        requestIds.forEach {
            if (it.isNotEmpty())
                // Empty ids are skipped, and exactKey is true only for ids that contain ':'.
                RequestRegistry.cancel(it,invokeError = true,exactKey = it.contains(":"),null)
        }
    }

    /**
     * 取消下载
     */
    fun cancelDownload(vararg requestIds: String){
        if (requestIds.isEmpty()) return
        requestIds.forEach {
            if (it.isEmpty())return@forEach
            // An id containing ':' is treated as one exact disposables key; the pair's second
            // value is the tasksById key of the task to drop.
            if (it.contains(":")){
                DownloadManager.disposables[it]?.run {
                    val removed = DownloadManager.tasksById.remove(this.second)
                    try {
                        if (!this.first.isDisposed) {
                            this.first.dispose()
                        }
                    } catch (_: Throwable) {
                    }
                    // Only a task that was actually removed is notified, and its callback is
                    // skipped if the weak reference has been cleared.
                    removed?.also { task ->
                        task.callback.get()?.also { callback -> run{
                            runCatching { callback.onError( task.requestId,NET_ERROR_CANCEL,"download cancel") }
                            runCatching { callback.onComplete( task.requestId) }
                        } }
                    }

                }
                return@forEach
            }
            // Without ':' the id works as a prefix, so "abc" matches both "abc:1" and "abc:2";
            // entries are removed through iterator.remove so the map is not changed out from under
            // the loop.
            DownloadManager.disposables.iterator().also { iterator ->
                while (iterator.hasNext()){
                    iterator.next().takeIf { entry ->
                        entry.key.startsWith(it)
                    }?.also { entry ->
                        entry.value.also { pair ->
                            val removed = DownloadManager.tasksById.remove(pair.second)
                            try {
                                if (!pair.first.isDisposed) {
                                    pair.first.dispose()
                                }
                            } catch (_: Throwable) {
                            }
                            removed?.also { task ->
                                task.callback.get()?.also { callback -> run{
                                    runCatching { callback.onError( task.requestId,NET_ERROR_CANCEL,"download cancel") }
                                    runCatching { callback.onComplete( task.requestId) }
                                } }
                            }

                        }
                        // The disposables entry is removed only when its key matched the prefix.
                        iterator.remove()
                    }
                }
            }
        }
    }

    /**
     * 检测请求是否存在
     * @param requestId 请求id
     */
    fun hasRequest(requestId: String):Boolean{
        // An empty id never matches; otherwise the id must be an exact key in either registry map.
        if (requestId.isEmpty()) return false
        return RequestRegistry.pendingDisposables.containsKey(requestId) || RequestRegistry.pendingCalls.containsKey(requestId)
    }
}
