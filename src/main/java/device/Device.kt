package device

import analytics.EventAnalyticsController
import android.media.AudioDeviceInfo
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
        /** A readable label for an AudioDeviceInfo type. */
        fun getDeviceTypeLabel(type: Int): String = when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "Handset"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Speaker"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Wired Headset"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Wired Headphone"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth SCO"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth A2DP"
            AudioDeviceInfo.TYPE_TELEPHONY -> "Telephony"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "USB Headset"
            else -> "Other"
        }
    }
}
