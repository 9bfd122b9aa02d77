/*
 * Connects a host UI's method calls and event stream to a Chime SDK meeting session on Android,
 * handling ringing, joining, leaving, audio routing, muting and camera control, and pushing status
 * maps back through the event sink. A join turns meeting and attendee JSON into a session
 * configuration and registers this object as audio, video and tile observer. It then starts the
 * startup task, the audio client and the video client by working on the session's controllers
 * directly. All methods share meetingSession, the mute and speaker flags and the tile ids, which
 * joinMeeting and leaveMeeting both reset. The speaker, mute and video calls answer not_joined
 * while no session exists, and events reach the listener only between onListen and onCancel.
 */
package app.chime

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.lifecycle.c0_2

import analytics.EventAttributeName
import analytics.EventName

import audioclient.AudioClientController
import audioclient.AudioClientEvents
import audioclient.AudioClientStartTask
import audioclient.AudioClientState

import audiovideo.AudioVideoConfiguration
import audiovideo.AudioVideoObserver

import channel.EventSink
import channel.EventStreamHandler
import channel.MethodCall
import channel.MethodCallHandler
import channel.MethodResult

import com.amazonaws.services.chime.sdk.meetings.session.DefaultMeetingSession
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionCredentials
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionURLs
import com.example.realtimechat.MainActivity
import com.xodee.client.audio.audioclient.AppInfo
import com.xodee.client.video.VideoClient

import device.DeviceController
import device.MediaDevice
import device.MediaDeviceType

import errors.MediaError
import errors.PermissionError

import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import logging.LogLevel

import observer.ObserverNotifier

import org.json.JSONObject

import startup.StartupTask

import utils.DeviceUtils

import video.TileObserver
import video.VideoRenderView

import videoclient.VideoClientState

