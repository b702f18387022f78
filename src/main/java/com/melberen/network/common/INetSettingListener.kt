/*
 * Exposes an optional INetNormal, which may be null.
 */
package com.melberen.network.common

interface INetSettingListener {
    val netNormalImpl: INetNormal?
}
