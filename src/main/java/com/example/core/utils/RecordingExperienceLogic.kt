/*
 * Pure helpers for the recording and upload screens. recordingDurationPhase turns elapsed seconds
 * into KEEP_RECORDING, CAN_STOP or STOP_NOW, and mapUploadProgress maps uploaded bytes into a
 * slice of a progress bar.
 */
package com.example.core.utils

internal fun recordingDurationPhase(
    elapsedSeconds: Int,
    minimumSeconds: Int,
    maximumSeconds: Int,
): RecordingDurationPhase {
    // A negative minimum counts as 0. With min 10 and max 5, the maximum becomes 11 and STOP_NOW
    // starts at 11.
    val minimum = minimumSeconds.coerceAtLeast(0)
    // The maximum is kept at least one second above the minimum.
    val maximum = maximumSeconds.coerceAtLeast(minimum + 1)
    return when {
        elapsedSeconds < minimum -> RecordingDurationPhase.KEEP_RECORDING
        // STOP_NOW begins a quarter of the window before the maximum, at least 2 s early, never
        // before minimum+1. Min 10, max 30 gives 25.
        elapsedSeconds >= maxOf(minimum + 1, maximum - maxOf(2, (maximum - minimum).coerceAtLeast(1) / 4)) ->
            RecordingDurationPhase.STOP_NOW
        else -> RecordingDurationPhase.CAN_STOP
    }
}

/**
 * Maps bytes sent into a percent sub-range. 50 of 100 bytes in 20..60 gives 40. Unknown length
 * returns the start.
 */
internal fun mapUploadProgress(
    bytesSent: Long,
    contentLength: Long,
    rangeStart: Int,
    rangeEnd: Int,
): Int {
    val start = rangeStart.coerceIn(0, 100)
    // A reversed range collapses to its start. Bytes beyond the content length give the end of the
    // range.
    val end = rangeEnd.coerceIn(start, 100)
    if (contentLength <= 0L) return start
    val fraction = (bytesSent.toDouble() / contentLength.toDouble()).coerceIn(0.0, 1.0)
    return (start + ((end - start) * fraction)).toInt().coerceIn(start, end)
}
