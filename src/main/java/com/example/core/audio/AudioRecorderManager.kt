/*
 * Captures the microphone into a WAV file and reports progress through a StateFlow of
 * RecordingState. start opens an AudioRecord and launches an IO coroutine that streams samples
 * into the file and publishes Recording updates. stop clears the running flag, waits for that loop
 * so the header is final, releases the microphone and publishes Recorded with the analysis.
 * release and reset stop the microphone without analysing. The audioRecord, loop and file fields
 * tie one take's start to its stop.
 */
package com.example.core.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.example.core.utils.AppLanguageManager
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val SAMPLE_RATE = 16_000

/**
 * Records the microphone as 16 kHz mono 16-bit PCM into a WAV file under filesDir/recordings.
 * The caller holds the RECORD_AUDIO permission before [start].
 */
class AudioRecorderManager(private val context: Context) {
    private val mutableState = MutableStateFlow<RecordingState>(RecordingState.Idle)
    val state: StateFlow<RecordingState> = mutableState
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var audioRecord: AudioRecord? = null
    private var loop: Job? = null
    private var file: File? = null
    /**
     * Written by the caller's thread and read by the IO loop, hence volatile. Clearing it ends the
     * loop after its current read.
     */
    @Volatile private var running = false

    /** Starts a new file; the recording ends by itself once it holds [maxDurationMs] of audio. */
    @SuppressLint("MissingPermission")
    fun start(maxDurationMs: Long) {
        // Twice the platform minimum, but never less than 100 ms of audio, which is 3200 bytes at
        // 16 kHz.
        val bufferBytes = max(
            AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2,
            SAMPLE_RATE * 2 / 10,
        )
        val record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes,
        )
        // A recorder that fails to initialise is released and reported as Error, and no file is
        // created.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            mutableState.value = RecordingState.Error(AppLanguageManager.tr("تعذر تشغيل الميكروفون.", "Impossible d’ouvrir le micro."))
            return
        }
        val output = File(File(context.filesDir, "recordings").apply { mkdirs() }, "${UUID.randomUUID()}.wav")
        audioRecord = record
        file = output
        running = true
        record.startRecording()
        mutableState.value = RecordingState.Recording(0, 0f)
        loop = scope.launch {
            RandomAccessFile(output, "rw").use { raf ->
                // The header's sizes are written once the length is known.
                raf.write(wavHeader(0, SAMPLE_RATE))
                val samples = ShortArray(bufferBytes / 2)
                val bytes = ByteBuffer.allocate(bufferBytes).order(ByteOrder.LITTLE_ENDIAN)
                // 30,000 ms gives 480,000 samples. Each read asks for no more than what remains,
                // so the file never exceeds the limit.
                val maxSamples = maxDurationMs * SAMPLE_RATE / 1000
                var written = 0L
                while (running && written < maxSamples) {
                    val read = record.read(samples, 0, minOf(samples.size.toLong(), maxSamples - written).toInt())
                    // A negative read is an AudioRecord error code. The loop stops here, but the
                    // header below is still rewritten.
                    if (read < 0) {
                        mutableState.value = RecordingState.Error(AppLanguageManager.tr("انقطع التسجيل.", "L’enregistrement a été interrompu."))
                        break
                    }
                    bytes.clear()
                    var peak = 0
                    for (i in 0 until read) {
                        bytes.putShort(samples[i])
                        peak = max(peak, abs(samples[i].toInt()))
                    }
                    raf.write(bytes.array(), 0, read * 2)
                    written += read
                    // 8000 samples written give 500 ms. The amplitude is this buffer's peak
                    // divided by 32768.
                    mutableState.value = RecordingState.Recording(written * 1000 / SAMPLE_RATE, peak / 32768f)
                }
                raf.seek(0)
                // Rewrites the placeholder header with the real data size.
                raf.write(wavHeader((written * 2).toInt(), SAMPLE_RATE))
            }
        }
    }

    /** Ends the recording and publishes [RecordingState.Recorded] with the file's report. */
    suspend fun stop() {
        // Without an active recorder, for example on a second call, nothing happens.
        val record = audioRecord ?: return
        running = false
        // Joining first means the header is rewritten and the file closed before the microphone
        // stops and the analyser reads the file.
        loop?.join()
        record.stop()
        record.release()
        audioRecord = null
        val output = file ?: return
        // Analysis reads the whole file, so it runs on the IO dispatcher.
        mutableState.value = withContext(Dispatchers.IO) {
            RecordingState.Recorded(output, AudioQualityAnalyzer().analyzeAudio(output))
        }
    }

    /** Back to [RecordingState.Idle], for a new take. */
    fun reset() {
        release()
        mutableState.value = RecordingState.Idle
    }

    /** Stops the microphone without analysing; safe to call more than once. */
    fun release() {
        running = false
        // Unlike stop, this neither waits for the writing loop nor analyses; the file is left in
        // place.
        audioRecord?.run {
            stop()
            release()
        }
        audioRecord = null
    }
}
