package device

import analytics.EventAnalyticsController
import android.media.AudioManager
import android.os.Build
import androidx.lifecycle.c0_2
import audioclient.AudioClientController

/** Ordinals matter: routing picks by them. */
enum class MediaDeviceType {
    AUDIO_BLUETOOTH,
    AUDIO_WIRED_HEADSET,
    AUDIO_USB_HEADSET,
    AUDIO_BUILTIN_SPEAKER,
    AUDIO_HANDSET,
    OTHER,
}

data class MediaDevice(val label: String, val type: MediaDeviceType, val id: Int?)

/** What choosing an audio device works with. */
class DeviceController(
    val audioClientController: AudioClientController,
    val eventAnalyticsController: EventAnalyticsController,
    val logger: c0_2,
) {
    val audioManager: AudioManager = audioClientController.audioManager
    /** The running SDK level; below deviceListingSdkVersion devices are not listed by AudioManager. */
    var buildSdkVersion = Build.VERSION.SDK_INT
    val deviceListingSdkVersion = Build.VERSION_CODES.M
    val tag = "DefaultDeviceController"

    companion object {
        /** A readable label for an android.media.AudioDeviceInfo type. */
        fun getDeviceTypeLabel(type: Int): String = when (type) {
            1 -> "Handset"
            2 -> "Speaker"
            3 -> "Wired Headset"
            4 -> "Wired Headphone"
            7 -> "Bluetooth SCO"
            8 -> "Bluetooth A2DP"
            18 -> "Telephony"
            22 -> "USB Headset"
            else -> "Other"
        }
    }
}
