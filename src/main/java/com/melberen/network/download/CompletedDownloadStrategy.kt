/*
 * Handles a target file that already exists at the size the server reports: it emits one status
 * with the file length as both sizes, then completes, and skips throttling.
 */
package com.melberen.network.download

import com.melberen.network.common.DownloadStatus
import com.melberen.network.util.LogLevel
import com.melberen.network.util.Logger
import io.reactivex.Flowable

/**
 * 目标文件已下载完成，直接以文件大小作为下载结果
 */
class CompletedDownloadStrategy(
    downloadTask: DownloadTask
) : DownloadStrategy(downloadTask) {

    override fun download(): Flowable<DownloadStatus> {
        Logger.log("network", "[${downloadTask.protocol.urlOrPath}] already downloaded!", LogLevel.LEVEL_DEBUG)
        // The manager picks this strategy only when this length equals the server's content
        // length.
        val size = downloadTask.targetFile.length()
        return Flowable.just(DownloadStatus(size, size))
    }

    /**
     * 任务完成不节流，直接返回下载结果
     */
    override fun downloadThrottled() = download()
}
