/*
 * Reads 16-bit PCM WAV files as mono samples, measures them and writes filtered copies. readWav
 * yields samples in -1..1 with their rate, and framePowers cuts them into 20 ms frames. The mean
 * square of each frame, turned into a level by dbfs, feeds the report, the noise gate and the
 * trimming. analyzeAudio turns one file into an AudioQualityReport. Both processAndFilterAudio
 * entry points go through filterWav, which reads, filters in a fixed order and writes a mono
 * 16-bit WAV at the source rate.
 */
package com.example.core.audio

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Frames of 20 ms; a frame quieter than [SILENCE_DBFS] counts as silence. */
private const val SILENCE_DBFS = -40.0
private const val FLOOR_DBFS = -96.0

/**
 * Measures and cleans 16-bit PCM WAV recordings (the studio records 16 kHz mono). Every measure
 * works on 20 ms frames of the mono mix.
 */
class AudioQualityAnalyzer {
    fun analyzeAudio(file: File): AudioQualityReport {
        val (x, rate) = readWav(file)
        val durationMs = (x.size * 1000L / rate).toInt()
        val power = framePowers(x, rate)
        if (power.isEmpty()) return AudioQualityReport(0, 0.0, 0.0, 100.0, 0, 0, FLOOR_DBFS)
        val silent = power.map { dbfs(it) < SILENCE_DBFS }
        val speech = power.filterIndexed { i, _ -> !silent[i] }
        // Without any pause the quietest tenth of the frames stands for the noise.
        val noise = power.filterIndexed { i, _ -> silent[i] }.ifEmpty { power.sorted().take(max(1, power.size / 10)) }
        // Speech and noise are compared by mean frame power: speech at 0.01 (-20 dBFS) over noise
        // at 0.00001 (-50 dBFS) gives 30 dB. The 1e-12 floor keeps an all-zero noise estimate from
        // dividing by zero, and the result is clamped to 0..60. With no speech frames the result
        // is 0.
        val snrDb = if (speech.isEmpty()) 0.0 else (10 * log10(speech.average() / max(noise.average(), 1e-12))).coerceIn(0.0, 60.0)
        // Uses the same integer frame length as framePowers: 320 samples at 16 kHz or 882 at 44.1
        // kHz, both exactly 20.0 ms.
        val frameMs = 1000.0 * (rate / 50) / rate
        return AudioQualityReport(
            durationMs = durationMs,
            snrDb = snrDb,
            clippingPercentage = 100.0 * x.count { abs(it) * 32768 >= 32767 * 0.99 } / x.size,
            silencePercentage = 100.0 * silent.count { it } / silent.size,
            leadingSilenceMs = (silent.takeWhile { it }.size * frameMs).toInt().coerceAtMost(durationMs),
            trailingSilenceMs = (silent.takeLastWhile { it }.size * frameMs).toInt().coerceAtMost(durationMs),
            meanVolumeDbfs = dbfs(x.sumOf { it * it } / x.size),
        )
    }

    /** Filters [sourceFile] into a file beside it, named after the chosen filters, and returns it. */
    fun processAndFilterAudio(
        sourceFile: File,
        applyBandpass: Boolean,
        applyNoiseGate: Boolean,
        applyNormalization: Boolean,
        applySilenceTrimming: Boolean,
    ): File {
        // One digit per flag, in argument order. Band-pass plus normalisation gives 1010 and the
        // file ai_filtered_1010_<source name>, so the same source and flags reuse, and overwrite,
        // the same file.
        val key = listOf(applyBandpass, applyNoiseGate, applyNormalization, applySilenceTrimming)
            .joinToString("") { if (it) "1" else "0" }
        val output = File(sourceFile.parentFile, "ai_filtered_${key}_${sourceFile.name}")
        filterWav(sourceFile, output, applyBandpass, applyNoiseGate, applyNormalization, applySilenceTrimming)
        return output
    }
}

/** The same filtering as [AudioQualityAnalyzer.processAndFilterAudio], into a given file, with its report. */
object AudioFilterEngine {
    fun processAndFilterAudio(
        rawAudioFile: File,
        outputFilterFile: File,
        applyBandpass: Boolean,
        applyNoiseGate: Boolean,
        applyNormalization: Boolean,
        trimSilence: Boolean,
    ): AudioQualityReport {
        filterWav(rawAudioFile, outputFilterFile, applyBandpass, applyNoiseGate, applyNormalization, trimSilence)
        return AudioQualityAnalyzer().analyzeAudio(outputFilterFile)
    }
}

