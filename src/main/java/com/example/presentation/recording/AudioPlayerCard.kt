package com.example.presentation.recording

import android.media.MediaPlayer
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.core.utils.tr
import java.io.File

/** Plays [file] with a play/pause button; the player is released when the card leaves or the file changes. */
@Composable
fun AudioPlayerCard(file: File, title: String) {
    val mediaPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    DisposableEffect(file) { AudioPlayerDisposable(mediaPlayer, isPlaying) }
    OutlinedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            FilledIconButton(
                onClick = {
                    val player = readMediaPlayer(mediaPlayer)
                    if (isPlaying.value) {
                        player?.pause()
                        writeIsPlaying(isPlaying, false)
                    } else {
                        // The player is made on the first play and kept, so play resumes where pause left it.
                        (player ?: MediaPlayer().apply {
                            setDataSource(file.absolutePath)
                            setOnCompletionListener { writeIsPlaying(isPlaying, false) }
                            prepare()
                            writeMediaPlayer(mediaPlayer, this)
                        }).start()
                        writeIsPlaying(isPlaying, true)
                    }
                },
                modifier = Modifier.testTag("audio_player_toggle"),
            ) {
                Icon(
                    if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = if (isPlaying.value) tr("إيقاف مؤقت", "Pause") else tr("تشغيل", "Lecture"),
                )
            }
            Spacer(Modifier.width(12.dp))
            Text(title, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold))
        }
    }
}

internal fun readMediaPlayer(state: MutableState<MediaPlayer?>): MediaPlayer? = state.value

internal fun writeMediaPlayer(state: MutableState<MediaPlayer?>, value: MediaPlayer?) {
    state.value = value
}

internal fun writeIsPlaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
