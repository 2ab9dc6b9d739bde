/*
 * The states AudioRecorderManager publishes: Idle before a take, Recording while samples are
 * written, then Recorded with its report or Error with a localized message.
 */
package com.example.core.audio

import java.io.File

/** What [AudioRecorderManager] is doing. */
sealed interface RecordingState {
    data object Idle : RecordingState

    /** [elapsedMs] counts the audio written so far; [amplitude] is the last buffer's peak, 0..1. */
    data class Recording(val elapsedMs: Long, val amplitude: Float) : RecordingState

    data class Recorded(val file: File, val qualityReport: AudioQualityReport) : RecordingState

    data class Error(val message: String) : RecordingState
}
