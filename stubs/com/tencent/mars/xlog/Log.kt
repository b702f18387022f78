// Stand-in for com.tencent.mars.xlog.Log (mars-xlog is not served by any registry here): only the
// members this library calls, logging through android.util.Log at or above the level set.
package com.tencent.mars.xlog

object Log {
    /** 0 verbose, 1 debug, 2 info, 3 warning, 4 error, 5 fatal, 6 none */
    @Volatile
    private var level = 0

    @JvmStatic
    fun setLevel(level: Int, jni: Boolean) {
        this.level = level
    }

    @JvmStatic
    fun v(tag: String, msg: String) {
        if (level <= 0) android.util.Log.v(tag, msg)
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        if (level <= 1) android.util.Log.d(tag, msg)
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        if (level <= 2) android.util.Log.i(tag, msg)
    }

    @JvmStatic
    fun w(tag: String, msg: String) {
        if (level <= 3) android.util.Log.w(tag, msg)
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        if (level <= 4) android.util.Log.e(tag, msg)
    }

    @JvmStatic
    fun printErrStackTrace(tag: String, tr: Throwable, format: String) {
        if (level <= 4) android.util.Log.e(tag, format, tr)
    }
}
