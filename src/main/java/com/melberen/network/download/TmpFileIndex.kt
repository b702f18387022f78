/*
 * Reads and writes the index of a temporary file used for split downloads. The index is a header
 * (a 6-byte marker, then the total size and the part count as longs) followed by one 32-byte entry
 * per part. RangeList splits a total size into consecutive byte ranges and writes them, or reads
 * them back. isComplete loads the header and entries from the file into the shared header and
 * parts fields and compares them with the expected layout.
 */
package com.melberen.network.download

import java.io.File
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.buffer
import okio.source

class TmpFileIndex(tmpFile: File) {

    val file: File = tmpFile
    val header = TmpFileHeader()
    val parts = RangeList()

    /**
     * Both values stay 0 until readHeader fills them.
     */
    class TmpFileHeader(var totalSize: Long, var partCount: Long) {
        constructor() : this(0L, 0L)

        @Throws(RuntimeException::class)
        fun readHeader(source: BufferedSource) {
            //6 bytes magic
            val ident = source.readByteString(6)
            // Any other leading bytes throw, so isComplete throws on a foreign file instead of
            // returning false.
            if (ident.hex() == "a1b2c3d4e5f6") {
                totalSize = source.readLong()
                partCount = source.readLong()
            } else {
                throw RuntimeException("not a tmp file")
            }
        }
    }

    /**
     * index, start, position and end are each stored as one 8-byte long, and position starts equal
     * to start.
     */
    class RangeEntry (var index: Long, var start: Long, var position: Long, var end: Long) {
        constructor () : this(0, 0, 0, 0)
    }

    class RangeList {
        val ranges = arrayListOf<RangeEntry>()

        fun writeRanges(sink: BufferedSink, totalSize: Long, partCount: Long, partSize: Long)  {
            ranges.clear()
            var startIdx = 0L
            for (i in 0L until partCount) {
                // The last part takes the remainder: totalSize 10, partCount 3 and partSize 4 give
                // [0,3], [4,7] and [8,9].
                val endIdx: Long = if (i == partCount - 1) totalSize - 1
                else startIdx + partSize - 1
                //create range
                val range = RangeEntry(i, startIdx, startIdx, endIdx)
                ranges.add(range)

                startIdx += partSize
            }

            //write entry
            ranges.forEach { range ->
                sink.writeLong(range.index)
                sink.writeLong(range.start)
                sink.writeLong(range.position)
                sink.writeLong(range.end)
            }
        }

        fun readRanges(source: BufferedSource, partCount: Long) {
            ranges.clear()
            for (i in 0 until partCount) {
                val entry = RangeEntry()
                val buffer = Buffer()
                // readFully throws if fewer than 32 bytes are left, so a truncated index fails
                // here.
                source.readFully(buffer, 4 * 8) // 32 Byte
                entry.index = buffer.readLong()
                entry.start = buffer.readLong()
                entry.position = buffer.readLong()
                entry.end = buffer.readLong()
                ranges.add(entry)
            }
        }
    }

    /**
     * check tmp file
     */
    fun isComplete(totalSize: Long, partSize: Long): Boolean {
        //part count
        val count = totalSize / partSize
        // A total of 10 with a part size of 4 gives count 2 and remainder 2, so 3 parts are
        // expected; a partSize of 0 throws ArithmeticException.
        val last = totalSize % partSize
        val partCount = if (last == 0L) count else count + 1
        //check segments
        file.source().buffer().use { source ->
            header.readHeader(source)
            // The range entries are loaded into parts but are not part of the result below, which
            // compares only the header values.
            parts.readRanges(source, header.partCount)
        }
        //check equal
        return header.totalSize == totalSize && header.partCount == partCount
    }

}
