package com.melberen.network.cookie

import java.io.Serializable

import okhttp3.Cookie

/**
 * Holder object handed to Java serialization when cookies are stored.
 */
class SerializableCookie : Serializable {

    @Transient
    var cookie: Cookie? = null;

}
