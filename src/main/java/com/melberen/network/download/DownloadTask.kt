/*
 * Describes one download: the request id, the source, the headers, a weakly held callback, and
 * three files built from the save path and save name. Two tasks are equal whenever their urlOrPath
 * matches, which is also the key the manager uses.
 */
package com.melberen.network.download

import com.melberen.network.common.DownloadProtocol
import com.melberen.network.common.DownloadStatus
import com.melberen.network.common.NetResponse
import com.melberen.network.server.ApiManager
import java.io.File
import java.lang.ref.WeakReference

class DownloadTask(
    val requestId: String,
    val protocol: DownloadProtocol,
    val apiService: ApiManager,
    val callback: WeakReference<NetResponse<DownloadStatus>>,
    headers: HashMap<String, Any>
) {
    val headers: Map<String, Any> = headers
    val targetFile = File(protocol.savePath, protocol.saveName)
    /**
     * The .tmp file holds the segment index. Data is written to the .download file, and on
     * completion that file is renamed to targetFile.
     */
    val tempFile = File(protocol.savePath, "${protocol.saveName}.tmp")
    val downloadingFile = File(protocol.savePath, "${protocol.saveName}.download")

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (this === other) {
            return true
        }

        return if (other !is DownloadTask) {
            false
        } else {
            protocol.urlOrPath == other.protocol.urlOrPath
        }
    }

    override fun hashCode(): Int {
        return protocol.urlOrPath.hashCode()
    }
}
