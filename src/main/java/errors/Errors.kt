/*
 * Error values for failed audio device routing and for audio permission.
 */
package errors

enum class MediaError { NoAudioDevices, FailedToSetRoute }

enum class PermissionError { AudioPermissionError }
