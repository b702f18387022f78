/*
 * Groups what one segment download reads from and writes to, with its running absolute write
 * offset.
 */
package com.melberen.network.download

import java.io.InputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

class DownloadChannels(
    val source: InputStream,
    val saveFileChannel: FileChannel,
    val saveFileBuffer: MappedByteBuffer,
    val tempFileChannel: FileChannel,
    val tempFileBuffer: MappedByteBuffer,
    var bytesWritten: Long
)
