/*
 * Runs the chosen audio filters over a recording and returns the filtered file with the engine's
 * quality report. The toggles decide both the output file name and the engine settings.
 */
package com.example.presentation.audio

import androidx.compose.runtime.MutableState
import com.example.core.audio.AudioFilterEngine
import java.io.File

internal suspend fun processRecordingFilter(
    rawAudioFile: File,
    applyBandpass: MutableState<Boolean>,
    applyNoiseGate: MutableState<Boolean>,
    applyNormalization: MutableState<Boolean>,
    trimSilence: MutableState<Boolean>
): FilterProcessingState.Ready {
    // Fails with IllegalArgumentException when the source is missing, before any output path is
    // chosen.
    require(rawAudioFile.exists()) { "The source recording is unavailable." }
    // One digit per filter option, e.g. "1010", so each combination gets its own output file
    val variantKey = listOf(
        applyBandpass.value,
        applyNoiseGate.value,
        applyNormalization.value,
        trimSilence.value
    ).joinToString("") { if (it) "1" else "0" }
    // A path with no parent directory fails here with IllegalStateException.
    val parent = rawAudioFile.parentFile ?: error("Invalid recording location.")
    // The output sits beside the source, so with bandpass and noise gate on, take.wav becomes
    // ai_filtered_1100_take.wav.
    val outputFile = File(parent, "ai_filtered_${variantKey}_${rawAudioFile.name}")
    val report = AudioFilterEngine.processAndFilterAudio(
        rawAudioFile = rawAudioFile,
        outputFilterFile = outputFile,
        applyBandpass = applyBandpass.value,
        applyNoiseGate = applyNoiseGate.value,
        applyNormalization = applyNormalization.value,
        trimSilence = trimSilence.value
    )
    return FilterProcessingState.Ready(outputFile, report)
}
