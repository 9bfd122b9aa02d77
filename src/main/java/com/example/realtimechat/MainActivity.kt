/*
 * Owns the bridge for the activity's lifetime and resumes a join that was parked while permissions
 * were requested. When the answer for the bridge's request code arrives, it clears the parked
 * join. It then either replays it as a join call with the same arguments and result, or answers
 * that result with permission_denied.
 */
package com.example.realtimechat

import android.app.Activity
import android.content.pm.PackageManager
import app.chime.ChimeBridge
import channel.MethodCall

/** Hosts the one ChimeBridge that the host UI calls, and completes a join parked for permissions. */
class MainActivity : Activity() {
    val bridge = ChimeBridge(this)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != ChimeBridge.REQ_PERMISSIONS) return
        val pending = bridge.pendingJoin ?: return
        // The park is cleared before the replay, so a replayed join that parks again is not wiped
        // afterwards.
        bridge.pendingJoin = null
        // An empty grant array counts as a refusal, as does any single denied permission.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            val arguments = mapOf(
                "meetingJson" to pending.meetingJson,
                "attendeeJson" to pending.attendeeJson,
                "enableVideo" to pending.enableVideo,
            )
            bridge.onMethodCall(MethodCall("join", arguments), pending.result)
        } else {
            pending.result.error("permission_denied", "Permissions needed to join were not granted", null)
        }
    }
}
