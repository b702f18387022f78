package com.melberen.network.download

import com.melberen.network.common.DownloadStatus
import com.melberen.network.util.deleteRecursively
import io.reactivex.Flowable
import java.util.concurrent.TimeUnit

abstract class DownloadStrategy(
    val downloadTask: DownloadTask
) {

    /**
     * The rename and temp cleanup run when the upstream completes, before sampling. Sampling with
     * emitLast=true keeps the final status, so the finished event still reaches subscribers.
     * distinctUntilChanged drops a status equal to the one just emitted.
     */
    open fun downloadThrottled() = download()
        .doOnComplete { finishDownload(this) }
        // 每100ms采样一次，保留最后一个事件，并过滤重复状态
        .sample(100, TimeUnit.MILLISECONDS, true)
        .distinctUntilChanged()

    /**
     * 执行下载操作
     */
    abstract fun download(): Flowable<DownloadStatus>

    companion object {
        /**
         * 下载完成
         *    1. 将源文件重命名成指定文件
         *    2. 删除临时文件
         */
        private fun finishDownload(strategy: DownloadStrategy) {
            with(strategy.downloadTask) {
                // The .download file becomes the target file; the .tmp segment index is then no
                // longer needed.
                downloadingFile.renameTo(targetFile)
                tempFile.deleteRecursively()
            }
        }
    }
}
