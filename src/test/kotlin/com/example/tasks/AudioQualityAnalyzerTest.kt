/*
 * Generates 16 kHz 16-bit WAV files in a temporary folder and checks the analyzer's report for
 * silence, clipping and a tone over faint noise. It then checks that the filters trim and
 * normalise the audio and that the engine's report matches analysing the filtered file.
 * recordingDurationPhase is checked last against a task's minimum and maximum seconds.
 */
package com.example.tasks

import com.example.core.audio.AudioFilterEngine
import com.example.core.audio.AudioQualityAnalyzer
import com.example.core.audio.readWav
import com.example.core.audio.wavHeader
import com.example.core.utils.RecordingDurationPhase.CAN_STOP
import com.example.core.utils.RecordingDurationPhase.KEEP_RECORDING
import com.example.core.utils.RecordingDurationPhase.STOP_NOW
import com.example.core.utils.recordingDurationPhase
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The analyzer and filters on generated 16 kHz WAVs, and the studio's duration phases. */
@RunWith(RobolectricTestRunner::class)
class AudioQualityAnalyzerTest {
    @get:Rule val dir = TemporaryFolder()
    private val analyzer = AudioQualityAnalyzer()

    private fun wav(seconds: Double, sample: (Int) -> Double): File {
        // 16,000 samples per second: 2.0 s gives 32,000 samples and 64,000 data bytes.
        val n = (seconds * 16_000).toInt()
        val data = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Scales -1..1 by 32767 and clamps to the 16-bit range, so 1.0 gives 32767 and -1.0 gives
        // -32767.
        repeat(n) { data.putShort((sample(it) * 32767).toInt().coerceIn(-32768, 32767).toShort()) }
        // The header takes the data size in bytes, n * 2, and the sample rate.
        return dir.newFile().apply { writeBytes(wavHeader(n * 2, 16_000) + data.array()) }
    }

    /** 0.5 s of faint noise, 1 s of a 440 Hz tone over that noise, 0.5 s of noise. */
    private fun noisyTone(): File {
        // Seed 1 makes the noise identical on every run, so the exact figures below hold.
        val random = Random(1)
        return wav(2.0) { i ->
            val noise = random.nextDouble(-0.002, 0.002)
            // Samples 8,000 to 23,999 are seconds 0.5 to 1.5, and amplitude 0.3 peaks near 0.3 *
            // 32767 ≈ 9830.
            if (i in 8_000 until 24_000) 0.3 * sin(2 * PI * 440 * i / 16_000) + noise else noise
        }
    }

    @Test
    fun silentFileIsAllSilenceAndRefused() {
        val report = analyzer.analyzeAudio(wav(1.0) { 0.0 })
        // Pure zeros give 100% silence, an SNR of 0 and -96 dBFS, about the floor of 16-bit
        // samples.
        assertEquals(listOf(1000.0, 100.0, 0.0, -96.0), listOf(report.durationMs.toDouble(), report.silencePercentage, report.snrDb, report.meanVolumeDbfs))
        assertFalse(report.isAcceptableForAiTraining())
    }

    @Test
    fun clippedFileIsRefused() {
        // A full-scale 200 Hz square wave puts every sample at ±32767, so more than 90% count as
        // clipped.
        val report = analyzer.analyzeAudio(wav(1.0) { i -> if (sin(2 * PI * 200 * i / 16_000) >= 0) 1.0 else -1.0 })
        assertTrue(report.clippingPercentage > 90)
        assertFalse(report.isAcceptableForAiTraining())
    }

    @Test
    fun cleanToneWithNoiseIsAccepted() {
        val report = analyzer.analyzeAudio(noisyTone())
        // Half of the 2 s holds only noise, hence 50% silence.
        assertTrue(report.snrDb > 30 && report.clippingPercentage == 0.0 && report.silencePercentage == 50.0)
        assertEquals(listOf(2000, 500, 500), listOf(report.durationMs, report.leadingSilenceMs, report.trailingSilenceMs))
        // The tone's RMS is 0.3 / √2 ≈ 0.212, or -13.5 dBFS; spreading that power over twice the
        // time costs 3 dB more, giving about -16.5.
        assertEquals(-16.5, report.meanVolumeDbfs, 0.2)
        assertTrue(report.isAcceptableForAiTraining())
    }

    @Test
    fun filtersTrimSilenceAndNormaliseToMinus3Dbfs() {
        val source = noisyTone()
        // All four filters are switched on.
        val filtered = analyzer.processAndFilterAudio(source, true, true, true, true)
        val samples = readWav(filtered).first
        // -3 dBFS is 10^(-3/20) ≈ 0.708 of full scale, which is where the normalised peak lands.
        assertEquals(0.708, samples.maxOf { abs(it) }, 0.01)
        // 1 s of tone plus at most 150 ms of margin (and one frame) on each side.
        assertTrue(samples.size in 16_000..22_500)
        // The engine writes to a separate fresh file, and its returned report must equal analysing
        // the analyzer's filtered output.
        val engineReport = AudioFilterEngine.processAndFilterAudio(source, dir.newFile(), true, true, true, true)
        assertEquals(analyzer.analyzeAudio(filtered), engineReport)
    }

    @Test
    fun durationPhasesFollowTheTaskLimits() {
        // With a minimum of 10 and a maximum of 30, 9 s keeps recording, 10 and 24 s may stop, and
        // by 25 s, five seconds short of 30, stopping is forced.
        assertEquals(listOf(KEEP_RECORDING, CAN_STOP, CAN_STOP, STOP_NOW), listOf(9, 10, 24, 25).map { recordingDurationPhase(it, 10, 30) })
        // A maximum below the minimum is raised to minimum + 1.
        assertEquals(STOP_NOW, recordingDurationPhase(11, 10, 5))
    }
}
