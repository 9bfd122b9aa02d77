/*
 * Drives the meeting's video client and routes its callbacks. The state controller holds the
 * client state, which the local video and camera calls check before acting. stop stops the client
 * and then sets that state to STOPPED. The observer turns each received frame into a tile through
 * the tile controller, giving frames with no attendee the local attendee id. It also forwards
 * client log lines at info level and tells session observers whether video started or stopped.
 */
package videoclient

import android.content.Context
import androidx.lifecycle.c0_2
import audiovideo.AudioVideoObserver
import com.xodee.client.video.VideoClient
import com.xodee.client.video.VideoClientDelegate
import com.xodee.client.video.VideoClientEventListener
import com.xodee.client.video.VideoClientLogListener
import egl.EglCore
import observer.ObserverNotifier
import state.VideoSupport
import video.VideoTileController

enum class VideoClientState { UNINITIALIZED, INITIALIZED, STOPPED, STARTED }

class VideoClientStateController(val logger: c0_2) {
    /**
     * Starts UNINITIALIZED, and canAct passes only once something has set it to STARTED.
     */
    var state = VideoClientState.UNINITIALIZED
    /**
     * A back reference to the controller that uses this state, assigned after both objects are
     * built.
     */
    var videoClientController: VideoClientController? = null

    /**
     * The single gate for sending and camera changes: any state other than STARTED turns those
     * calls into no-ops.
     */
    fun canAct() = state == VideoClientState.STARTED
}

/** Owns the meeting's video client; local video and the camera change only while it is started. */
class VideoClientController(
    val context: Context,
    val logger: c0_2,
    val stateController: VideoClientStateController,
    val videoClientObserver: VideoClientObserver,
    val eglCoreFactory: VideoSupport,
) {
    val tag = "DefaultVideoClientController"
    var eglCore: EglCore? = null
    /**
     * Nothing in this class assigns the client, and every use goes through a safe call, so calls
     * made while it is null do nothing.
     */
    var videoClient: VideoClient? = null

    fun startClient() {
        logger.j(tag, "Starting video client")
        // Starting the client does not touch the state controller.
        videoClient?.start()
    }

    fun startLocalVideo() {
        if (stateController.canAct()) videoClient?.setSending(true)
    }

    fun stopLocalVideo() {
        if (stateController.canAct()) videoClient?.setSending(false)
    }

    fun switchCamera() {
        if (stateController.canAct()) videoClient?.switchCamera()
    }

    fun stop() {
        logger.j(tag, "Stopping video client")
        videoClient?.stop()
        // The state becomes STOPPED even when no client exists.
        stateController.state = VideoClientState.STOPPED
    }
}

/** Takes the video client's callbacks: frames go to the tile controller, state changes to observers. */
class VideoClientObserver(
    private val videoTileController: VideoTileController,
    private val logger: c0_2,
    private val localAttendeeId: String,
) : VideoClientDelegate, VideoClientLogListener, VideoClientEventListener {
    /**
     * Session observers are told of video start and stop; ObserverNotifier walks a copy, so one
     * may unregister during a callback.
     */
    val observers = mutableSetOf<AudioVideoObserver>()

    /** A frame without an attendee is the local camera's. */
    override fun didReceiveFrame(client: VideoClient, frame: Any?, attendeeId: String?, videoId: Int) =
        videoTileController.onReceiveFrame(videoId, attendeeId ?: localAttendeeId)

    override fun onLogMessage(message: String) = logger.j("VideoClient", message)

    override fun didChangeState(client: VideoClient, started: Boolean) = ObserverNotifier.notifyObservers(observers) {
        if (started) it.onVideoSessionStarted() else it.onVideoSessionStopped()
    }
}