/** Band-pass 80 Hz - 7 kHz, noise gate, silence trimming, then peak normalisation to -3 dBFS. */
private fun filterWav(
    source: File,
    output: File,
    bandpass: Boolean,
    noiseGate: Boolean,
    normalize: Boolean,
    trimSilence: Boolean,
) {
    val (input, rate) = readWav(source)
    var x = input
    if (bandpass) {
        x = biquad(x, rate, 80.0, highPass = true)
        // The low-pass runs only when 7 kHz is below Nyquist. At 16 kHz (Nyquist 8 kHz) it runs;
        // at 11,025 Hz it is skipped.
        if (7000 < rate / 2) x = biquad(x, rate, 7000.0, highPass = false)
    }
    if (noiseGate) x = noiseGate(x, rate)
    if (trimSilence) x = trimSilence(x, rate)
    if (normalize) {
        val peak = x.maxOfOrNull { abs(it) } ?: 0.0
        // Scales the peak to 10^(-3/20), about 0.708, so a peak of 0.5 gets a gain of about 1.416.
        // All-zero audio is left as it is.
        if (peak > 0.0) x = x.map { it * 10.0.pow(-3.0 / 20) / peak }.toDoubleArray()
    }
    writeWav(output, x, rate)
}

/** Second-order Butterworth (RBJ cookbook) high- or low-pass. */
private fun biquad(x: DoubleArray, rate: Int, cutoff: Double, highPass: Boolean): DoubleArray {
    val w0 = 2 * PI * cutoff / rate
    val cosW = cos(w0)
    val alpha = sin(w0) / sqrt(2.0)
    val b1 = if (highPass) -(1 + cosW) else 1 - cosW
    // b0 and b2 equal half the magnitude of b1: (1 + cos) / 2 for high-pass and (1 - cos) / 2 for
    // low-pass. alpha uses Q = 1/sqrt(2).
    val b0 = abs(b1) / 2
    val a0 = 1 + alpha
    val a1 = -2 * cosW
    val a2 = 1 - alpha
    var x1 = 0.0; var x2 = 0.0; var y1 = 0.0; var y2 = 0.0
    return DoubleArray(x.size) { i ->
        val y = (b0 * x[i] + b1 * x1 + b0 * x2 - a1 * y1 - a2 * y2) / a0
        x2 = x1; x1 = x[i]; y2 = y1; y1 = y
        y
    }
}

/**
 * Lowers by 18 dB the frames within 6 dB of the noise floor (the quietest tenth of the frames),
 * never those above the silence threshold; 5 ms attack, 50 ms release.
 */
private fun noiseGate(x: DoubleArray, rate: Int): DoubleArray {
    val frame = rate / 50
    val db = framePowers(x, rate).map(::dbfs)
    if (db.isEmpty()) return x
    // The threshold is the tenth-percentile frame level plus 6 dB, capped at -40. A quietest tenth
    // at -60 dBFS gives -54, and one at -35 gives -40, so frames at or above -40 dBFS always stay
    // open.
    val threshold = min(db.sorted()[db.size / 10] + 6.0, SILENCE_DBFS)
    val closed = 10.0.pow(-18.0 / 20)
    // These are one-pole per-sample coefficients with 5 ms and 50 ms time constants, which are 80
    // and 800 samples at 16 kHz.
    val attack = exp(-1.0 / (0.005 * rate))
    val release = exp(-1.0 / (0.050 * rate))
    var gain = 1.0
    return DoubleArray(x.size) { i ->
        val target = if (db[i / frame] >= threshold) 1.0 else closed
        // Each sample moves the gain toward its frame's target. The fast coefficient is used when
        // opening and the slow one when closing, so the level fades instead of jumping.
        gain = target + (gain - target) * (if (target > gain) attack else release)
        x[i] * gain
    }
}

