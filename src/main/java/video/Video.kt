package video

import android.content.Context
import android.view.View
import androidx.lifecycle.c0_2
import observer.ObserverNotifier
import state.VideoSupport

/** A view that the host UI shows a video tile in; it keeps its mirroring and EGL support. */
class VideoRenderView(context: Context) : View(context) {
    var isMirrored = false
    var videoSupport: VideoSupport? = null

    fun setMirror(mirror: Boolean) {
        isMirrored = mirror
    }

    fun init(support: VideoSupport) {
        videoSupport = support
    }
}

data class VideoTileState(val tileId: Int, val attendeeId: String)

/** One attendee's video, shown in videoView while bound. */
class VideoTile(val state: VideoTileState, val logger: c0_2) {
    var videoView: VideoRenderView? = null
}

/** Hears about video tiles. */
interface TileObserver {
    fun onVideoTileAdded(tileState: VideoTileState) {}
}

/** Keeps the meeting's video tiles and which view shows which tile. */
class VideoTileController(val logger: c0_2, val eglCoreFactory: VideoSupport) {
    val tag = "DefaultVideoTileController"
    val tileObservers = mutableSetOf<TileObserver>()
    val videoTileMap = mutableMapOf<Int, VideoTile>()
    val videoViewToTileMap = mutableMapOf<VideoRenderView, VideoTile>()

    /** A frame for a video id not seen yet makes a tile for it, with the tile id of the video id. */
    fun onReceiveFrame(videoId: Int, attendeeId: String) {
        if (videoTileMap.containsKey(videoId)) return
        val tile = VideoTile(VideoTileState(videoId, attendeeId), logger)
        videoTileMap[videoId] = tile
        logger.j(tag, "Added tile $videoId for $attendeeId")
        ObserverNotifier.notifyObservers(tileObservers) { it.onVideoTileAdded(tile.state) }
    }

    /** Frees the view bound to the tile, found through the view map as the tile may be gone. */
    fun unbindVideoView(tileId: Int) {
        val binding = videoViewToTileMap.entries.firstOrNull { it.value.state.tileId == tileId } ?: return
        videoViewToTileMap.remove(binding.key)
        binding.value.videoView = null
    }
}
