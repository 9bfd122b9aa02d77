/*
 * Builds one meeting's whole object graph in the constructor and exposes it through the facade
 * held in audioVideo. It creates an analytics recorder, an audio client controller over a new
 * audio client and the system AudioManager, and a video chain of tile controller, client observer,
 * state controller and client controller. Some objects are shared across the graph. The one
 * analytics controller reaches both the device controller and the facade. The one audio client
 * controller backs the audio-video, realtime and device controllers.
 */
package com.amazonaws.services.chime.sdk.meetings.session

import analytics.EventAnalyticsController
import android.content.Context
import android.media.AudioManager
import androidx.lifecycle.c0_2
import audioclient.AudioClientController
import audioclient.AudioClientObserver
import com.xodee.client.audio.audioclient.AudioClient
import controller.AudioVideoController
import device.DeviceController
import facade.DefaultAudioVideoFacade
import realtime.RealtimeController
import startup.StartupController
import state.VideoSupport
import video.VideoTileController
import videoclient.VideoClientController
import videoclient.VideoClientObserver
import videoclient.VideoClientStateController

/** Builds one meeting's controllers, joins them and hands them out through audioVideo. */
class DefaultMeetingSession(configuration: MeetingSessionConfiguration, logger: c0_2, context: Context) {
    val audioVideo: DefaultAudioVideoFacade

    init {
        val eventAnalyticsController = EventAnalyticsController()
        val audioClientObserver = AudioClientObserver()
        // The AudioManager is fetched from the given context, and DeviceController later reads it
        // back from this controller.
        val audioClientController = AudioClientController(
            context, logger, AudioClient(), eventAnalyticsController, audioClientObserver,
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager,
        )
        // One VideoSupport instance is shared by the tile controller and the video client
        // controller.
        val videoSupport = VideoSupport()
        val videoTileController = VideoTileController(logger, videoSupport)
        // The credentials' attendee id is the id a frame with no attendee is tiled under.
        val videoClientObserver = VideoClientObserver(videoTileController, logger, configuration.credentials.attendeeId)
        val videoClientStateController = VideoClientStateController(logger)
        val videoClientController =
            VideoClientController(context, logger, videoClientStateController, videoClientObserver, videoSupport)
        // The state controller and the client controller refer to each other, so this back
        // reference can only be set once both exist.
        videoClientStateController.videoClientController = videoClientController
        audioVideo = DefaultAudioVideoFacade(
            context,
            AudioVideoController(
                configuration, audioClientController, audioClientObserver, videoClientController, videoClientObserver
            ),
            RealtimeController(audioClientController),
            DeviceController(audioClientController, eventAnalyticsController, logger),
            videoTileController,
            StartupController(),
            eventAnalyticsController,
        )
    }
}
