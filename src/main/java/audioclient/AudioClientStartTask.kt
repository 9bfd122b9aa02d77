/*
 * Runs one audio session start as a suspend function that takes a coroutine scope. It passes the
 * connection values and the configuration enums to the audio client's startSession, then records
 * the outcome. A result of zero moves the shared audio state to STARTED. Any other result leaves
 * that state unchanged and logs the code at error level.
 */
package audioclient

import audiovideo.AudioDeviceCapabilities
import audiovideo.AudioMode
import audiovideo.AudioStreamType
import com.xodee.client.audio.audioclient.AppInfo
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** Starts the audio client's session with the values given; on success audio is STARTED. */
class AudioClientStartTask(
    private val audioMode: AudioMode,
    private val audioClientController: AudioClientController,
    private val audioDeviceCapabilities: AudioDeviceCapabilities,
    private val audioStreamType: AudioStreamType,
    private val audioRecordingPresetOverride: Int?,
    private val host: String,
    private val port: Int,
    private val joinToken: String,
    private val meetingId: String,
    private val attendeeId: String,
    private val audioFallbackUrl: String,
    private val appInfo: AppInfo,
    private val enableAudioRedundancy: Boolean,
    private val reconnectTimeoutMs: Int,
    private val continuation: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The enums are passed as ordinals, so their declaration order is what the client
        // receives, and a null preset override is sent as -1.
        val result = audioClientController.audioClient.startSession(
            host, port, joinToken, meetingId, attendeeId, audioFallbackUrl, appInfo,
            audioMode.ordinal, audioDeviceCapabilities.ordinal, audioStreamType.ordinal,
            audioRecordingPresetOverride ?: -1, enableAudioRedundancy, reconnectTimeoutMs,
        )
        if (result == 0) {
            // The state lives in the companion object, so every controller instance reads this
            // same value.
            AudioClientController.audioClientState = AudioClientState.STARTED
        } else {
            audioClientController.logger.i("DefaultAudioClientController", "Failed to start audio session. Error: $result")
        }
    }
}
