package logging

import android.util.Log

/** Log levels in rising order, each with the android.util.Log priority it is written with. */
enum class LogLevel(val priority: Int) {
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
}
