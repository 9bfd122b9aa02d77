/*
 * Stand-in for the native video client: it keeps its state and connects nowhere. While started and
 * sending it hands its listener one frame from the local camera, under its own video id; remote
 * frames would come from a server, which is not here.
 */
package com.xodee.client.video

import android.content.Context

interface VideoClientDelegate {
    fun didReceiveFrame(client: VideoClient, frame: Any?, attendeeId: String?, videoId: Int)
}

interface VideoClientLogListener {
    fun onLogMessage(message: String)
}

interface VideoClientEventListener {
    fun didChangeState(client: VideoClient, started: Boolean)
}

class VideoClient(
    private val delegate: VideoClientDelegate,
    private val logListener: VideoClientLogListener,
    private val eventListener: VideoClientEventListener,
) {
    var started = false
        private set
    var sending = false
        private set
    var receiving = false
        private set
    var frontCamera = true
        private set

    fun start() {
        started = true
        eventListener.didChangeState(this, true)
        sendLocalFrame()
    }

    fun stop() {
        started = false
        eventListener.didChangeState(this, false)
    }

    fun setSending(sending: Boolean) {
        this.sending = sending
        sendLocalFrame()
    }

    fun setReceiving(receiving: Boolean) {
        this.receiving = receiving
    }

    fun switchCamera() {
        frontCamera = !frontCamera
        logListener.onLogMessage("Using the ${if (frontCamera) "front" else "back"} camera")
        sendLocalFrame()
    }

    private fun sendLocalFrame() {
        if (started && sending) delegate.didReceiveFrame(this, if (frontCamera) "front" else "back", null, LOCAL_VIDEO_ID)
    }

    object AppDetailedInfo {
        var details = emptyList<String>()
            private set

        fun initialize(
            appName: String, appVersion: String, deviceModel: String, deviceMake: String,
            platformVersion: String, clientSource: String, sdkVersion: String, clientUtcOffset: String,
        ) {
            details = listOf(appName, appVersion, deviceModel, deviceMake, platformVersion, clientSource, sdkVersion, clientUtcOffset)
        }
    }

    companion object {
        const val LOCAL_VIDEO_ID = 0

        /** Nothing native to set up here. */
        @JvmStatic
        fun javaInitializeGlobals(context: Context) = true
    }
}
