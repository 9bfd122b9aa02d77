package androidx.lifecycle

import android.util.Log
import logging.LogLevel

/** The meeting session's logger: writes each message at or above level h to android.util.Log. */
class c0_2(val code: Int) {
    /** The lowest level written. */
    var h: LogLevel = LogLevel.INFO

    /** Logs at error level. */
    fun i(tag: String, msg: String) = k(LogLevel.ERROR, tag, msg)

    /** Logs at info level. */
    fun j(tag: String, msg: String) = k(LogLevel.INFO, tag, msg)

    fun k(level: LogLevel, tag: String, msg: String) {
        if (level >= h) Log.println(level.priority, tag, msg)
    }
}
