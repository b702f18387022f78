package com.melberen.network.cache

import com.melberen.network.util.deleteRecursively
import java.io.File
import java.nio.charset.Charset

/**
 * Small I/O helpers shared by the disk cache.
 */
object CacheIo {
    val charset: Charset = Charsets.UTF_8

    /**
     * Deletes everything inside [dir], folders included, but not [dir] itself.
     */
    fun deleteContents(dir: File) {
        dir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
