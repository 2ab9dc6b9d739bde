package com.example.presentation.recording

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Compose calls dispose when the effect leaves composition. It stops and releases the player, then
 * clears the shared state.
 */
internal class AudioPlayerDisposable(
    private val mediaPlayer: MutableState<MediaPlayer?>,
    private val isPlaying: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // A player that cannot stop, such as after a playback error, is still released.
            runCatching { readMediaPlayer(mediaPlayer)?.stop() }
            readMediaPlayer(mediaPlayer)?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // State is reset even if stop or release threw, so no released player stays referenced.
        writeMediaPlayer(mediaPlayer, null)
        writeIsPlaying(isPlaying, false)
    }
}
