/*
 * Holds request header entries in a HashMap, with put helpers that return the same instance so
 * calls chain; the useCommon flag is stored alongside.
 */
package com.melberen.network.common

import okhttp3.CacheControl

/**
 * @description: 封装请求头参数
 */
data class NetHeader @JvmOverloads constructor(val useCommon: Boolean = true) : HashMap<String, Any?>() {

    fun putHeader(key: String, value: Any?): NetHeader {
        this[key] = value
        return this
    }

    fun putAllHeader(headers: Map<String, Any?>): NetHeader {
        this.putAll(headers)
        return this
    }

    fun addCacheControl(cacheControl: CacheControl): NetHeader {
        // Stores the directives as their header string form, replacing any earlier value under
        // this key.
        this["CacheControl"] = cacheControl.toString()
        return this
    }

    override val entries: MutableSet<MutableMap.MutableEntry<String, Any?>>
        get() = super.entries
    override val keys: MutableSet<String>
        get() = super.keys
    override val values: MutableCollection<Any?>
        get() = super.values
    override val size: Int
        get() = super.size
}
