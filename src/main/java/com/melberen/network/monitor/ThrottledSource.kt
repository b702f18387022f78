/*
 * Forwards reads from a source and sleeps whenever the owner's limit has been read within a
 * one-second window.
 */
package com.melberen.network.monitor

import android.os.SystemClock
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource

internal class ThrottledSource(source: BufferedSource, private val owner: ThrottledResponseBody)
    : ForwardingSource(source) {
    private var bytesInWindow: Long = 0
    private var windowStart: Long = 0

    override fun read(sink: Buffer, byteCount: Long): Long {
        if (windowStart == 0L) {
            windowStart = SystemClock.uptimeMillis()
        }

        // Reads at most 1024 bytes per call, whatever byteCount asks for, so the limit is checked
        // often.
        val readCount = super.read(sink, 1024L)

        if (readCount == -1L) {
            return readCount
        }

        bytesInWindow += readCount
        val now = SystemClock.uptimeMillis()
        val elapsed = now - windowStart
        if (elapsed <= 1000 && bytesInWindow >= owner.limit) {
            // For example, with a limit of 4096 reached after 300 ms, the source sleeps 700 ms and
            // the window restarts on the next read.
            val sleepMillis = 1000L - elapsed
            SystemClock.sleep(sleepMillis)
            bytesInWindow = 0
            windowStart = 0
        } else if (elapsed > 1000) {
            // the one-second window has passed, start a new one
            bytesInWindow = 0
            windowStart = 0
        }

        return readCount
    }
}
