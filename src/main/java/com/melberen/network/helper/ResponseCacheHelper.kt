/*
 * Stores JSON response text on disk, keyed by the MD5 of the full URL plus the Gson form of the
 * request model. The companion builds one shared DiskLruCache when the class is first used. It
 * restores a backup journal, reuses a readable journal, or wipes the directory and writes a new
 * journal. read and write work directly on the cache's journal writer, entries and editors while
 * holding a lock on the cache, and they add READ or DIRTY lines as needed. They then do the file
 * I/O after the lock is released. A miss, or a missing application, gives an empty JSON body, and
 * a failed write is aborted without any error reaching the caller.
 */
package com.melberen.network.helper

import android.app.Application
import android.content.pm.PackageInfo
import com.google.gson.Gson
import com.melberen.network.cache.CacheIo
import com.melberen.network.cache.DiskLruCache
import com.melberen.network.common.IModelProtocol
import com.melberen.network.common.JSON_TYPE
import com.melberen.network.common.closeQuietly
import com.melberen.network.server.NetServer
import com.melberen.network.util.getCacheDir
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.StringWriter
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.ByteString.Companion.encodeUtf8

class ResponseCacheHelper(private val baseUrl: String) {

    companion object {
        private val gson = Gson()
        /**
         * This is null when NetServer.application is null; then read always returns an empty body
         * and write does nothing.
         */
        private val diskCache = NetServer.application?.let {
            val cacheDir = File(getCacheDir(it))
            val ver = VersionHelper.getVersionCode(it)
            //restore the journal from its backup
            val backupFile = File(cacheDir, "journal.bkp")
            // If a journal already exists the backup is discarded; otherwise the backup becomes
            // the journal, and a failed rename throws and fails the companion's initialization.
            if (backupFile.exists()) {
                val journalFile = File(cacheDir, "journal")
                if (journalFile.exists()) {
                    backupFile.delete()
                } else if (!backupFile.renameTo(journalFile)) {
                    throw IOException()
                }
            }
            //low version to container(only support 32bit)
            var cache = DiskLruCache(cacheDir, ver.toInt())
            if (cache.journalFile.exists()) {
                try {
                    cache.readJournal()
                    cache.processJournal()
                    return@let cache
                } catch (e: IOException) {
                    println("DiskLruCache $cacheDir is corrupt: ${e.message}, removing")
                    cache.close()
                    CacheIo.deleteContents(cache.directory)
                }
            }
            cacheDir.mkdirs()
            cache = DiskLruCache(cacheDir, ver.toInt())
            cache.rebuildJournal()
            cache
        }
    }

    object VersionHelper {
        fun getVersionCode(application: Application): Long {
            return try {
                val packageInfo: PackageInfo = application.packageManager.getPackageInfo(application.packageName, 0)
                // longVersionCode is only available from API 28; older devices use the int
                // versionCode, and any lookup failure gives 0.
                if (android.os.Build.VERSION.SDK_INT > 27) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
            } catch (e: Exception) {
                0L
            }
        }
    }

    fun read(model: IModelProtocol): ResponseBody {
        val url = if (Regex("^(https|http)://.*").matches(model.urlOrPath)) model.urlOrPath else baseUrl + model.urlOrPath
        var snapshot: DiskLruCache.Snapshot? = null
        val json = diskCache?.let {
            // The whole serialized model is part of the key, so two requests to the same URL with
            // different model fields are cached separately.
            val key = (url + gson.toJson(model)).encodeUtf8().md5().hex()
            synchronized(it) {
                // A null journal writer means the cache is closed, which throws
                // IllegalStateException.
                it.journalWriter?.let { writer ->
                    val entry = it.lruEntries[key]
                    // It is a hit only when the entry has been published and all of its files
                    // still exist.
                    val fileExists = entry?.let { e ->
                        e.readable && e.files.all { it.exists() }
                    } ?: false
                    if (fileExists) {
                        it.redundantOpCount++
                        writer.append("READ")
                                .append(' ')
                                .append(key)
                                .append('\n')
                        //rebuild the journal once it holds too many redundant operations
                        if (it.redundantOpCount >= 2000 && it.redundantOpCount >= it.lruEntries.size) it.executorService.submit(it.cleanupRunnable)
                        // entry is non-null here because fileExists is false for a null entry.
                        snapshot = DiskLruCache.Snapshot(entry!!.files)
                    }
                } ?: throw IllegalStateException("cache is closed")
            }
            snapshot?.let {
                // Only the entry's first file is read, and this happens outside the lock.
                InputStreamReader(FileInputStream(it.files[0]), CacheIo.charset).use { reader ->
                    val writer = StringWriter()
                    val buffer = CharArray(1024)
                    var n: Int
                    while (true) {
                        n = reader.read(buffer)
                        if (n == -1) break
                        writer.write(buffer, 0, n)
                    }
                    writer.toString()
                }
            }
        }
        // A miss and an empty cached file give the same empty-string JSON body.
        return (if (json.isNullOrEmpty()) "" else json).toResponseBody(JSON_TYPE)
    }

    fun write(model: IModelProtocol, source: String) {
        val url = if (Regex("^(https|http)://.*").matches(model.urlOrPath)) model.urlOrPath else baseUrl + model.urlOrPath
        val editor = diskCache?.let {
            val key = (url + gson.toJson(model)).encodeUtf8().md5().hex()
            synchronized(it) {
                it.journalWriter?.let { writer ->
                    val entry = it.lruEntries[key] ?: it.Entry(key).also { e ->
                        it.lruEntries[key] = e
                    }
                    // If an editor is already open for this key, null is returned and this write
                    // is dropped.
                    return@synchronized if (entry.currentEditor != null) null
                    else it.Editor(entry).also { e ->
                        entry.currentEditor = e
                        // The DIRTY line marks the entry as being edited until commit or abort
                        // records the outcome.
                        writer.append("DIRTY")
                                .append(' ')
                                .append(key)
                                .append('\n')
                        DiskLruCache.checkWritable(writer)
                    }
                } ?: throw IllegalStateException("cache is closed")
            }
        }
        editor?.let {
            //write json to local file
            try {
                var writer: OutputStreamWriter? = null
                try {
                    writer = OutputStreamWriter(FileOutputStream(it.newFile()), CacheIo.charset)
                    writer.write(source)
                } finally {
                    // The stream is closed even if writing throws; the exception then reaches the
                    // outer catch and aborts the edit.
                    writer.closeQuietly()
                }
                it.commit()
                // The journal is flushed after each committed write.
                diskCache?.flush()
            } catch (e: Exception) {
                try {
                    // Failures during abort are ignored, so errors in the file stage never leave
                    // write; only a closed cache throws, from the lock block above.
                    it.abort()
                } catch (ignored: Exception) {
                }
            }
        }
    }
}
