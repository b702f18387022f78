/*
 * Writes a message through xlog at a chosen severity, prefixed with the calling frame's class,
 * line and method. The caller is found at a fixed depth in the current thread's stack. When that
 * frame is itself named log, one frame deeper is used. Long text is cut into 1500-character
 * pieces.
 */
package com.melberen.network.util

import com.tencent.mars.xlog.Log
import java.util.Locale

object Logger {
    fun log(tag : String, message : String?, level: LogLevel) {
        val trace = Thread.currentThread().stackTrace
        // frame of the caller; one frame deeper when called through another "log" function
        var targetTrace = trace[5]
        if (targetTrace.methodName == "log"){
            targetTrace = trace[6]
        }
        // A null file name falls back to ".java".
        val ext = if (targetTrace.fileName?.endsWith(".kt") == true) ".kt" else ".java"
        var className = targetTrace.className?.split(".")?.run{ this[size- 1] + ext}?: ""
        // Names like Outer$Inner keep only the outer part.
        if (className.contains("\$")){
            className = className.split("\$")[0] + ext
        }
        val logMsg ="[(${className}:${targetTrace.lineNumber})#${targetTrace.methodName}]:" + message
        // long messages are written in chunks
        val segmentSize = 3 * 500
        val length = logMsg.length / segmentSize
        if (length > 0){
            var index = 0
            for (i in 0 until length){
                printLine(tag, logMsg.substring(index,index + segmentSize), level)
                index += segmentSize
            }
            printLine(tag, logMsg.substring(index), level)
        }else{
            printLine(tag, logMsg, level)
        }
    }

    private fun printLine(tag : String, msg : String, level: LogLevel){
        when(level){
            LogLevel.LEVEL_DEBUG -> Log.d(tag, msg)
            LogLevel.LEVEL_INFO -> Log.i(tag, msg)
            LogLevel.LEVEL_WARNING -> Log.w(tag, msg)
            LogLevel.LEVEL_ERROR -> Log.e(tag, msg)
            else -> Log.v(tag, msg)
        }
    }

    fun logRetry(tag : String ,vararg args : Any) {
        // args must supply a value for %s, then an integer for %d.
        val s = String.format(Locale.getDefault(), "get [%s] error, now retry [%d] times", *args)
        log(tag, s, LogLevel.LEVEL_DEBUG)
    }
}
