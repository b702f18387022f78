package com.melberen.network.server

import com.google.gson.Gson
import com.melberen.network.common.INetNormal

/**
 * Supplies the envelope key names code, data and msg, and the success code "200", all as strings.
 */
class DefaultNetNormal : INetNormal {
    /**
     * One Gson instance is returned on every getGson call.
     */
    private val gson = Gson()

    override fun getCode(): String = "code"

    override fun getData(): String = "data"

    override fun getMessage(): String = "msg"

    override fun getSuccessCode(): String = "200"

    override fun getGson(): Gson = gson
}
