/*
 * Orders log severities from most verbose to none, as used by Logger.
 */
package com.melberen.network.util

enum class LogLevel {
    LEVEL_VERBOSE,
    LEVEL_DEBUG,
    LEVEL_INFO,
    LEVEL_WARNING,
    LEVEL_ERROR,
    LEVEL_FATAL,
    LEVEL_NONE
}
