package com.melberen.network.cache

import com.melberen.network.common.closeQuietly
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.nio.charset.Charset

/**
 * Small I/O helpers shared by the disk cache.
 */
object CacheIo {
    val charset: Charset = Charsets.UTF_8

    fun closeQuietly(closeable: Closeable?) = closeable.closeQuietly()

    /**
     * Deletes everything inside [dir], folders included, but not [dir] itself.
     */
    @Throws(IOException::class)
    fun deleteContents(dir: File) {
        val files = dir.listFiles() ?: throw IOException("not a readable directory: $dir")
        for (file in files) {
            if (file.isDirectory) {
                deleteContents(file)
            }
            if (!file.delete()) {
                throw IOException("failed to delete file: $file")
            }
        }
    }
}
