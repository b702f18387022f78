/*
 * Copies a Retrofit response body into the task's downloading file and reports progress as a
 * Flowable of DownloadStatus. download() clears the target file and prepares the downloading file
 * as soon as it is called, then returns a Flowable that runs saveNormalFile on each subscription.
 * saveNormalFile reads the body in 8 KB chunks, writes and flushes each chunk, and emits a status
 * after every chunk before it completes or fails. With LATEST backpressure a slow subscriber gets
 * only the newest status, not every chunk.
 */
package com.melberen.network.download

import com.melberen.network.common.DownloadStatus
import com.melberen.network.util.deleteRecursively
import com.melberen.network.util.ensureFile
import com.melberen.network.util.LogLevel
import com.melberen.network.util.Logger
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import java.io.FileOutputStream
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response

/**
 * request body download task
 */
class BodyDownloadTask(downloadTask: DownloadTask, private val response: Response<ResponseBody>)
    : DownloadStrategy(downloadTask) {

    private fun saveNormalFile(emitter: FlowableEmitter<DownloadStatus>) {
        try {
            // A missing body becomes an HttpException, so the catch below reports it through
            // onError like any other failure.
            val body = response.body() ?: throw HttpException(response)
            body.use {
                val outputStream = FileOutputStream(downloadTask.downloadingFile)
                outputStream.use { output ->
                    val inputStream = body.byteStream()
                    inputStream.use {
                        var read = 0L // real read so far
                        val total = body.contentLength() //total length of body
                        val unknown = total == -1L //is total unknown
                        val buffer = ByteArray(8192)
                        // A cancelled subscriber stops the copy after the current chunk, and the
                        // partly written file is left in place.
                        while (!emitter.isCancelled) {
                            val len = inputStream.read(buffer)
                            // read returns -1 at end of stream; a result of 0 also ends the loop.
                            if (len <= 0) break
                            output.write(buffer, 0, len)
                            output.flush()
                            read += len
                            // The argument order depends on whether the length is known: with a
                            // total of 20000, the first 8192-byte chunk emits (20000, 8192,
                            // false), while an unknown length emits (8192, 0, true).
                            emitter.onNext(if (unknown) DownloadStatus(read, 0, true) else DownloadStatus(total, read, false))
                        }
                        // When the length is unknown, a final status repeats the byte count in
                        // both positions, for example (12000, 12000, true).
                        if (unknown) emitter.onNext(DownloadStatus(read, read, true))
                        emitter.onComplete()
                    }
                }
            }
        } catch (e: Exception) {
            // Errors from opening the file, reading or writing arrive here after the use blocks
            // have closed the streams.
            emitter.onError(e)
        }
    }

    override fun download(): Flowable<DownloadStatus> {
        Logger.log("network", "download start", LogLevel.LEVEL_DEBUG)
        // These file steps run when download() is called, not when the Flowable is subscribed.
        downloadTask.targetFile.deleteRecursively()
        downloadTask.downloadingFile.ensureFile(true)
        Logger.log("network", "downloading", LogLevel.LEVEL_DEBUG)
        return Flowable.create({ emitter ->
            saveNormalFile(emitter)
        }, BackpressureStrategy.LATEST)
    }
}
