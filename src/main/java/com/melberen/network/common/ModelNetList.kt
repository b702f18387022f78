/*
 * Builds a request whose body is a JSON array: the object itself is the ArrayList of map entries,
 * and the IModelProtocol settings are transient fields, so Java serialization and a default Gson
 * skip them and write only the entries. Entries are added as maps or as beans flattened into maps
 * by reflection, and each add method returns this for chaining.
 */
package com.melberen.network.common

import com.google.gson.Gson
import com.melberen.network.util.LogLevel
import com.melberen.network.util.Logger
import java.util.UUID

/**
 * 数组请求类
 */
data class ModelNetList(@Transient override val urlOrPath: String, @Transient override val group: String? = null,
                        @Transient override val method: NetMethod = NetMethod.POST,
                        @Transient override val headers: NetHeader? = null) :ArrayList<Map<String, Any?>>(), IModelProtocol {

    /**
     * A random UUID prefixed by the group and a colon: group "user" gives "user:<uuid>", while a
     * null or empty group gives ":<uuid>".
     */
    @Transient
    override val requestId: String = if (group.isNullOrEmpty()) ":${UUID.randomUUID()}" else "$group:${UUID.randomUUID()}"

    @Transient
    override var noToken: Boolean = false

    @Transient
    override var interceptorError: Boolean = true

    @Transient
    override var retryRequest: Boolean = false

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

    override fun remove(element: Map<String, Any?>): Boolean = super.remove(element)

    override fun contains(element: Map<String, Any?>): Boolean = super.contains(element)

    override fun removeAt(index: Int): Map<String, Any?> = super.removeAt(index)

    override fun indexOf(element: Map<String, Any?>): Int  = super.indexOf(element)

    override fun lastIndexOf(element: Map<String, Any?>): Int = super.lastIndexOf(element)

    override val size: Int get() = super.size

    fun addMap(param: Map<String, Any?>) : ModelNetList {
        add(param)
        return this
    }

    fun addObject(obj: Any): ModelNetList {
        // Plain values, maps, lists and arrays are rejected: a debug line is logged, nothing is
        // added, and this is still returned.
        if (obj is Map<*, *>
            || obj is List<*>
            || obj is Array<*>
            || obj is String
            || obj is Boolean
            || obj is Number) {
            // Map/List/Array/String/Boolean/Number 类型的不支持
            Logger.log("network", "unsupported type of obj", level = LogLevel.LEVEL_DEBUG)
        } else {
            // 把obj中的字段值取出来
            val paramMap = HashMap<String, Any>()
            // Only fields declared on the object's own class are read, static ones included but
            // not inherited ones; a field whose read throws is skipped silently.
            val declaredFields = obj.javaClass.declaredFields
            for (field in declaredFields) {
                field.isAccessible = true
                try {
                    val paramKey = field.name
                    val paramValue = field.get(obj)
                    if (paramValue != null) {
                        paramMap[paramKey] = paramValue
                    }
                } catch (throwable: Throwable) {}
            }

            // 将map加入列表
            addMap(paramMap)
        }
        return this
    }


    /**
     * Each element goes through addObject, so unsupported ones are logged and skipped rather than
     * failing the whole list.
     */
    fun addListObject(objects: List<Any>): ModelNetList {
        objects.forEach { it?.let { obj -> addObject(obj) } }
        return this
    }
}
