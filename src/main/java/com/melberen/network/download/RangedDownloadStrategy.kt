/*
 * Downloads a file in 8 MiB segments using parallel range requests, and can resume from an index
 * kept in the .tmp file. download() reuses the existing .download file and index only if both
 * still match the server length. Otherwise it recreates them with every segment starting from
 * zero. It then counts the bytes already saved and opens one request for each unfinished segment.
 * Each segment writes through memory-mapped buffers into its own region of the .download file and
 * stores its write position in its index record. A later resume reads those positions back.
 */
package com.melberen.network.download

import com.melberen.network.common.DownloadStatus
import com.melberen.network.common.closeQuietly
import com.melberen.network.util.deleteRecursively
import com.melberen.network.util.ensureFile
import com.melberen.network.util.LogLevel
import com.melberen.network.util.Logger
import io.reactivex.Flowable
import io.reactivex.functions.BiConsumer
import io.reactivex.functions.Consumer
import okio.ByteString.Companion.decodeHex
import okio.buffer
import okio.sink
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.util.concurrent.Callable

/**
 * 多线程下载策略
 */
class RangedDownloadStrategy(
    downloadTask: DownloadTask,

    /**
     * 服务器上的尺寸如果与原先不同，重置文件
     */
    val resetFile: Boolean,

    /**
     * 服务器上的尺寸
     */
    val contentLength: Long
) : DownloadStrategy(downloadTask) {

    /**
     * This is assigned either while the condition below checks the index or in the rebuild branch.
     * Both paths read it afterwards.
     */
    lateinit var rangeTmpFile: TmpFileIndex

    val segmentSize = 8 * 1024 * 1024L

    val fileMode = "rw"

    override fun download(): Flowable<DownloadStatus> {
        Logger.log("network", "download start", LogLevel.LEVEL_DEBUG)
        // Any existing target is removed, because the finished data is renamed into place from the
        // .download file.
        downloadTask.targetFile.deleteRecursively()
        // 生成文件，并设置文件长度
        if (resetFile
            || !downloadTask.downloadingFile.exists()
            || downloadTask.downloadingFile.length() != contentLength
            || !downloadTask.tempFile.exists()
            || TmpFileIndex(downloadTask.tempFile).also { rangeTmpFile = it }.isComplete(
                contentLength,
                segmentSize
            ).not()
        ) {
            // This branch is reached if the size changed, either file is missing, or the index is
            // not complete for this length and segment size. The .also assignment runs only when
            // all earlier checks pass.
            downloadTask.downloadingFile.ensureFile(true)
            RandomAccessFile(downloadTask.downloadingFile, fileMode).use { it.setLength(contentLength) }
            // 生成临时文件的索引记录
            downloadTask.tempFile.ensureFile(true)
            rangeTmpFile = TmpFileIndex(downloadTask.tempFile)
            // 计算分段总数
            var segmentCount = contentLength / segmentSize
            // This rounds up. For 20 MiB, the division gives 2 full 8 MiB segments, and the 4 MiB
            // remainder adds a third.
            if (contentLength % segmentSize != 0L) {
                ++segmentCount
            }
            val bSink = rangeTmpFile.file.sink().buffer()
            bSink.use {
                with(rangeTmpFile) {
                    // The in-memory header is set to the same values being written, so the code
                    // below can read the totals without parsing the file again.
                    header.totalSize = contentLength
                    header.partCount = segmentCount
                    // 索引文件头：标识、总大小、分段数
                    bSink.write("a1b2c3d4e5f6".decodeHex())
                    bSink.writeLong(contentLength)
                    bSink.writeLong(segmentCount)
                    parts.writeRanges(
                        sink = bSink,
                        totalSize = contentLength,
                        partCount = segmentCount,
                        partSize = segmentSize
                    )
                }
            }
        } else {
            // The existing files and index are reused, and each segment continues from its stored
            // position.
            Logger.log("network", "download start continue", LogLevel.LEVEL_DEBUG)
        }
        Logger.log("network", "downloading", LogLevel.LEVEL_DEBUG)
        var completedSize: Long
        var totalSize = rangeTmpFile.header.totalSize
        rangeTmpFile.parts.ranges.let {
            // Each segment has advanced from its start by the bytes already saved, so a resumed
            // download reports progress from where it stopped.
            completedSize = 0
            it.forEach { part ->
                completedSize += (part.position - part.start)
            }
        }
        // Every segment emission adds to this one shared instance, and a copy of it is emitted.
        val status = DownloadStatus(totalSize, completedSize, false)
        // A segment whose position is one past its end is finished, so no request is made for it.
        return rangeTmpFile
            .parts
            .ranges
            .filter { it.position - it.end != 1L }
            .map { createSegmentDownload(it) }
            .let {
                // At most maxThread segment requests run at once. An error from one segment is
                // held back until the others have finished.
                Flowable.mergeDelayError(it, downloadTask.protocol.maxThread)
                    .map {
                        status.downloadSize += it
                        // A copy is emitted so that later additions to the shared status do not
                        // change statuses already sent downstream.
                        status.copy()
                    }
            }
    }

    private fun createSegmentDownload(
        segment: TmpFileIndex.RangeEntry
    ): Flowable<Long> {
        // A segment with a non-positive end, or with no bytes left, produces an empty flow.
        if (segment.end <= 0 || segment.position > segment.end) {
            return Flowable.empty()
        }
        // Only the unfinished tail of the segment is requested, from the saved position to the
        // end, both inclusive.
        return downloadTask.apiService.getRangeFlowable(
            range = "bytes=${segment.position}-${segment.end}",
            url = downloadTask.protocol.urlOrPath,
            headers = downloadTask.headers
        ).flatMap { response ->
            response.body()?.run {
                Flowable.generate<Long, DownloadChannels>(
                    // 初始化
                    Callable {
                        val saveChannel = RandomAccessFile(
                            /* file = */ downloadTask.downloadingFile,
                            /* mode = */ fileMode
                        ).channel
                        // The mapping covers exactly the requested bytes, so sequential puts land
                        // at matching file offsets.
                        val saveBuffer = saveChannel.map(
                            FileChannel.MapMode.READ_WRITE,
                            segment.position,
                            segment.end - segment.position + 1
                        )
                        val tempChannel = RandomAccessFile(
                            /* file = */ downloadTask.tempFile,
                            /* mode = */ fileMode
                        ).channel
                        // 索引文件头占22字节，每个分段记录占32字节
                        val tempBuffer = tempChannel.map(
                            FileChannel.MapMode.READ_WRITE,
                            segment.index * 32 + 22L,
                            32L
                        )
                        // bytesWritten starts at the segment's absolute position, so the value
                        // stored in the index is a file offset, not a count.
                        DownloadChannels(
                            source = byteStream(),
                            saveFileChannel = saveChannel,
                            saveFileBuffer = saveBuffer,
                            tempFileChannel = tempChannel,
                            tempFileBuffer = tempBuffer,
                            bytesWritten = segment.position
                        )
                    },
                    // 保存分段下载的内容
                    BiConsumer { params, emitter ->
                        // 已下载数据写入文件
                        val byteArray = ByteArray(8192)
                        // Each generator call reads at most 8192 bytes. A return of -1 ends this
                        // segment's flow.
                        val available = params.source.read(byteArray)
                        if (available == -1) {
                            emitter.onComplete()
                        } else {
                            params.saveFileBuffer.put(byteArray, 0, available)
                            params.bytesWritten += available.toLong()
                            // 更新索引中该分段的当前写入位置
                            params.tempFileBuffer.putLong(16, params.bytesWritten)
                            // The chunk size is emitted so that download() can add it to the
                            // shared status.
                            emitter.onNext(available.toLong())
                        }
                    },
                    // 释放资源
                    Consumer { params ->
                        params.tempFileChannel.closeQuietly()
                        // The source stream and both channels are closed whether the segment
                        // completes, fails or is cancelled.
                        params.saveFileChannel.closeQuietly()
                        params.source.closeQuietly()
                    }
                )
            } ?: throw RuntimeException("response body is null")
        }
    }
}
