package audiovideo

import android.Manifest

/** Ordinal 0 is mono 16 kHz, 1 mono 48 kHz, 2 stereo 48 kHz. */
enum class AudioMode { Mono16K, Mono48K, Stereo48K }

enum class AudioStreamType { VoiceCall }

/** What the meeting may use of the device's audio, and the permissions each needs. */
enum class AudioDeviceCapabilities {
    None,
    OutputOnly,
    InputAndOutput;

    fun requiredPermissions(): Array<String> = when (this) {
        None -> emptyArray()
        OutputOnly -> arrayOf(Manifest.permission.MODIFY_AUDIO_SETTINGS)
        InputAndOutput -> arrayOf(Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO)
    }
}

/** Audio and video settings for a meeting; the defaults are what a join uses. */
class AudioVideoConfiguration {
    val audioMode = AudioMode.Stereo48K
    val audioStreamType = AudioStreamType.VoiceCall
    /** An android.media.MediaRecorder.AudioSource to record with instead of the default. */
    val audioRecordingPresetOverride: Int? = null
    val enableAudioRedundancy = true
    val reconnectTimeoutMs = 180_000
    val audioDeviceCapabilities = AudioDeviceCapabilities.InputAndOutput
}

/** Hears the meeting's audio and video session changes. */
interface AudioVideoObserver {
    fun onAudioSessionStartedConnecting(reconnecting: Boolean) {}
    fun onVideoSessionStarted() {}
    fun onVideoSessionStopped() {}
}
