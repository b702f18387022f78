/*
 * Callback that reports bytes written so far against the upload's total length.
 */
package com.melberen.network.common

interface IUploadProgressListener {
    fun progress(bytesWritten: Long, contentLength: Long)
}
