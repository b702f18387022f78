/*
 * Tracks a download's total and received bytes; only downloadSize changes.
 */
package com.melberen.network.common

data class DownloadStatus(val totalSize: Long, var downloadSize: Long, val isChunked: Boolean = false)
