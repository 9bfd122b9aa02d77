/*
 * Groups the session configuration with the audio and video controllers and their observers, so
 * the facade reaches them through one object that has no behaviour of its own.
 */
package controller

import audioclient.AudioClientController
import audioclient.AudioClientObserver
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import videoclient.VideoClientController
import videoclient.VideoClientObserver

class AudioVideoController(
    val configuration: MeetingSessionConfiguration,
    val audioClientController: AudioClientController,
    val audioClientObserver: AudioClientObserver,
    val videoClientController: VideoClientController,
    val videoClientObserver: VideoClientObserver,
)
