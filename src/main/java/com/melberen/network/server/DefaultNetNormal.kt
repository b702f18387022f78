package com.melberen.network.server

import com.google.gson.Gson
import com.melberen.network.common.INetNormal

/**
 * Supplies the envelope key names code, data and msg, and the success code "200", all as strings.
 */
class DefaultNetNormal : INetNormal {
    /**
     * One Gson instance serves every read of gson.
     */
    override val gson = Gson()

    override val code: String = "code"

    override val data: String = "data"

    override val message: String = "msg"

    override val successCode: String = "200"
}