/** Cuts the silent frames at both ends, keeping 150 ms of margin; a silent file is kept whole. */
private fun trimSilence(x: DoubleArray, rate: Int): DoubleArray {
    val frame = rate / 50
    val loud = framePowers(x, rate).map { dbfs(it) >= SILENCE_DBFS }
    val first = loud.indexOf(true)
    if (first < 0) return x
    // 150 ms is 2400 samples at 16 kHz. A first loud frame of 10 starts the cut at sample 800, and
    // a last loud frame of 40 ends it at 15,520; both ends are clamped to the array.
    val margin = rate * 150 / 1000
    return x.copyOfRange(max(0, first * frame - margin), min(x.size, (loud.lastIndexOf(true) + 1) * frame + margin))
}

/** Mean square of each 20 ms frame (full scale = 1). */
private fun framePowers(x: DoubleArray, rate: Int): DoubleArray {
    val frame = rate / 50
    // The frame count rounds up, and the last partial frame is averaged over its own length. 1000
    // samples in 320-sample frames give 4 frames, the last holding 40 samples.
    return DoubleArray((x.size + frame - 1) / frame) { f ->
        val to = min(x.size, (f + 1) * frame)
        var sum = 0.0
        for (i in f * frame until to) sum += x[i] * x[i]
        sum / (to - f * frame)
    }
}

/**
 * A mean square of 1 is 0 dBFS and 0.0001 is -40. Zero, or anything below -96 dBFS, reads as -96.
 */
private fun dbfs(meanSquare: Double): Double = if (meanSquare <= 0.0) FLOOR_DBFS else max(FLOOR_DBFS, 10 * log10(meanSquare))

/** Reads a 16-bit PCM WAV's chunks, mixing the channels down to mono samples in -1..1. */
internal fun readWav(file: File): Pair<DoubleArray, Int> {
    val bytes = file.readBytes()
    val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    require(bytes.size >= 12 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" && String(bytes, 8, 4, Charsets.US_ASCII) == "WAVE") {
        "Not a WAV file: ${file.name}"
    }
    var channels = 1
    var rate = 16_000
    var bits = 16
    var pos = 12
    while (pos + 8 <= bytes.size) {
        val size = buf.getInt(pos + 4).toLong() and 0xFFFFFFFFL
        val body = pos + 8
        when (String(bytes, pos, 4, Charsets.US_ASCII)) {
            "fmt " -> {
                channels = buf.getShort(body + 2).toInt()
                rate = buf.getInt(body + 4)
                bits = buf.getShort(body + 14).toInt()
            }
            "data" -> {
                require(bits == 16) { "Only 16-bit PCM is supported" }
                // A data chunk that claims more than the file holds is cut at the end of the file.
                // The first data chunk is returned and any later chunks are ignored.
                val end = min(bytes.size.toLong(), body + size).toInt()
                return DoubleArray((end - body) / (2 * channels)) { i ->
                    var sum = 0.0
                    for (c in 0 until channels) sum += buf.getShort(body + (i * channels + c) * 2)
                    // Channels are averaged, and dividing by 32768 maps -32768 to -1.0 and 32767
                    // to just under 1.0. A trailing partial sample frame is dropped by the integer
                    // division above.
                    sum / channels / 32768.0
                } to rate
            }
        }
        // A chunk of odd size carries one pad byte before the next chunk.
        pos = (body + size + (size and 1)).toInt()
    }
    error("No audio data in ${file.name}")
}

/** The 44-byte header of a mono 16-bit PCM WAV holding [dataBytes] bytes of samples. */
internal fun wavHeader(dataBytes: Int, sampleRate: Int): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
    // The RIFF size is the 36 header bytes after it plus the data. For 3 s at 16 kHz that is
    // 96,000 data bytes and a RIFF size of 96,036.
    put("RIFF".toByteArray()); putInt(36 + dataBytes); put("WAVE".toByteArray())
    put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(sampleRate); putInt(sampleRate * 2)
    putShort(2); putShort(16)
    put("data".toByteArray()); putInt(dataBytes)
}.array()

private fun writeWav(file: File, x: DoubleArray, sampleRate: Int) {
    val data = ByteBuffer.allocate(x.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (v in x) data.putShort((v * 32768).roundToInt().coerceIn(-32768, 32767).toShort())
    file.outputStream().use { it.write(wavHeader(x.size * 2, sampleRate)); it.write(data.array()) }
}
