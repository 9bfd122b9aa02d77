/*
 * Holds what a meeting session is built from: the meeting's ids, the attendee's credentials and
 * the media URLs.
 */
package com.amazonaws.services.chime.sdk.meetings.session

data class MeetingSessionCredentials(val attendeeId: String, val externalUserId: String, val joinToken: String)

/** The meeting's media URLs, each passed through urlRewriter once. */
class MeetingSessionURLs(
    audioFallbackURL: String,
    audioHostURL: String,
    turnControlURL: String,
    signalingURL: String,
    urlRewriter: (String) -> String,
    ingestionURL: String?,
) {
    /**
     * Each URL is rewritten once at construction, so the stored value is already the rewritten
     * one.
     */
    val audioFallbackURL = urlRewriter(audioFallbackURL)
    val audioHostURL = urlRewriter(audioHostURL)
    val turnControlURL = urlRewriter(turnControlURL)
    val signalingURL = urlRewriter(signalingURL)
    /**
     * A null ingestion URL stays null and is never passed to the rewriter.
     */
    val ingestionURL = ingestionURL?.let(urlRewriter)
}

data class MeetingSessionConfiguration(
    val meetingId: String,
    val externalMeetingId: String?,
    val credentials: MeetingSessionCredentials,
    val urls: MeetingSessionURLs,
)
