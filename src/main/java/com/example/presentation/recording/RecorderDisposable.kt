/*
 * Releases the given recorder manager when the Compose effect that returned this result is
 * disposed.
 */
package com.example.presentation.recording

import androidx.compose.runtime.DisposableEffectResult
import com.example.core.audio.AudioRecorderManager

internal class RecorderDisposable(
    private val recorderManager: AudioRecorderManager
) : DisposableEffectResult {

    override fun dispose() {
        recorderManager.release()
    }
}
