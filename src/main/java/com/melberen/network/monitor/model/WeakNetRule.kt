package com.melberen.network.monitor.model

/**
 * 弱网实体类
 * @param host 黑名单请求地址
 * @param speedKB 模拟网速大小（单位：KB）
 * @param timeoutError 模拟超时时长（单位：毫秒）
 */
data class WeakNetRule(val host: String, val speedKB: Long, val timeoutError: Long) {
    /**
     * The output is labelled NetRecordBlackList, not WeakNetRule.
     */
    override fun toString(): String =
        "NetRecordBlackList(host=$host, speedKB=$speedKB, timeoutError=$timeoutError)"
}
