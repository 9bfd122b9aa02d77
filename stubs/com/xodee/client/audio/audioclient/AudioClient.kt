/*
 * Stand-in for the native audio client: it keeps what it is told (messages, route, microphone
 * mute, the session's server and port) and connects nowhere; each answer comes from its input.
 */
package com.xodee.client.audio.audioclient

class AppInfo(
    val appName: String,
    val appVersion: String,
    val deviceMake: String,
    val deviceModel: String,
    val platformVersion: String,
    val clientSource: String,
    val sdkVersion: String,
    val clientUtcOffset: String,
)

class AudioClient {
    val messages = mutableMapOf<Int, Int>()
    private var currentRoute = 0
    val route: Int get() = currentRoute
    var micMuted = false
        private set
    var host: String? = null
        private set
    var port = -1
        private set
    var inSession = false
        private set

    fun sendMessage(key: Int, value: Int): Int {
        messages[key] = value
        return 0
    }

    /** Routes 0 to 3 are known and answer 0; any other answers -1 and changes nothing. */
    fun setRoute(route: Int): Int {
        if (route !in 0..3) return -1
        currentRoute = route
        return 0
    }

    fun setMicMute(mute: Boolean): Int {
        micMuted = mute
        return 0
    }

    /** Answers 0 for a non-blank host and token and a port from 0 to 65535, else -1. */
    fun startSession(
        host: String, port: Int, joinToken: String, meetingId: String, attendeeId: String, fallbackUrl: String,
        appInfo: AppInfo, audioMode: Int, audioDeviceCapabilities: Int, audioStreamType: Int,
        audioRecordingPreset: Int, enableAudioRedundancy: Boolean, reconnectTimeoutMs: Int,
    ): Int {
        if (host.isBlank() || joinToken.isBlank() || port !in 0..65535) return -1
        this.host = host
        this.port = port
        inSession = true
        return 0
    }

    fun stopSession(): Int {
        inSession = false
        return 0
    }
}
