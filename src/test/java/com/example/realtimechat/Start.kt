package com.example.realtimechat

import android.os.Looper
import channel.EventSink
import channel.MethodCall
import channel.MethodResult
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts MainActivity and plays the host UI: subscribes to events, sends each call from the file
 * named by -Dcalls (a line holds a method and its JSON arguments), accepts a permission prompt as
 * a user would, and prints every result and event. Run: mvn -q test -Dtest=Start -Dcalls=example-calls.txt
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = activity.bridge
        bridge.onListen(null, object : EventSink {
            override fun success(event: Any?) = println("event  $event")
        })
        for (line in File(System.getProperty("calls", "example-calls.txt")).readLines().filter { it.isNotBlank() }) {
            println("call   $line")
            val method = line.substringBefore(' ')
            val json = JSONObject(line.substringAfter(' ', "{}"))
            // The host UI sends the meeting and attendee JSON as text.
            val arguments = json.keys().asSequence().associateWith { json.get(it).let { v -> if (v is JSONObject) v.toString() else v } }
            bridge.onMethodCall(MethodCall(method, arguments), object : MethodResult {
                override fun success(result: Any?) = println("result $method: $result")
                override fun error(code: String, message: String?, details: Any?) = println("error  $method: $code $message")
                override fun notImplemented() = println("result $method: not implemented")
            })
            val prompt = shadowOf(activity).lastRequestedPermission
            if (bridge.pendingJoin != null && prompt != null) {
                println("prompt ${prompt.requestedPermissions.joinToString()}: accepted")
                shadowOf(activity.application).grantPermissions(*prompt.requestedPermissions)
                activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, IntArray(prompt.requestedPermissions.size))
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
