/*
 * Fills in app and device facts from the context and the Build constants when initialize is
 * called. Until that call, the vars keep their initial values.
 */
package utils

import android.content.Context
import android.os.Build
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/** The app and device facts that the audio and video clients report when they start. */
object DeviceUtils {
    var appName = ""
    var appCode = ""
    var manufacturer = ""
    var model = ""
    var osVersion = ""
    const val sdkVersion = "0.1.0"
    /** The device's offset from UTC, such as +01:00. */
    var clientUtcOffset = ""

    fun initialize(context: Context) {
        val packageManager = context.packageManager
        appName = context.applicationInfo.loadLabel(packageManager).toString()
        // If the package lookup throws, appCode becomes "0" instead of initialize failing.
        appCode = try {
            packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toString()
        } catch (e: Exception) {
            "0"
        }
        manufacturer = Build.MANUFACTURER
        model = Build.MODEL
        osVersion = Build.VERSION.RELEASE
        // The offset is taken at the current instant, so any daylight saving then in effect is
        // included, and integer division drops leftover seconds.
        val offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000
        // The sign and the absolute value are formatted apart so negative offsets print correctly:
        // -330 minutes gives "-", 5 and 30, that is -05:30.
        clientUtcOffset = String.format(
            Locale.US, "%s%02d:%02d", if (offsetMinutes < 0) "-" else "+", abs(offsetMinutes) / 60, abs(offsetMinutes) % 60
        )
    }
}
