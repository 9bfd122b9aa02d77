package app.chime

import channel.MethodResult

/** A join parked until the permission prompt is answered, with its still-unanswered result. */
data class PendingJoin(
    val meetingJson: String,
    val attendeeJson: String,
    val enableVideo: Boolean,
    val result: MethodResult,
)
