/*
 * Runs downloads one at a time through a single global scheduler. Tasks are registered in
 * tasksById, keyed by URL, and the order to start them is taken from queue. startDownload first
 * sends a probe request to learn the content length and whether the server supports ranges. It
 * then picks a completed, whole-body or ranged strategy and sends its throttled statuses to the
 * caller's callback on the main thread. When the flow ends for any reason, releaseTask removes the
 * task, lowers runningCount and starts the next task, so every start is matched by one release.
 */
package com.melberen.network.download

import com.melberen.network.common.DownloadStatus
import com.melberen.network.common.NetResponse
import com.melberen.network.common.closeQuietly
import com.melberen.network.common.contentLength
import com.melberen.network.common.handleException
import com.melberen.network.common.isSupportRange
import com.melberen.network.util.LogLevel
import com.melberen.network.util.Logger
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object DownloadManager {
    /**
     * Keyed by urlOrPath, so a second task for the same URL replaces the first in this map.
     */
    val tasksById = ConcurrentHashMap<String, DownloadTask>()
    val queue = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Keyed by requestId. The second element records the URL that the subscription downloads.
     */
    val disposables = ConcurrentHashMap<String, Pair<Disposable, String>>()
    val runningCount = AtomicInteger(0)
    
    /**
     * Called from doFinally on completion, error or disposal. Disposing is skipped when the
     * subscription has already ended.
     */
    private fun releaseTask(downloadTask: DownloadTask) {
        val disposable = disposables.remove(downloadTask.requestId)
        if (disposable != null && !disposable.first.isDisposed) {
            disposable.first.dispose()
        }
        tasksById.remove(downloadTask.protocol.urlOrPath)
        runningCount.decrementAndGet()
        startNextTask()
    }

    private fun notifyComplete(
        downloadTask: DownloadTask,
        response: NetResponse<DownloadStatus>
    ) {
        Logger.log("network", "download completed:requestId=${downloadTask.requestId}", LogLevel.LEVEL_DEBUG)
        response.onComplete(downloadTask.requestId)
    }

    fun startNextTask() {
        // Because of this guard, at most one download runs at a time. Any other task waits until
        // releaseTask brings the count back to zero.
        if (runningCount.get() > 0) return
        if (queue.size > 0) {
            val key = queue.removeAt(0)
            val task = tasksById[key]
            if (task != null) {
                startDownload(task)
            } else {
                // A queued key whose task is gone is dropped, and the next key is tried.
                tasksById.remove(key)
                startNextTask()
            }
        } else {
            // When the queue is empty, this falls back to whichever registered task the map's
            // iterator yields first.
            tasksById.entries.iterator().takeIf { it.hasNext() }?.next()?.value?.let {
                startDownload(it)
            }
        }
    }


    fun startDownload(downloadTask: DownloadTask) {
        val responseCallback = downloadTask.callback.get()
        // The callback is held only weakly. Once it has been collected nobody is listening, so the
        // task is dropped without sending any request.
        if (responseCallback == null) {
            tasksById.remove(downloadTask.protocol.urlOrPath)
            startNextTask()
            return
        }
        runningCount.incrementAndGet()
        // The open-ended range from byte 0 returns the whole body. Its headers supply the length
        // and range support that decide the strategy.
        downloadTask.apiService.getRangeFlowable("bytes=0-", downloadTask.protocol.urlOrPath, downloadTask.headers)
            .flatMap { response ->
                val totalSize = response.contentLength()
                // For example, a 10 MB target already on disk at 10 MB is treated as complete. A
                // length of -1 or a server without range support streams the whole body. Any other
                // case is fetched in ranges.
                val strategy = if (downloadTask.targetFile.exists()
                    && downloadTask.targetFile.length() == totalSize
                ) {
                    // The completed and ranged strategies never read this probe body, so it is
                    // closed here.
                    response.body().closeQuietly()
                    CompletedDownloadStrategy(downloadTask)
                } else if (!downloadTask.protocol.supportBreakpoint
                    || !response.isSupportRange()
                    || totalSize == -1L
                ) {
                    BodyDownloadTask(downloadTask, response)
                } else {
                    // Equal sizes already took the first branch, so in this branch an existing
                    // target file always differs from totalSize.
                    val mustDeleteOriginFile = downloadTask.targetFile.exists()
                            && downloadTask.targetFile.length() != totalSize
                    response.body().closeQuietly()
                    RangedDownloadStrategy(
                        downloadTask = downloadTask,
                        resetFile = mustDeleteOriginFile,
                        contentLength = totalSize
                    )
                }
                Flowable.just(strategy)
            }
            .flatMap {
                it.downloadThrottled()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { releaseTask(downloadTask) }
            .doOnSubscribe {
                Logger.log("network", "download start:requestId=${downloadTask.requestId}, url=${downloadTask.protocol.urlOrPath}", LogLevel.LEVEL_DEBUG)
                // Runs at subscription, before the probe response arrives.
                responseCallback.onStart(downloadTask.requestId)
            }
            .subscribe({ status ->

                Logger.log("network", "downloading:${status.downloadSize},${status.totalSize},${status.downloadSize * 100 / status.totalSize}%", LogLevel.LEVEL_DEBUG)

                // Every sampled status is reported as a success with code 0.
                responseCallback.onSuccess(
                    requestId = downloadTask.requestId,
                    code = 0,
                    data = status,
                    message = "downloading"
                )
            }, { e ->
                Logger.log("network", "download failure, requestId=${downloadTask.requestId},${e.stackTraceToString()}", LogLevel.LEVEL_DEBUG)
                with(handleException(e)) {
                    // handleException turns the throwable into the code and message passed to the
                    // callback.
                    responseCallback.onError(downloadTask.requestId, code, message)
                }
            }, {
                notifyComplete(downloadTask, responseCallback)
            })
            .also {
                // The disposable is stored so that releaseTask can find and dispose it by
                // requestId.
                disposables[downloadTask.requestId] = Pair(it, downloadTask.protocol.urlOrPath)
            }
    }
}
