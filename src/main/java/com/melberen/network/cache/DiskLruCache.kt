package com.melberen.network.cache

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.Writer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * A cache of one value file per key in [directory], recorded in a journal.
 *
 * The journal starts with a header (magic, format version, [appVersion], blank line), then holds
 * one line per operation: "DIRTY key" when an edit starts, "CLEAN key" when it is committed,
 * "REMOVE key" when it is dropped and "READ key" when it is read. Once redundant lines pile up the
 * journal is rebuilt from the live entries, keeping the old one as journal.bkp until the new one
 * is in place.
 */
class DiskLruCache(val directory: File, private val appVersion: Int) {

    companion object {
        private const val MAGIC = "com.melberen.network.cache.DiskLruCache"
        private const val VERSION = "1"
        private const val DIRTY = "DIRTY"
        private const val CLEAN = "CLEAN"
        private const val REMOVE = "REMOVE"
        private const val READ = "READ"

        /**
         * Pushes the journal line just appended to disk before any value file is touched.
         */
        @Throws(IOException::class)
        fun checkWritable(writer: Writer) {
            writer.flush()
        }
    }

    val journalFile = File(directory, "journal")
    private val journalFileTmp = File(directory, "journal.tmp")
    private val journalFileBackup = File(directory, "journal.bkp")

    /** Null once the cache is closed. */
    var journalWriter: Writer? = null
    val lruEntries = LinkedHashMap<String, Entry>(0, 0.75f, true)
    var redundantOpCount = 0

    val executorService = ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, LinkedBlockingQueue())

    val cleanupRunnable = Runnable {
        synchronized(this) {
            if (journalWriter != null && rebuildRequired()) {
                rebuildJournal()
            }
        }
    }

    private fun rebuildRequired() = redundantOpCount >= 2000 && redundantOpCount >= lruEntries.size

    /**
     * Reads the journal into [lruEntries] and opens it for appending.
     * @throws IOException when the header does not match this cache or a line is malformed
     */
    @Throws(IOException::class)
    fun readJournal() {
        BufferedReader(InputStreamReader(FileInputStream(journalFile), CacheIo.charset)).use { reader ->
            val header = listOf(reader.readLine(), reader.readLine(), reader.readLine(), reader.readLine())
            if (header != listOf(MAGIC, VERSION, appVersion.toString(), "")) {
                throw IOException("unexpected journal header: $header")
            }
            var lineCount = 0
            while (true) {
                val line = reader.readLine() ?: break
                readJournalLine(line)
                lineCount++
            }
            redundantOpCount = lineCount - lruEntries.size
        }
        journalWriter = openJournalWriter()
    }

    private fun readJournalLine(line: String) {
        val parts = line.split(' ')
        if (parts.size != 2) {
            throw IOException("unexpected journal line: $line")
        }
        val (op, key) = parts
        if (op == REMOVE) {
            lruEntries.remove(key)
            return
        }
        val entry = lruEntries[key] ?: Entry(key).also { lruEntries[key] = it }
        when (op) {
            CLEAN -> {
                entry.readable = true
                entry.currentEditor = null
            }
            DIRTY -> entry.currentEditor = Editor(entry)
            READ -> {}
            else -> throw IOException("unexpected journal line: $line")
        }
    }

    /**
     * Drops the temporary journal and every entry whose edit never finished.
     */
    @Throws(IOException::class)
    fun processJournal() {
        journalFileTmp.delete()
        val iterator = lruEntries.values.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.currentEditor != null) {
                entry.currentEditor = null
                entry.files.forEach { it.delete() }
                entry.dirtyFile.delete()
                iterator.remove()
            }
        }
    }

    /**
     * Writes a new journal holding only the live entries, replacing the current one.
     */
    @Synchronized
    @Throws(IOException::class)
    fun rebuildJournal() {
        journalWriter?.close()
        BufferedWriter(OutputStreamWriter(FileOutputStream(journalFileTmp), CacheIo.charset)).use { writer ->
            writer.write("$MAGIC\n$VERSION\n$appVersion\n\n")
            for (entry in lruEntries.values) {
                writer.write(if (entry.currentEditor != null) "$DIRTY ${entry.key}\n" else "$CLEAN ${entry.key}\n")
            }
        }
        if (journalFile.exists() && !journalFile.renameTo(journalFileBackup)) {
            throw IOException("cannot back up $journalFile")
        }
        if (!journalFileTmp.renameTo(journalFile)) {
            throw IOException("cannot replace $journalFile")
        }
        journalFileBackup.delete()
        journalWriter = openJournalWriter()
        redundantOpCount = 0
    }

    private fun openJournalWriter(): Writer =
        BufferedWriter(OutputStreamWriter(FileOutputStream(journalFile, true), CacheIo.charset))

    @Synchronized
    @Throws(IOException::class)
    fun flush() {
        journalWriter?.flush()
    }

    /**
     * Aborts the edits in progress and closes the journal.
     */
    @Synchronized
    @Throws(IOException::class)
    fun close() {
        val writer = journalWriter ?: return
        for (entry in ArrayList(lruEntries.values)) {
            entry.currentEditor?.abort()
        }
        writer.close()
        journalWriter = null
    }

    inner class Entry(val key: String) {
        var readable = false
        var currentEditor: Editor? = null
        val files = listOf(File(directory, "$key.0"))
        val dirtyFile = File(directory, "$key.0.tmp")
    }

    /**
     * Edits an entry: the value goes to [newFile] and is published by [commit].
     */
    inner class Editor(private val entry: Entry) {

        fun newFile(): File = entry.dirtyFile

        @Throws(IOException::class)
        fun commit() = complete(true)

        @Throws(IOException::class)
        fun abort() = complete(false)

        private fun complete(success: Boolean) {
            synchronized(this@DiskLruCache) {
                if (entry.currentEditor !== this) {
                    throw IllegalStateException("edit already finished")
                }
                entry.currentEditor = null
                val published = success && entry.dirtyFile.exists() && run {
                    val clean = entry.files[0]
                    clean.delete()
                    entry.dirtyFile.renameTo(clean)
                }
                entry.dirtyFile.delete()
                redundantOpCount++
                val writer = journalWriter ?: return
                if (published || entry.readable) {
                    entry.readable = true
                    writer.append("$CLEAN ${entry.key}\n")
                } else {
                    lruEntries.remove(entry.key)
                    writer.append("$REMOVE ${entry.key}\n")
                }
                writer.flush()
                if (rebuildRequired()) {
                    executorService.submit(cleanupRunnable)
                }
            }
        }
    }

    /**
     * The value files of an entry as they were when it was read.
     */
    class Snapshot(val files: List<File>)
}
