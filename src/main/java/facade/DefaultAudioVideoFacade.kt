/*
 * Exposes the meeting session's controllers as fields and forwards the local video calls and stop
 * to the audio-video controller's clients.
 */
package facade

import analytics.EventAnalyticsController
import android.content.Context
import controller.AudioVideoController
import device.DeviceController
import realtime.RealtimeController
import startup.StartupController
import video.VideoTileController

/** The meeting session's controllers in one place, with the video calls and stop. */
class DefaultAudioVideoFacade(
    val context: Context,
    val controller: AudioVideoController,
    val realtimeController: RealtimeController,
    val deviceController: DeviceController,
    val videoTileController: VideoTileController,
    val startupController: StartupController,
    val eventAnalyticsController: EventAnalyticsController,
) {
    /**
     * Like the next two calls, this does nothing unless the video client state is STARTED.
     */
    fun startLocalVideo() = controller.videoClientController.startLocalVideo()

    fun stopLocalVideo() = controller.videoClientController.stopLocalVideo()

    fun switchCamera() = controller.videoClientController.switchCamera()

    /** Stops audio and video. */
    fun stop() {
        // Audio stops first, which cancels any audio start not yet run, then video stops; each
        // sets its own state to STOPPED.
        controller.audioClientController.stop()
        controller.videoClientController.stop()
    }
}
