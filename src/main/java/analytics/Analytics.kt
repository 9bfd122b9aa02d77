package analytics

enum class EventName { meetingStartRequested, audioInputFailed, audioInputSelected }

enum class EventAttributeName { audioInputErrorMessage, audioDeviceType }

/** One published event with its attributes. */
data class MeetingHistoryEvent(val name: EventName, val attributes: Map<EventAttributeName, Any>?)

/** Records every event that the meeting's controllers publish, oldest first. */
class EventAnalyticsController {
    val meetingHistory = mutableListOf<MeetingHistoryEvent>()

    /** No analytics observers exist in this program, so notifyObservers changes nothing here. */
    fun publishEvent(
        name: EventName,
        attributes: Map<EventAttributeName, Any>? = null,
        notifyObservers: Boolean = true,
    ) {
        meetingHistory.add(MeetingHistoryEvent(name, attributes))
    }
}
