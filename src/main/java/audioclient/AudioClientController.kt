package audioclient

import analytics.EventAnalyticsController
import android.content.Context
import android.media.AudioManager
import androidx.lifecycle.c0_2
import audiovideo.AudioVideoObserver
import com.xodee.client.audio.audioclient.AudioClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

enum class AudioClientState { INITIALIZED, STARTED, STOPPED }

class MeetingStats {
    var meetingStartTimeMs = 0L
}

/** Holds the observers of the meeting's audio session. */
class AudioClientObserver {
    val observers = mutableSetOf<AudioVideoObserver>()
}

object AudioClientEvents {
    val startConnecting: (AudioVideoObserver) -> Unit = { it.onAudioSessionStartedConnecting(false) }
}

/** Owns the meeting's audio client; its state is shared by every session, as the device has one. */
class AudioClientController(
    val context: Context,
    val logger: c0_2,
    val audioClient: AudioClient,
    val eventAnalyticsController: EventAnalyticsController,
    val audioClientObserver: AudioClientObserver,
    val audioManager: AudioManager,
) {
    val meetingStats = MeetingStats()
    /** Where the audio start runs; stop cancels a start that has not run yet. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun stop() {
        scope.coroutineContext.cancelChildren()
        audioClient.stopSession()
        audioClientState = AudioClientState.STOPPED
    }

    companion object {
        var audioClientState = AudioClientState.INITIALIZED
    }
}
