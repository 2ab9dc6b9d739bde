/*
 * Holds one recording's measures and judges them. isAcceptableForAiTraining gives a single pass or
 * fail, and warningMessage names the first problem in Arabic or French through
 * AppLanguageManager.tr. Both use the same limits, so every failed acceptance check has a matching
 * warning.
 */
package com.example.core.audio

import com.example.core.utils.AppLanguageManager

/**
 * The measures of one WAV recording (see [AudioQualityAnalyzer]). The thresholds are the ones the
 * sound filter screen colours its metrics with.
 */
data class AudioQualityReport(
    val durationMs: Int,
    val snrDb: Double,
    val clippingPercentage: Double,
    val silencePercentage: Double,
    val leadingSilenceMs: Int,
    val trailingSilenceMs: Int,
    val meanVolumeDbfs: Double,
) {
    /** SNR of at least 10 dB, under 1 % clipping, at most 60 % silence and above -30 dBFS. */
    fun isAcceptableForAiTraining(): Boolean =
        durationMs > 0 && snrDb >= 10.0 && clippingPercentage < 1.0 && silencePercentage <= 60.0 && meanVolumeDbfs > -30.0

    /** The first measure out of its good range, in the current language; null when all are good. */
    val warningMessage: String?
        get() = when {
            // Checks run in this order and only the first failing one is shown. The last one,
            // under 5 % silence, is not required for acceptance, so an acceptable take can still
            // carry a warning.
            durationMs <= 0 -> AppLanguageManager.tr("التسجيل قصير جدًا.", "L’enregistrement est trop court.")
            snrDb < 10.0 -> AppLanguageManager.tr("ضجيج الخلفية مرتفع، سجّل في مكان أهدأ.", "Bruit de fond trop élevé : enregistrez dans un endroit plus calme.")
            clippingPercentage >= 1.0 -> AppLanguageManager.tr("الصوت مرتفع جدًا ومشوّه، ابتعد قليلًا عن الميكروفون.", "Son saturé : éloignez un peu le micro.")
            silencePercentage > 60.0 -> AppLanguageManager.tr("الصمت يغلب على التسجيل.", "L’enregistrement contient trop de silence.")
            meanVolumeDbfs <= -30.0 -> AppLanguageManager.tr("الصوت منخفض جدًا، اقترب من الميكروفون.", "Volume trop faible : rapprochez-vous du micro.")
            silencePercentage < 5.0 -> AppLanguageManager.tr("اترك لحظة صمت قصيرة في البداية والنهاية.", "Laissez un court silence au début et à la fin.")
            else -> null
        }
}
