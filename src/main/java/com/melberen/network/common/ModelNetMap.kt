/*
 * Builds a request whose body is a JSON object: the object itself is the HashMap of parameters,
 * and its IModelProtocol settings are transient so they stay out of the serialized map. Parameters
 * come from single puts, whole maps or a bean read by reflection, and each of these returns this
 * for chaining.
 */
package com.melberen.network.common

import com.google.gson.Gson
import java.util.UUID

/**
 * map/json请求类
 */
data class ModelNetMap(@Transient override val urlOrPath: String, @Transient override val group: String? = null,
                            @Transient override val method: NetMethod = NetMethod.POST,
                            @Transient override val headers: NetHeader? = null) : IModelProtocol, HashMap<String, Any?>() {

    @Transient
    override val requestId: String = if (group.isNullOrEmpty()) ":${UUID.randomUUID()}" else "$group:${UUID.randomUUID()}"

    @Transient
    override var interceptorError: Boolean = true

    @Transient
    override var retryRequest: Boolean = false

    @Transient
    override var noToken: Boolean = false

    @Transient
    override var gson: Gson? = null

    @Transient
    override var connectTimeOutMillis: Long = 0L

    @Transient
    override var readTimeoutMills: Long = 0L

    @Transient
    override var writeTimeoutMills: Long = 0L


    @Transient
    @Suppress("PropertyName")
    private var _successCode: IntArray? = null

    override fun setSuccessCode(vararg code: Int) {
        this._successCode = code
    }

    override val successCode: IntArray?
        get() = this._successCode

    override fun remove(key: String): Any? = super.remove(key)

    /**
     * Puts into the underlying map, so an existing key is overwritten.
     */
    fun putParam(key: String, value: Any?) : ModelNetMap {
        super.put(key, value)
        return this
    }

    fun putAllParam(params: Map<String, Any?>) : ModelNetMap {
        super.putAll(params)
        return this
    }

    fun addObject(obj: Any): ModelNetMap {
        // Maps are refused with an exception; any other value, even a String or Number, is read by
        // reflection.
        if (obj is Map<*, *>) {
            // 非bean类的请使用 putAllParam(map) 方法
            throw IllegalArgumentException("use fun putAllParam")
        } else {
            // 把obj中的字段值取出来
            val declaredFields = obj.javaClass.declaredFields
            for (field in declaredFields) {
                field.isAccessible = true
                try {
                    val paramKey = field.name
                    val paramValue = field.get(obj)
                    // Unlike the list version, null values are kept, and a field name already
                    // present replaces the earlier value.
                    super.put(paramKey, paramValue)
                } catch (throwable: Throwable) {}
            }
        }
        return this
    }
}
