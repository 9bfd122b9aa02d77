/*
 * Exercises the bridge end to end under Robolectric through a real activity. Each test drives
 * method calls, records the answers, and keeps every event sent to the subscribed sink. It then
 * inspects the session the bridge built, reached through its private meetingSession field.
 * Permissions are granted or denied on the shadow application. The main looper is idled so that
 * work posted by a join, such as the audio start, runs before the assertions.
 */
package app.chime

import android.Manifest
import android.content.Context
import android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
import android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
import android.media.AudioDeviceInfo.TYPE_TELEPHONY
import android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
import android.media.AudioManager
import android.os.Looper
import android.os.VibratorManager
import analytics.EventName
import audioclient.AudioClientController
import audioclient.AudioClientState
import channel.EventSink
import channel.MethodCall
import channel.MethodResult
import com.amazonaws.services.chime.sdk.meetings.session.DefaultMeetingSession
import com.example.realtimechat.MainActivity
import errors.MediaError
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import video.VideoRenderView
import videoclient.VideoClientState

/**
 * Robolectric supplies the framework and the shadows for the activity, main looper, audio manager
 * and vibrator.
 */
@RunWith(RobolectricTestRunner::class)
class ChimeBridgeTest {
    /** Keeps what a call was answered with: the success value as text, an error code or notImplemented. */
    private class Answer : MethodResult {
        /**
         * Stays null while a call is unanswered, which is how a parked join is detected; success
         * stores the text form, so a null result reads "null".
         */
        var text: String? = null
        override fun success(result: Any?) { text = "$result" }
        override fun error(code: String, message: String?, details: Any?) { text = code }
        override fun notImplemented() { text = "notImplemented" }
    }

    /**
     * Every event the bridge sends after subscribing, in order.
     */
    private val events = mutableListOf<Map<*, *>>()
    private lateinit var activity: MainActivity
    private val bridge get() = activity.bridge
    /**
     * Read by reflection on every access, so it gives whatever session the field holds at that
     * moment.
     */
    private val session
        get() = ChimeBridge::class.java.getDeclaredField("meetingSession").apply { isAccessible = true }
            .get(bridge) as DefaultMeetingSession
    private val audioClient get() = session.audioVideo.controller.audioClientController.audioClient
    private val audioManager get() = session.audioVideo.deviceController.audioManager
    /**
     * Bare attendee JSON; join nests it under an Attendee key unless wrapped is false.
     */
    private val attendee = JSONObject().put("AttendeeId", "a-1").put("ExternalUserId", "u-1").put("JoinToken", "t-1")

    @Before
    fun setUp() {
        // The audio state is companion-level and outlives each test, so it is reset before a fresh
        // activity is built.
        AudioClientController.audioClientState = AudioClientState.INITIALIZED
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Subscribing in setUp makes the ready event the first one recorded.
        bridge.onListen(null, object : EventSink {
            override fun success(event: Any?) { events += event as Map<*, *> }
        })
    }

    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    /**
     * Runs work posted to the main looper, such as the audio start that a join launches on the
     * main dispatcher.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each call gets a fresh Answer, returned so its text can be checked after later looper work.
     */
    private fun call(method: String, vararg arguments: Pair<String, Any?>) =
        Answer().also { bridge.onMethodCall(MethodCall(method, mapOf(*arguments)), it) }

    /**
     * The most recent event with that name; last throws if no such event was sent.
     */
    private fun detail(event: String) = events.last { it["event"] == event }["detail"]

    /**
     * With a null host no MediaPlacement is written at all, which the join rejects.
     */
    private fun meeting(audioHost: String?) = JSONObject().put("MeetingId", "m-1").apply {
        if (audioHost != null) put("MediaPlacement", JSONObject().put("AudioHostUrl", audioHost)
            .put("AudioFallbackUrl", "wss://fallback").put("TurnControlUrl", "https://turn").put("SignalingUrl", "wss://signal"))
    }

