/*
 * Models filter processing as loading, ready with the filtered file and its quality report, or
 * failed with a message.
 */
package com.example.presentation.audio

import com.example.core.audio.AudioQualityReport
import java.io.File

/**
 * State of the audio filter processing lifecycle.
 */
sealed interface FilterProcessingState {
    data object Loading : FilterProcessingState
    data class Ready(val file: File, val report: AudioQualityReport) : FilterProcessingState
    data class Error(val message: String) : FilterProcessingState
}