/** Bridges a Chime SDK meeting session to the method and event channels. */
class ChimeBridge(private val activity: MainActivity) :
    MethodCallHandler, EventStreamHandler,
    AudioVideoObserver, TileObserver {

    /**
     * Null whenever no meeting is joined; the speaker, mute and video calls check it first, and
     * joinMeeting replaces it only after leaveMeeting has cleared the previous one.
     */
    private var meetingSession: DefaultMeetingSession? = null
    /**
     * Set by onListen and cleared by onCancel; sendEvent reads it on the UI thread, so events sent
     * while it is null are dropped.
     */
    private var eventSink: EventSink? = null
    /**
     * Last mute state this bridge applied; a mute call without a muted argument toggles it, and
     * both join and leave reset it to false.
     */
    private var muted = false
    /**
     * Last speaker state requested; a setSpeaker call without an on argument toggles it, and both
     * join and leave reset it to false.
     */
    private var speakerOn = false
    /**
     * Set when join must wait for permissions; it carries the call's arguments together with its
     * still-unanswered result.
     */
    var pendingJoin: PendingJoin? = null
    /**
     * Kept, like vibrator below, so stopRinging can stop what startRinging began.
     */
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    var previewView: VideoRenderView? = null
    var remoteView: VideoRenderView? = null
    /**
     * Reset to null by both joinMeeting and leaveMeeting, so tile ids from an earlier meeting do
     * not carry into the next one.
     */
    var localTileId: Int? = null
    var remoteTileId: Int? = null

    /**
     * Given to each DefaultMeetingSession that joinMeeting creates.
     */
    private val logger: c0_2 =
        c0_2(28).apply {
            h = LogLevel.INFO
        }

    // ── EventStreamHandler ────────────────────────────────────────────────────

    override fun onListen(arguments: Any?, events: EventSink) {
        eventSink = events
        // Sent right after storing the sink, so a listener learns the bridge is reachable as soon
        // as it subscribes.
        sendEvent("ready")
    }

    /**
     * Later sendEvent calls still run but deliver nothing until onListen sets a new sink.
     */
    override fun onCancel() { eventSink = null }

    // ── MethodCallHandler ─────────────────────────────────────────────────────

    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        // Each branch answers result exactly once, except join with missing permissions, which
        // stores result in pendingJoin instead of answering it.
        when (call.method) {
            "startRinging" -> {
                // Stopping first keeps a second startRinging from leaving an earlier ringtone or
                // vibration running with no reference left to stop it.
                stopRinging()
                try {
                    // getRingtone may return null, which the safe call tolerates; any failure is
                    // only logged, so vibration still starts.
                    val uri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    ringtone = RingtoneManager.getRingtone(activity.applicationContext, uri).also { it?.play() }
                } catch (t: Throwable) { Log.w("ChimeBridge", "ringtone failed", t) }
                try {
                    // API S and later reach the vibrator through VibratorManager; older releases
                    // use the deprecated VIBRATOR_SERVICE.
                    val vib = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        (activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
                    } else {
                        @Suppress("DEPRECATION")
                        activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    }
                    vibrator = vib
                    // Timings alternate wait and vibrate in milliseconds: no delay, 800 on, 400
                    // off, 800 on, 400 off; the repeat index 0 in both calls loops this from its
                    // start until stopRinging cancels it.
                    val pattern = longArrayOf(0, 800, 400, 800, 400)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vib.vibrate(VibrationEffect.createWaveform(pattern, 0))
                    } else {
                        @Suppress("DEPRECATION") vib.vibrate(pattern, 0)
                    }
                } catch (t: Throwable) { Log.w("ChimeBridge", "vibrate failed", t) }
                // Succeeds even when ringtone or vibration failed, since both failures are only
                // logged.
                result.success(null)
            }
            "stopRinging" -> { stopRinging(); result.success(null) }
            "join" -> {
                val meetingJson  = call.argument<String>("meetingJson")
                val attendeeJson = call.argument<String>("attendeeJson")
                // A missing enableVideo means audio only; it also decides whether CAMERA is among
                // the permissions checked.
                val enableVideo  = call.argument<Boolean>("enableVideo") ?: false

                // isNullOrBlank rejects null, empty and whitespace-only strings, so JSON parsing
                // never sees them.
                if (meetingJson.isNullOrBlank() || attendeeJson.isNullOrBlank()) {
                    result.error("invalid_args", "meetingJson and attendeeJson are required non-empty Strings", null)
                    return
                }

                val required = getRequiredPermissions(enableVideo)

                // When anything is missing the call is parked in pendingJoin and the system prompt
                // is requested with REQ_PERMISSIONS; this branch returns without answering result.
                if (!hasPermissions(required)) {
                    pendingJoin = PendingJoin(meetingJson, attendeeJson, enableVideo, result)
                    ActivityCompat.requestPermissions(activity, required, REQ_PERMISSIONS)
                    return
                }
                // Failures from JSON parsing, the capability permission check or audio start
                // inside joinMeeting surface here as join_failed and as an error event carrying
                // the message, after the half-started session is torn down quietly.
                try {
                    joinMeeting(meetingJson, attendeeJson, enableVideo)
                    result.success(null)
                } catch (t: Throwable) {
                    Log.e("ChimeBridge", "join failed", t)
                    leaveMeeting(notify = false)
                    result.error("join_failed", t.message, null)
                    sendEvent("error", t.message ?: "join_failed")
                }
            }
            "leave" -> {
                // notify = true makes leaveMeeting emit left even when no meeting was active.
                leaveMeeting(notify = true)
                result.success(null)
            }
            "setSpeaker" -> {
                val session = meetingSession ?: run {
                    result.error("not_joined", "No active meeting", null); return
                }
                // Without an on argument the call toggles the last applied speaker state.
                val on = call.argument<Boolean>("on") ?: !speakerOn

                // The session's device controller supplies the AudioManager and the version
                // threshold that choose between the two listing paths below.
                val deviceController = session.audioVideo.deviceController
                val audioManager = deviceController.audioManager
                var devices: MutableList<MediaDevice>
                // Newer builds list outputs from AudioManager.getDevices; otherwise a fixed list
                // is built from the deprecated headset and SCO flags.
                if (deviceController.buildSdkVersion >= deviceController.deviceListingSdkVersion) {
                    // Handset-type outputs are listed only once.
                    val handsetTypes = setOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_TELEPHONY)
                    devices = ArrayList()
                    var wiredDeviceCount = 0
                    var hasWiredDevice = false
                    var handsetListed = false
                    // Types 3, 4 and 22 count as wired, a type-8 output is never listed, and only
                    // the first handset-type output is kept, so outputs of types 1 and 18 yield a
                    // single handset entry.
                    for (info in audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                        if (info.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                            info.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                            info.type == AudioDeviceInfo.TYPE_USB_HEADSET
                        ) {
                            wiredDeviceCount++
                            hasWiredDevice = true
                        }
                        if (info.type in handsetTypes) {
                            if (handsetListed) continue
                            handsetListed = true
                        }
                        if (info.type != AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                            val label = "${info.productName} (${DeviceController.getDeviceTypeLabel(info.type)})"
                            val deviceType = when (info.type) {
                                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> MediaDeviceType.AUDIO_HANDSET
                                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> MediaDeviceType.AUDIO_BUILTIN_SPEAKER
                                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> MediaDeviceType.AUDIO_WIRED_HEADSET
                                AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> MediaDeviceType.AUDIO_BLUETOOTH
                                AudioDeviceInfo.TYPE_TELEPHONY -> MediaDeviceType.AUDIO_HANDSET
                                AudioDeviceInfo.TYPE_USB_HEADSET -> MediaDeviceType.AUDIO_USB_HEADSET
                                else -> MediaDeviceType.OTHER
                            }
                            devices.add(MediaDevice(label, deviceType, null))
                        }
                    }
                    // An empty list is published to analytics and logged but not treated as an
                    // error; with no entries no target is found and the direct AudioManager branch
                    // below runs.
                    if (devices.isEmpty()) {
                        val error = MediaError.NoAudioDevices
                        deviceController.eventAnalyticsController.publishEvent(
                            EventName.audioInputFailed,
                            mutableMapOf(EventAttributeName.audioInputErrorMessage to error),
                        )
                        deviceController.logger.i(deviceController.tag, "List audio devices failed: $error")
                    }
                    if (wiredDeviceCount > 1) {
                        devices.removeIf(com.xodee.client.video.a_2(4))
                    }
                    // Once any wired output exists handset entries are dropped, so turning the
                    // speaker off then resolves to the wired output through the second search
                    // below.
                    if (hasWiredDevice) {
                        devices = devices.filterTo(ArrayList()) { it.type != MediaDeviceType.AUDIO_HANDSET }
                    }
                } else {
                    // Older builds always list a speaker, then a wired headset or a handset
                    // depending on isWiredHeadsetOn, plus a Bluetooth entry when SCO is on.
                    devices = ArrayList()
                    devices.add(MediaDevice("Speaker", MediaDeviceType.AUDIO_BUILTIN_SPEAKER, null))
                    @Suppress("DEPRECATION")
                    if (audioManager.isWiredHeadsetOn) {
                        devices.add(MediaDevice("Wired Headset", MediaDeviceType.AUDIO_WIRED_HEADSET, null))
                    } else {
                        devices.add(MediaDevice("Handset", MediaDeviceType.AUDIO_HANDSET, null))
                    }
                    @Suppress("DEPRECATION")
                    if (audioManager.isBluetoothScoOn) {
                        devices.add(
                            MediaDevice(
                                DeviceController.getDeviceTypeLabel(AudioDeviceInfo.TYPE_BLUETOOTH_SCO),
                                MediaDeviceType.AUDIO_BLUETOOTH,
                                null,
                            )
                        )
                    }
                }

                // Speaker on looks only for the built-in speaker; speaker off looks for a handset
                // and then accepts a handset or wired headset, so a list of speaker and wired
                // headset resolves to the wired headset.
                val wantedType = if (on) MediaDeviceType.AUDIO_BUILTIN_SPEAKER else MediaDeviceType.AUDIO_HANDSET
                val target = devices.firstOrNull { it.type == wantedType }
                    ?: devices.firstOrNull {
                        if (on) it.type == MediaDeviceType.AUDIO_BUILTIN_SPEAKER
                        else it.type == MediaDeviceType.AUDIO_HANDSET || it.type == MediaDeviceType.AUDIO_WIRED_HEADSET
                    }
                // Routing happens only while the audio client is started; in other states nothing
                // is routed, yet speakerOn is still updated and reported below.
                if (target != null) {
                    val targetType = target.type
                    if (AudioClientController.audioClientState == AudioClientState.STARTED) {
                        run routing@{
                            val am = deviceController.audioManager
                            @Suppress("DEPRECATION")
                            when (targetType.ordinal) {
                                0 -> {
                                    am.mode = AudioManager.MODE_IN_COMMUNICATION
                                    am.isSpeakerphoneOn = false
                                    am.startBluetoothSco()
                                    am.isBluetoothScoOn = true
                                }
                                3 -> {
                                    am.stopBluetoothSco()
                                    am.mode = AudioManager.MODE_IN_COMMUNICATION
                                    am.isBluetoothScoOn = false
                                    am.isSpeakerphoneOn = true
                                }
                                else -> {
                                    am.stopBluetoothSco()
                                    am.isBluetoothScoOn = false
                                    am.mode = AudioManager.MODE_IN_COMMUNICATION
                                    am.isSpeakerphoneOn = false
                                }
                            }
                            // The same ordinal picks the route number for the audio client: 0
                            // gives 3, 1 and 2 give 1, 3 gives 2 and anything else 0.
                            val route = when (targetType.ordinal) {
                                0 -> 3
                                1, 2 -> 1
                                3 -> 2
                                else -> 0
                            }
                            val audioClientController = deviceController.audioClientController
                            val routeLogger = audioClientController.logger
                            val audioClient = audioClientController.audioClient
                            // setRoute is skipped when the client already has this route; a
                            // nonzero result publishes a failure event, logs it and leaves the
                            // block before the selection event is published.
                            if (audioClient.route != route) {
                                routeLogger.k(LogLevel.INFO, "DefaultAudioClientController", "Setting route to $route")
                                val setRoute = audioClient.setRoute(route)
                                if (setRoute != 0) {
                                    audioClientController.eventAnalyticsController.publishEvent(
                                        EventName.audioInputFailed,
                                        mutableMapOf(EventAttributeName.audioInputErrorMessage to MediaError.FailedToSetRoute),
                                    )
                                    routeLogger.k(
                                        LogLevel.ERROR, "DefaultAudioClientController",
                                        "Failed to set route. Error: $setRoute"
                                    )
                                    return@routing
                                }
                            }
                            // Reached only when the route already matched or was set successfully.
                            deviceController.eventAnalyticsController.publishEvent(
                                EventName.audioInputSelected,
                                mutableMapOf(EventAttributeName.audioDeviceType to targetType.toString()),
                                false,
                            )
                        }
                    }
                } else {
                    // Fallback: flip AudioManager directly
                    val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    // This direct path runs whether or not the audio client is started.
                    am.mode = AudioManager.MODE_IN_COMMUNICATION
                    am.isSpeakerphoneOn = on
                }
                // The flag, event and result all report the requested value, whichever branch ran
                // and whether routing succeeded.
                speakerOn = on
                sendEvent("speaker", if (on) "true" else "false")
                result.success(speakerOn)
            }
            "mute" -> {
                val session = meetingSession ?: run {
                    result.error("not_joined", "No active meeting", null); return
                }
                // Without a muted argument the call toggles the last applied state.
                val target = call.argument<Boolean>("muted") ?: !muted
                if (target) {
                    val audioClientController = session.audioVideo.realtimeController.audioClientController
                    // The microphone is touched only while the audio client is started; in other
                    // states only the flag and event change, so this call does not apply the mute
                    // to the client.
                    if (AudioClientController.audioClientState == AudioClientState.STARTED) {
                        audioClientController.audioClient.setMicMute(true)
                    }
                    muted = true
                    sendEvent("muted", "true")
                } else {
                    val audioClientController = session.audioVideo.realtimeController.audioClientController
                    if (AudioClientController.audioClientState == AudioClientState.STARTED) {
                        audioClientController.audioClient.setMicMute(false)
                    }
                    muted = false
                    sendEvent("muted", "false")
                }
                // Answers with the resulting mute state.
                result.success(muted)
            }
            "startLocalVideo" -> {
                val session = meetingSession ?: run {
                    result.error("not_joined", "No active meeting", null); return
                }
                // A join without video does not ask for CAMERA, so it is checked here; a missing
                // grant answers permission_denied rather than prompting.
                if (!hasPermissions(arrayOf(Manifest.permission.CAMERA))) {
                    result.error("permission_denied", "CAMERA not granted", null); return
                }
                try {
                    session.audioVideo.startLocalVideo()
                    sendEvent("local_video", "true")
                    // The result true and the local_video event both report the new local video
                    // state.
                    result.success(true)
                } catch (t: Throwable) {
                    result.error("video_failed", t.message, null)
                }
            }
            "stopLocalVideo" -> {
                val session = meetingSession ?: run {
                    result.error("not_joined", "No active meeting", null); return
                }
                try {
                    session.audioVideo.stopLocalVideo()
                    sendEvent("local_video", "false")
                    // Answers false, the new local video state, matching the event.
                    result.success(false)
                } catch (t: Throwable) {
                    result.error("video_failed", t.message, null)
                }
            }
            "switchCamera" -> {
                val session = meetingSession ?: run {
                    result.error("not_joined", "No active meeting", null); return
                }
                try {
                    session.audioVideo.switchCamera()
                    result.success(null)
                } catch (t: Throwable) {
                    result.error("video_failed", t.message, null)
                }
            }
            else -> result.notImplemented()
        }
    }

    // ── System ringing ────────────────────────────────────────────────────────

    private fun stopRinging() {
        // Each step swallows its own failure, so the vibration is still cancelled when stopping
        // the ringtone throws; both references are cleared either way, and with nothing ringing
        // the call does nothing.
        try { ringtone?.stop() } catch (_: Throwable) {}
        ringtone = null
        try { vibrator?.cancel() } catch (_: Throwable) {}
        vibrator = null
    }

    // ── Permission gate ───────────────────────────────────────────────────────

    private fun hasPermissions(perms: Array<String>): Boolean {
        // all returns true for an empty array; a permission counts as held when
        // checkSelfPermission returns 0.
        return perms.all {
            // BLUETOOTH_CONNECT is treated as granted.
            if (it == Manifest.permission.BLUETOOTH_CONNECT) true
            else ActivityCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    // ── Meeting lifecycle ─────────────────────────────────────────────────────

    fun joinMeeting(meetingJson: String, attendeeJson: String, enableVideo: Boolean) {
        // Tear down any prior session without notifying the listener.
        leaveMeeting(notify = false)
        // Joining also silences any incoming-call ringing.
        stopRinging()
        val meetingObj = JSONObject(meetingJson)
        // Each input may be the full response wrapping the object under Meeting or Attendee, or
        // the bare object; a wrapper key whose value is not an object leaves the outer object in
        // use.
        val payload = if (meetingObj.has("Meeting") && meetingObj.get("Meeting") is JSONObject)
            meetingObj.getJSONObject("Meeting") else meetingObj
        val attendeeObj = JSONObject(attendeeJson)
        val attendeePayload = if (attendeeObj.has("Attendee") && attendeeObj.get("Attendee") is JSONObject)
            attendeeObj.getJSONObject("Attendee") else attendeeObj

        // getJSONObject and getString throw JSONException on a missing key, which aborts the join
        // before any session is created.
        val mp = payload.getJSONObject("MediaPlacement")
        val credentials = MeetingSessionCredentials(
            attendeePayload.getString("AttendeeId"),
            attendeePayload.getString("ExternalUserId"),
            attendeePayload.getString("JoinToken"),
        )
        // The identity lambda leaves every URL unchanged; optString returns an empty string for a
        // missing key, which takeIf turns into null.
        val urls = MeetingSessionURLs(
            mp.getString("AudioFallbackUrl"),
            mp.getString("AudioHostUrl"),
            mp.getString("TurnControlUrl"),
            mp.getString("SignalingUrl"),
            { url: String -> url },
            mp.optString("EventIngestionUrl").takeIf { it.isNotBlank() },
        )
        // ExternalMeetingId is optional in the same way: a missing or blank value becomes null.
        val config = MeetingSessionConfiguration(
            payload.getString("MeetingId"),
            payload.optString("ExternalMeetingId").takeIf { it.isNotBlank() },
            credentials,
            urls,
        )
        val session = DefaultMeetingSession(config, logger, activity.applicationContext)
        // Stored before media start begins; leaveMeeting uses this reference to tear the session
        // down.
        meetingSession = session
        muted = false
        speakerOn = false
        localTileId = null
        remoteTileId = null

        // Register for audio/video and video tile callbacks.
        val observerController = session.audioVideo.controller
        observerController.audioClientObserver.observers.add(this)
        observerController.videoClientObserver.observers.add(this)
        session.audioVideo.videoTileController.tileObservers.add(this)

        // Start audio and video.
        val facade = session.audioVideo
        // A default configuration supplies audio mode, stream type, recording preset, redundancy,
        // reconnect timeout and the device capabilities checked below.
        val audioVideoConfig = AudioVideoConfiguration()
        val startupController = facade.startupController
        // The startup task is launched on the main dispatcher and not awaited, so it proceeds
        // alongside the audio start below.
        CoroutineScope(Dispatchers.Main).launch(
            block = StartupTask(startupController, null)
        )
        val capabilities = audioVideoConfig.audioDeviceCapabilities
        // Any missing capability permission publishes an audio input failure and throws
        // SecurityException, stopping the join before audio or video start; onMethodCall reports
        // it as join_failed.
        for (permission in capabilities.requiredPermissions()) {
            if (ActivityCompat.checkSelfPermission(facade.context, permission) == PackageManager.PERMISSION_GRANTED) continue
            facade.eventAnalyticsController.publishEvent(
                EventName.audioInputFailed,
                mutableMapOf(EventAttributeName.audioInputErrorMessage to PermissionError.AudioPermissionError),
            )
            throw SecurityException(
                "Missing necessary permissions for WebRTC: " + capabilities.requiredPermissions().joinToString()
            )
        }

        // The audio start below works on the session's audio client controller, reading URLs, ids
        // and the join token back from the configuration built above.
        val avController = facade.controller
        val audioClientController = avController.audioClientController
        val sessionConfig = avController.configuration
        val audioFallbackUrl = sessionConfig.urls.audioFallbackURL
        val audioHostUrl = sessionConfig.urls.audioHostURL
        val meetingId = sessionConfig.meetingId
        val attendeeId = sessionConfig.credentials.attendeeId
        val joinToken = sessionConfig.credentials.joinToken
        val audioLogger = audioClientController.logger
        val audioMode = audioVideoConfig.audioMode
        val audioStreamType = audioVideoConfig.audioStreamType
        val recordingPresetOverride = audioVideoConfig.audioRecordingPresetOverride
        val clientState = AudioClientController.audioClientState
        // Audio starts only from INITIALIZED or STOPPED; any other state is logged and skipped,
        // and the method continues with video.
        if (clientState != AudioClientState.INITIALIZED && clientState != AudioClientState.STOPPED) {
            audioLogger.k(
                LogLevel.WARN, "DefaultAudioClientController",
                "Current audio client state $clientState is invalid to start audio, ignoring"
            )
        } else {
            // A blank host or fallback URL aborts the join with an exception.
            if (audioHostUrl.isBlank() || audioFallbackUrl.isBlank()) {
                audioLogger.k(LogLevel.ERROR, "DefaultAudioClientController", "`audioHostUrl` or `audioFallbackUrl` is blank")
                throw Exception("Audio failed to start")
            }
            // Split "host:port"; a missing port falls back to 200.
            var hostParts = audioHostUrl.split(":".toRegex()).dropLastWhile { it.isEmpty() }
            // A host value ending in :1234 gives port 1034; with no colon, or with three or more
            // pieces, only the first piece is kept as host and port text 200 gives 0.
            if (hostParts.size != 2) {
                hostParts = listOf(hostParts[0], 200.toString())
            }
            val host = hostParts[0]
            val portString = hostParts[1]
            // Port text that is not a number is logged and falls back to 0.
            val port = try {
                portString.toInt() - 200
            } catch (e: Exception) {
                audioLogger.k(
                    LogLevel.WARN, "DefaultAudioClientController",
                    "Error parsing int. Using default value. Exception: ${e.message}"
                )
                0
            }
            // The native output rate goes to the client, and the second rate is 16000 for audio
            // mode ordinal 0 and 48000 otherwise.
            val nativeOutputSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM)
            val audioClient = audioClientController.audioClient
            audioClient.sendMessage(4, nativeOutputSampleRate)
            audioClient.sendMessage(5, if (audioMode.ordinal != 0) 48000 else 16000)
            val modeOrdinal = audioMode.ordinal
            // getMinBufferSize returns bytes, halved here into the sample counts the log and
            // messages name; the speaker channel setting depends on whether the mode ordinal is 0
            // or 1.
            val spkMinBufSizeInSamples = AudioTrack.getMinBufferSize(
                nativeOutputSampleRate,
                if (modeOrdinal != 0 && modeOrdinal != 1) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            ) / 2
            val micMinBufSizeInSamples = AudioRecord.getMinBufferSize(
                nativeOutputSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            ) / 2
            audioLogger.k(
                LogLevel.INFO, "DefaultAudioClientController",
                "spkMinBufSizeInSamples $spkMinBufSizeInSamples micMinBufSizeInSamples $micMinBufSizeInSamples"
            )
            audioClient.sendMessage(2, micMinBufSizeInSamples)
            audioClient.sendMessage(3, spkMinBufSizeInSamples)
            audioClient.sendMessage(6, 1)
            audioClient.sendMessage(7, 0)
            audioClient.sendMessage(8, 0)
            // The start time and start-requested event are recorded before observers hear
            // startConnecting and before the client task launches.
            audioClientController.meetingStats.meetingStartTimeMs = Calendar.getInstance().timeInMillis
            audioClientController.eventAnalyticsController.publishEvent(EventName.meetingStartRequested)
            ObserverNotifier.notifyObservers(
                audioClientController.audioClientObserver.observers,
                AudioClientEvents.startConnecting
            )
            val enableAudioRedundancy = audioVideoConfig.enableAudioRedundancy
            audioLogger.k(
                LogLevel.INFO, "DefaultAudioClientController",
                "audioMode: $audioMode, audioStreamType: $audioStreamType, audioRecordingPresetOverride: " +
                    "$recordingPresetOverride, enableAudioRedundancy: $enableAudioRedundancy"
            )
            audioClientController.audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            DeviceUtils.initialize(audioClientController.context)
            // DeviceUtils is initialized just above so these app and device fields are filled
            // before they are read.
            val appInfo = AppInfo(
                DeviceUtils.appName,
                DeviceUtils.appCode,
                DeviceUtils.manufacturer,
                DeviceUtils.model,
                DeviceUtils.osVersion,
                "amazon-chime-sdk",
                DeviceUtils.sdkVersion,
                DeviceUtils.clientUtcOffset,
            )
            // The connection itself runs in the controller's own scope and is not awaited, so
            // joinMeeting returns before audio connects.
            audioClientController.scope.launch(
                block = AudioClientStartTask(
                    audioMode, audioClientController, capabilities, audioStreamType, recordingPresetOverride,
                    host, port, joinToken, meetingId, attendeeId, audioFallbackUrl, appInfo,
                    enableAudioRedundancy, audioVideoConfig.reconnectTimeoutMs, null
                )
            )
        }

        // Video setup runs regardless of enableVideo: an EGL core is created once, then the video
        // client is started; enableVideo only decides sending and receiving below.
        val videoController = avController.videoClientController
        if (videoController.eglCore == null) {
            videoController.eglCore = videoController.eglCoreFactory.createEglCore()
        }
        val stateController = videoController.stateController
        // State ordinal 0 builds the video client and then starts it, ordinals 1 and 2 only start
        // it, and any other state is logged as already started; both start paths mark the state
        // STARTED.
        when (stateController.state.ordinal) {
            0 -> {
                val clientController = stateController.videoClientController
                if (clientController != null) {
                    clientController.logger.j(clientController.tag, "Initializing video client")
                    val context = clientController.context
                    DeviceUtils.initialize(context)
                    VideoClient.AppDetailedInfo.initialize(
                        DeviceUtils.appName,
                        DeviceUtils.appCode,
                        DeviceUtils.model,
                        DeviceUtils.manufacturer,
                        DeviceUtils.osVersion,
                        "amazon-chime-sdk",
                        DeviceUtils.sdkVersion,
                        DeviceUtils.clientUtcOffset,
                    )
                    VideoClient.javaInitializeGlobals(context)
                    val clientObserver = clientController.videoClientObserver
                    clientController.videoClient = VideoClient(clientObserver, clientObserver, clientObserver)
                }
                stateController.videoClientController?.startClient()
                stateController.state = VideoClientState.STARTED
            }
            1, 2 -> {
                stateController.videoClientController?.startClient()
                stateController.state = VideoClientState.STARTED
            }
            else -> stateController.logger.k(
                LogLevel.WARN, "DefaultVideoClientStateController",
                "VideoClient is already in a start state, ignoring"
            )
        }

        // Remote receiving is turned on only when the state controller allows it, while local
        // video is started either way.
        if (enableVideo) {
            val remoteController = session.audioVideo.controller.videoClientController
            if (remoteController.stateController.canAct()) {
                remoteController.logger.j(remoteController.tag, "Starting remote video")
                remoteController.videoClient?.setReceiving(true)
            }
            session.audioVideo.startLocalVideo()
        }

        // Sent with the meeting id once setup returns, which can be before audio has connected.
        sendEvent("joining", config.meetingId)
    }

    private fun leaveMeeting(notify: Boolean) {
        // All teardown steps share one try, so a failure skips the remaining ones and is only
        // logged; the fields below are reset whether or not a session existed or teardown failed.
        meetingSession?.let { s ->
            try {
                s.audioVideo.stopLocalVideo()
                val videoController = s.audioVideo.controller.videoClientController
                if (videoController.stateController.canAct()) {
                    videoController.logger.j(videoController.tag, "Stopping remote video")
                    videoController.videoClient?.setReceiving(false)
                }
                s.audioVideo.videoTileController.tileObservers.remove(this)
                val controller = s.audioVideo.controller
                controller.audioClientObserver.observers.remove(this)
                controller.videoClientObserver.observers.remove(this)
                s.audioVideo.stop()
            } catch (t: Throwable) {
                Log.w("ChimeBridge", "stop warning", t)
            }
        }
        meetingSession = null
        muted = false
        speakerOn = false
        localTileId = null
        remoteTileId = null
        // Only the leave call asks for this event; joinMeeting passes false to stay quiet.
        if (notify) sendEvent("left")
    }

    // ── Video views ───────────────────────────────────────────────────────────

    fun bindVideoView(view: VideoRenderView, tileId: Int, mirror: Boolean) {
        // Without a session the call does nothing, not even mirroring.
        val session = meetingSession ?: return
        view.setMirror(mirror)
        val tileController = session.audioVideo.videoTileController
        val tileLogger = tileController.logger
        val tag = tileController.tag
        tileLogger.j(tag, "Binding VideoView to Tile with tileId = $tileId")
        val boundTiles = tileController.videoViewToTileMap
        // A view already bound to this tile id returns early; a view bound to a different tile is
        // unbound from that tile first.
        val boundTile = boundTiles[view]
        if (boundTile != null) {
            val boundState = boundTile.state
            val boundTileId = boundState.tileId
            if (boundTileId == tileId) {
                tileLogger.k(LogLevel.INFO, tag, "Already binding with the tile Id $tileId, ignore...")
                return
            }
            tileLogger.k(LogLevel.WARN, tag, "Override the binding from $boundTileId to $tileId")
            tileController.unbindVideoView(boundState.tileId)
        }
        // If tileId is not a known tile nothing is bound, even though the view's earlier binding
        // may already have been removed above.
        val tile = tileController.videoTileMap[tileId]
        if (tile != null) {
            // A tile showing another view is unbound from it first, so each tile and each view
            // keep at most one binding.
            if (tile.videoView != null) {
                tileLogger.k(
                    LogLevel.INFO, tag,
                    "tileId = $tileId already had a different video view. Unbinding the old one and associating the new one"
                )
                tileController.unbindVideoView(tileId)
            }
            tileLogger.k(LogLevel.INFO, tag, "Initializing EGL state on EGL render view")
            // EGL state is initialized from the controller's factory before the view is attached
            // and recorded in the view-to-tile map.
            view.init(tileController.eglCoreFactory)
            tile.logger.k(LogLevel.INFO, "DefaultVideoTile", "Binding the View to Tile")
            tile.videoView = view
            boundTiles[view] = tile
        }
    }

    /** Explicitly unbind a tile from its render view. */
    fun unbindTile(tileId: Int) {
        // Errors are logged and not rethrown; with no session nothing happens.
        try {
            val av = meetingSession?.audioVideo ?: return
            val tileController = av.videoTileController
            tileController.logger.j(tileController.tag, "Unbinding Tile with tileId = $tileId")
            // The tile entry is removed from the map before its view is unbound.
            tileController.videoTileMap.remove(tileId)
            tileController.unbindVideoView(tileId)
        } catch (t: Throwable) {
            Log.w("ChimeBridge", "unbind warning", t)
        }
    }

    fun sendEvent(event: String, status: String? = null) {
        // For example sendEvent("muted", "true") delivers a map with event muted and detail true;
        // a null status leaves out the detail key.
        val m = HashMap<String, Any?>()
        m["event"] = event
        if (status != null) m["detail"] = status
        // Delivery is posted to the UI thread and reads eventSink only when it runs, so any thread
        // may call this.
        activity.runOnUiThread { eventSink?.success(m) }
    }

    companion object {
        /**
         * Request code passed to requestPermissions when a join has to prompt for permissions.
         */
        const val REQ_PERMISSIONS = 4821

        fun getRequiredPermissions(withCamera: Boolean): Array<String> {
            // With withCamera true on API S or later the result has four entries, RECORD_AUDIO,
            // MODIFY_AUDIO_SETTINGS, CAMERA and BLUETOOTH_CONNECT; hasPermissions skips
            // BLUETOOTH_CONNECT, so that one alone never holds up a join.
            val base = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS)
                .toMutableList()
            if (withCamera) base += Manifest.permission.CAMERA
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                base += Manifest.permission.BLUETOOTH_CONNECT
            return base.toTypedArray()
        }
    }
}