    /**
     * wrapped nests the JSON under Meeting and Attendee keys, and unwrapped passes the inner
     * objects as they are; the looper is idled after the call.
     */
    private fun join(audioHost: String? = "host:1234", video: Boolean = false, wrapped: Boolean = true): Answer {
        val meeting = if (wrapped) JSONObject().put("Meeting", meeting(audioHost)) else meeting(audioHost)
        val attendee = if (wrapped) JSONObject().put("Attendee", attendee) else attendee
        return call("join", "meetingJson" to "$meeting", "attendeeJson" to "$attendee", "enableVideo" to video)
            .also { idle() }
    }

    private fun joined(video: Boolean = false): Answer {
        // Grants exactly what the bridge reports it needs, so the join runs at once instead of
        // parking.
        grant(*ChimeBridge.getRequiredPermissions(video))
        return join(video = video)
    }

    /**
     * Replaces the shadow AudioManager's output devices; calling with no types leaves the list
     * empty.
     */
    private fun outputs(vararg types: Int) =
        shadowOf(audioManager).setOutputDevices(types.map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })

    @Test
    fun listenSendsReadyAndNothingAfterCancel() {
        // onListen alone sends exactly one ready event.
        assertEquals(listOf(mapOf("event" to "ready")), events)
        bridge.onCancel()
        // After onCancel the sink is dropped, so this event is never recorded.
        bridge.sendEvent("left")
        assertEquals(1, events.size)
    }

    @Test
    fun ringingVibratesUntilStopped() {
        val vibrator = (activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        // Both ringing calls answer success with null, and the vibrator goes from vibrating to
        // cancelled.
        assertEquals("null", call("startRinging").text)
        assertTrue(shadowOf(vibrator).isVibrating)
        assertEquals("null", call("stopRinging").text)
        assertTrue(shadowOf(vibrator).isCancelled)
    }

    @Test
    fun joinStartsAudioAndReportsTheMeeting() {
        // The join answers null once permissions are granted and the looper has run.
        assertEquals("null", joined().text)
        assertEquals("m-1", detail("joining"))
        assertEquals(AudioClientState.STARTED, AudioClientController.audioClientState)
        // "host:1234" is split into the host name "host" and the expected port 1034.
        assertEquals("host", audioClient.host)
        assertEquals(1034, audioClient.port)
        assertTrue(session.audioVideo.eventAnalyticsController.meetingHistory.any { it.name == EventName.meetingStartRequested })
    }

    @Test
    fun joinReadsJsonAndAudioHost() {
        grant(*ChimeBridge.getRequiredPermissions(false))
        // The unwrapped form, with no Meeting or Attendee key, is accepted too.
        assertEquals("null", join(wrapped = false).text)
        assertEquals(1034, audioClient.port)
        // Blank meeting JSON answers invalid_args without any looper work.
        assertEquals("invalid_args", call("join", "meetingJson" to " ", "attendeeJson" to "$attendee").text)
        // A missing MediaPlacement and an empty audio host both answer join_failed.
        assertEquals("join_failed", join(audioHost = null).text)
        assertEquals("join_failed", join(audioHost = "").text)
        // After the failed joins mute answers not_joined, even though the first join in this test
        // succeeded.
        assertEquals("not_joined", call("mute").text)
        assertTrue(events.any { it["event"] == "error" })
        // A host with no port, or a port that is not a number, leaves the client's port at 0.
        join(audioHost = "host")
        assertEquals(0, audioClient.port)
        join(audioHost = "host:port")
        assertEquals(0, audioClient.port)
    }

    @Test
    fun parkedJoinRunsOnceThePromptIsAnswered() {
        // Without granted permissions the join parks, so its answer is still unset.
        val granted = join()
        assertNull(granted.text)
        val prompt = shadowOf(activity).lastRequestedPermission
        grant(*prompt.requestedPermissions)
        // An all-zero array means every permission was granted, since PERMISSION_GRANTED is 0.
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, IntArray(prompt.requestedPermissions.size))
        // The replayed join's audio start runs here, and only then is the parked result answered.
        idle()
        assertEquals("null", granted.text)
        assertEquals("m-1", detail("joining"))

        val refused = join(video = true)
        // With video, the camera permission is the third one requested.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[2])
        // -1 is PERMISSION_DENIED, so the parked result gets permission_denied and the park is
        // cleared.
        activity.onRequestPermissionsResult(ChimeBridge.REQ_PERMISSIONS, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        assertEquals("permission_denied", refused.text)
        assertNull(bridge.pendingJoin)
    }

    @Test
    fun leaveStopsAudioAndVideoAndAllowsAnotherJoin() {
        joined(video = true)
        val videoController = session.audioVideo.controller.videoClientController
        val videoClient = videoController.videoClient!!
        // Leave answers null and sends a left event.
        assertEquals("null", call("leave").text)
        assertTrue(events.last()["event"] == "left")
        assertEquals(AudioClientState.STOPPED, AudioClientController.audioClientState)
        // After leave, the video client is neither started, receiving nor sending.
        assertFalse(videoClient.started || videoClient.receiving || videoClient.sending)
        assertEquals(VideoClientState.STOPPED, videoController.stateController.state)
        // Permissions are still granted from the first join, so the second join runs straight away
        // and restarts audio.
        assertEquals("null", join().text)
        assertEquals(AudioClientState.STARTED, AudioClientController.audioClientState)
    }

    @Test
    fun setSpeakerRoutesToTheSpeakerAndToggles() {
        joined()
        // Only the speaker and the earpiece are listed as outputs.
        outputs(TYPE_BUILTIN_SPEAKER, TYPE_BUILTIN_EARPIECE)
        // on true answers true and sends a speaker event whose detail is the text "true".
        assertEquals("true", call("setSpeaker", "on" to true).text)
        assertEquals("true", detail("speaker"))
        assertTrue(audioManager.isSpeakerphoneOn)
        // Speaker routing sets route 2 on the audio client, turns speakerphone on and records
        // audioInputSelected.
        assertEquals(2, audioClient.route)
        assertTrue(session.audioVideo.eventAnalyticsController.meetingHistory.any { it.name == EventName.audioInputSelected })
        // With no on argument the call toggles the current setting, here to false, which gives
        // route 0 with speakerphone off.
        assertEquals("false", call("setSpeaker").text)
        assertFalse(audioManager.isSpeakerphoneOn)
        assertEquals(0, audioClient.route)
    }

    @Test
    fun speakerOffFollowsTheListedDevices() {
        joined()
        // With a wired headset also listed, speaker off gives route 1 instead of 0.
        outputs(TYPE_BUILTIN_SPEAKER, TYPE_BUILTIN_EARPIECE, TYPE_TELEPHONY, TYPE_WIRED_HEADSET)
        call("setSpeaker", "on" to false)
        assertEquals(1, audioClient.route)

        // With no outputs listed, turning the speaker on records audioInputFailed with
        // NoAudioDevices as its only attribute value.
        outputs()
        call("setSpeaker", "on" to true)
        val failure = session.audioVideo.eventAnalyticsController.meetingHistory.last()
        assertEquals(EventName.audioInputFailed, failure.name)
        assertEquals(MediaError.NoAudioDevices, failure.attributes!!.values.single())
        // Even so, the activity's audio service ends with speakerphone on and in
        // MODE_IN_COMMUNICATION.
        val fallback = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        assertTrue(fallback.isSpeakerphoneOn)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, fallback.mode)

        // One level below deviceListingSdkVersion the empty list no longer fails the call: off
        // gives route 0 and on gives route 2.
        session.audioVideo.deviceController.buildSdkVersion = session.audioVideo.deviceController.deviceListingSdkVersion - 1
        call("setSpeaker", "on" to false)
        assertEquals(0, audioClient.route)
        call("setSpeaker", "on" to true)
        assertEquals(2, audioClient.route)
    }

    @Test
    fun muteMutesTheMicrophoneAndToggles() {
        joined()
        // muted true answers true, mutes the client's microphone and sends a muted event with
        // detail "true".
        assertEquals("true", call("mute", "muted" to true).text)
        assertTrue(audioClient.micMuted)
        assertEquals("true", detail("muted"))
        // Omitting muted toggles the microphone back and reports "false".
        assertEquals("false", call("mute").text)
        assertFalse(audioClient.micMuted)
        assertEquals("false", detail("muted"))
    }

    @Test
    fun audioIsTouchedOnlyWhileStarted() {
        grant(*ChimeBridge.getRequiredPermissions(false))
        // No idle follows this join, so the audio start has not run and the audio state is not
        // STARTED.
        call("join", "meetingJson" to "${meeting("host:1234")}", "attendeeJson" to "$attendee")
        outputs(TYPE_BUILTIN_SPEAKER, TYPE_BUILTIN_EARPIECE)
        // setSpeaker still answers true, but it routes nothing and leaves speakerphone off.
        assertEquals("true", call("setSpeaker", "on" to true).text)
        assertEquals(0, audioClient.route)
        assertFalse(audioManager.isSpeakerphoneOn)
        // mute likewise answers true yet leaves the microphone unmuted.
        assertEquals("true", call("mute", "muted" to true).text)
        assertFalse(audioClient.micMuted)
    }

    @Test
    fun videoCallsDriveTheVideoClient() {
        joined(video = true)
        val videoClient = session.audioVideo.controller.videoClientController.videoClient!!
        // A join with video leaves the client started, receiving and sending, with the state
        // STARTED.
        assertTrue(videoClient.started && videoClient.receiving && videoClient.sending)
        assertEquals(VideoClientState.STARTED, session.audioVideo.controller.videoClientController.stateController.state)
        // stopLocalVideo answers false and reports local_video as false; startLocalVideo reverses
        // both.
        assertEquals("false", call("stopLocalVideo").text)
        assertEquals("false", detail("local_video"))
        assertFalse(videoClient.sending)
        assertEquals("true", call("startLocalVideo").text)
        assertEquals("true", detail("local_video"))
        assertTrue(videoClient.sending)
        // switchCamera answers null and leaves the front camera off.
        assertEquals("null", call("switchCamera").text)
        assertFalse(videoClient.frontCamera)
        // Once the camera permission is revoked, startLocalVideo answers permission_denied.
        shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
        assertEquals("permission_denied", call("startLocalVideo").text)
    }

    @Test
    fun videoViewsBindMoveAndUnbind() {
        joined(video = true)
        val tiles = session.audioVideo.videoTileController
        // With video on, the local camera's frame made exactly one tile, under the joining
        // attendee's id a-1.
        val localTile = tiles.videoTileMap.values.single()
        assertEquals("a-1", localTile.state.attendeeId)
        val view = VideoRenderView(activity)
        // Binding with mirror true mirrors the view and attaches it to the tile.
        bridge.bindVideoView(view, localTile.state.tileId, true)
        assertTrue(view.isMirrored)
        assertSame(view, localTile.videoView)
        val other = VideoRenderView(activity)
        // Binding a second view to the same tile moves the tile to it and drops the first view's
        // map entry.
        bridge.bindVideoView(other, localTile.state.tileId, false)
        assertSame(other, localTile.videoView)
        assertFalse(view in tiles.videoViewToTileMap)
        // unbindTile detaches the view from the tile and empties the view map.
        bridge.unbindTile(localTile.state.tileId)
        assertNull(localTile.videoView)
        assertTrue(tiles.videoViewToTileMap.isEmpty())
    }

    @Test
    fun callsBeforeJoinAnswerNotJoined() {
        // Every audio and video call answers not_joined before any join.
        for (method in listOf("setSpeaker", "mute", "startLocalVideo", "stopLocalVideo", "switchCamera")) {
            assertEquals("not_joined", call(method).text)
        }
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // A method name the bridge does not handle is answered with notImplemented.
        assertEquals("notImplemented", call("dial").text)
    }
}
